/*
 * Drives the about screen, whose preference fragment sits in R.id.container: picking the dark
 * night mode, the information-only entries, the legal notices dialog and the up button. The night
 * mode is process-wide, so tearDown sets it back to following the system.
 */
package com.mivalix.trainsity.singapore.view

import android.content.res.Configuration
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AboutFragmentActivityTest {

    @After
    fun tearDown() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    private fun start() = Robolectric.buildActivity(AboutFragmentActivity::class.java).setup().get()

    private fun fragment(activity: AboutFragmentActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat

    /**
     * uiMode is masked with UI_MODE_NIGHT_MASK before comparing, because it also carries the UI
     * mode type bits.
     */
    private fun isNight(activity: android.app.Activity) =
        activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @Test
    fun choosingDarkSavesItAndLaterScreensStartDark() {
        val controller = Robolectric.buildActivity(AboutFragmentActivity::class.java).setup()
        val activity = controller.get()
        val nightMode = fragment(activity).findPreference<ListPreference>("prefNightMode")!!
        assertEquals(listOf("Light", "Dark"), nightMode.entries.map { it.toString() })
        assertEquals("Light", nightMode.summary)

        // The click opens the list dialog only once the looper runs; item 1 is Dark.
        nightMode.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        choices.performItemClick(choices.getChildAt(1), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()

        // The choice is saved as its index in the entries, here 1.
        assertEquals(1, Utils.getPreference(activity, "trainsityPrefs", "prefNightModeIdx", 0))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Changing the mode recreates the activity, so the first instance is destroyed and
        // controller.get() now gives the dark one.
        assertTrue(activity.isDestroyed)
        assertTrue(isNight(controller.get()))
        assertEquals("Dark", fragment(controller.get()).findPreference<ListPreference>("prefNightMode")!!.summary)
        // The global mode is reset to following the system before MainActivity starts, so dark
        // again can only come from the saved index.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(isNight(main))
    }

    @Test
    fun versionAndPrivacyAreInformationOnlyAndLegalNoticesOpenADialog() {
        val activity = start()
        val about = fragment(activity)
        val version = about.findPreference<Preference>("prefVersion")!!
        assertEquals("2.11.120", version.summary)
        // Version and advertisement rows show text but ignore clicks.
        assertFalse(version.isSelectable)
        assertFalse(about.findPreference<Preference>("prefAdvertisement")!!.isSelectable)

        // Called on the fragment directly, which opens the notices in an alert dialog.
        about.onPreferenceTreeClick(about.findPreference<Preference>("prefLegalNotices")!!)
        assertEquals("Legal notices", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun upClosesTheScreen() {
        val activity = start()
        // android.R.id.home is the toolbar's up arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}

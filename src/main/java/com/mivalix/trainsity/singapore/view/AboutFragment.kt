/*
 * Builds the about settings screen, backed by the "trainsityPrefs" shared preferences file, with a
 * read-only version entry, a privacy-options entry, a legal-notices dialog and a night-mode list.
 * onCreatePreferences fills these entries once. Between onResume and onPause the fragment listens
 * for preference changes, so a new night-mode choice is saved as an index under
 * "prefNightModeIdx", applied through AppCompatDelegate, and the activity is recreated. Taps
 * arrive two ways: onPreferenceTreeClick sees every tapped entry and handles the legal notices,
 * while onPreferenceClick is registered only on the advertisement entry and opens the consent
 * form.
 */
package com.mivalix.trainsity.singapore.view

import android.app.AlertDialog
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.PreferenceFragmentCompat
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.common.App
import com.mivalix.trainsity.singapore.common.UmpConsentManager
import com.mivalix.trainsity.singapore.utils.LoggerConfig
import com.mivalix.trainsity.singapore.utils.Utils
import com.google.android.ump.FormError

/**
 * Shows the contents of the "about" preference screen.
 */
class AboutFragment : PreferenceFragmentCompat(), OnPreferenceClickListener,
    OnSharedPreferenceChangeListener {
    /**
     * Lazy, so the consent manager is looked up on first use, when requireActivity() can return
     * the host; touching it before the fragment is attached would throw.
     */
    private val mUmpConsentManager by lazy {
        UmpConsentManager.getInstance(requireActivity())
    }

    /**
     * Build screen by getting values from system settings and version information.
     */
    override fun onCreatePreferences(
        savedInstanceState: Bundle?, rootKey: String?
    ) {
        mUmpConsentManager.checkConsent(requireActivity())
        // The name must be set before addPreferencesFromResource, so the inflated entries read and
        // write the same file that Utils.savePreference and AboutFragmentActivity use.
        preferenceManager.sharedPreferencesName = "trainsityPrefs"
        addPreferencesFromResource(R.xml.about)
        try {
            // The version is shown as fixed text and is not read from the installed package.
            initializePreference(
                "prefVersion",
                "2.11.120"
            )

            // The consent state is read here, after checkConsent has run at the top of this
            // method.
            initializeAdvPreference("prefAdvertisement")

            initializeListPreference("prefNightMode")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        // Registering here and unregistering in onPause means only the visible fragment reacts to
        // changes, and it is not left registered after it pauses.
        super.onResume()
        // Register a listener whenever a key changes (to change light/dark)
        preferenceManager.sharedPreferences
            ?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Unregister the listener whenever a key changes
        preferenceManager.sharedPreferences
            ?.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Light or dark change listener, recreates the activity with the correct mode.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key becomes the string "null"; the when below matches no branch for it.
        val pref = findPreference<Preference>(key.toString())

        when (key) {
            "prefNightMode" -> {
                pref as ListPreference
                // For example, picking the second entry gives prefIndex 1: the summary becomes
                // that entry's label, the mode is MODE_NIGHT_YES, and 1 is stored. Any other
                // index, including a third entry, gives MODE_NIGHT_NO.
                val prefIndex = pref.findIndexOfValue(pref.value)
                pref.summary = pref.entries[prefIndex]
                val nightMode =
                    if (prefIndex == 0) AppCompatDelegate.MODE_NIGHT_NO
                    else if (prefIndex == 1) AppCompatDelegate.MODE_NIGHT_YES
                    else AppCompatDelegate.MODE_NIGHT_NO
                // AboutFragmentActivity reads this stored index in its onCreate to choose the
                // theme before its layout is inflated.
                Utils.savePreference(App.getInstance(), "trainsityPrefs",
                    "prefNightModeIdx", prefIndex)
                AppCompatDelegate.setDefaultNightMode(nightMode)
                // Recreating the activity applies the new mode to the current screen, and onCreate
                // then reapplies the saved index.
                activity?.recreate()
            }
        }
    }

    /**
     * Makes the preference read-only and shows the value as its summary.
     */
    private fun initializePreference(pref: String, value: String) {
        // Not selectable, so tapping the version entry does nothing.
        findPreference<Preference?>(pref)?.isSelectable = false
        findPreference<Preference?>(pref)?.summary = value
    }

    /**
     * Sets the privacy-options summary and makes the entry tappable only when the consent manager
     * reports that privacy options are required. The click listener is attached for any key, but
     * onPreferenceClick only acts on "prefAdvertisement".
     */
    private fun initializeAdvPreference(pref: String) {
        val p = findPreference<Preference?>(pref)
        if (pref == "prefAdvertisement") {
            val isPrivacyOptionsRequired =
                mUmpConsentManager.isPrivacyOptionsRequired()

            p?.summary = getString(R.string.privacy_options)
            p?.isSelectable = isPrivacyOptionsRequired
        }

        p?.onPreferenceClickListener = this
    }

    /**
     * Runs for every tapped entry, including the advertisement one, and always returns the
     * superclass result. Only "prefLegalNotices", compared without case, opens the dialog.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        val context = activity

        if (preference.key.equals("prefLegalNotices", ignoreCase = true)) {
            // Show legal information as a dialog in the preference fragment.
            val builder = AlertDialog.Builder(context)
            builder.setTitle(resources.getString(R.string.legal_notices))
            builder.setMessage(
                """The Software is provided "as is" without warranty of any kind, either express or implied, including without limitation any implied warranties of condition, uninterrupted use, merchantability, fitness for a particular purpose, or non-infringement"""
            )
            builder.show()
        }

        return super.onPreferenceTreeClick(preference)
    }

    private fun setColorPreferencesTitle(
        textPref: Preference,
        color: Int
    ) {
        val title = textPref.title
        val s = SpannableString(title?.subSequence(0, title.length).toString())
        s.setSpan(ForegroundColorSpan(color), 0, s.length, 0)
        textPref.title = s
    }

    private fun resetColorPreferencesTitle(textPref: EditTextPreference) {
        val title = textPref.title
        textPref.title = title?.subSequence(0, title.length).toString()
    }

    /**
     * If the list has no stored value, the first entry is selected and persisted. For night mode,
     * the stored value string is parsed as an integer and passed directly to setDefaultNightMode,
     * whereas the change listener maps by index. For other lists, the raw value becomes the
     * summary.
     */
    private fun initializeListPreference(pref: String) {
        val prefListPreference = findPreference<ListPreference?>(pref)
        if (prefListPreference?.value == null) {
            prefListPreference?.setValueIndex(0)
        }

        // Apply the saved theme for the night mode preference, or set the summary to the value.
        if (pref == "prefNightMode") {
            val prefIndex =
                prefListPreference?.findIndexOfValue(prefListPreference.value)
                ?: 0
            // findIndexOfValue returns -1 when the stored value is not among the entry values; in
            // that case neither the mode nor the summary is changed.
            if (prefIndex != -1) {
                AppCompatDelegate.setDefaultNightMode(
                    prefListPreference?.value?.toInt() ?: 0
                )

                prefListPreference?.summary = prefListPreference?.entries!![prefIndex]
            }
        } else prefListPreference?.summary =
            prefListPreference?.value.toString()
    }

    /**
     * Returns true, marking the tap as handled for any entry this listener is attached to. A form
     * error is only logged, and only when LoggerConfig.ON is set; nothing is retried.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        if (preference.key.equals("prefAdvertisement", ignoreCase = true)) {
            // Show privacy options dialog when the user taps the button.
            mUmpConsentManager.showPrivacyOptionsForm(
                requireActivity()
            ) { e: FormError? ->
                if (e != null) {
                    if (LoggerConfig.ON)
                        Log.d(TAG, "${e.errorCode}: ${e.message}")
                    return@showPrivacyOptionsForm
                }
            }
        }
        return true
    }

    companion object {
        private const val TAG = "AboutFragment"
    }
}

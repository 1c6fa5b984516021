package com.mivalix.trainsity.singapore.view

import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.mivalix.trainsity.singapore.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherStartsWithToolbarDrawerAndFirstMap() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar))
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawerLayout))
        val pager = activity.findViewById<ViewPager>(R.id.container)
        assertEquals(0, pager.currentItem)
        val page = pager.getChildAt(0) as WebView
        assertEquals("file:///android_asset/map_network.svg", shadowOf(page).lastLoadedUrl)
        val drawerTitle = activity.findViewById<NavigationView>(R.id.navigation_view).menu.getItem(0).title
        assertEquals(drawerTitle, activity.supportActionBar!!.subtitle)
    }
}

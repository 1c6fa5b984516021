/*
 * Runs MainActivity under Robolectric: the map pager and its subtitle, the drawer and menu links
 * to other screens, and the station bridge called from a map page. Each test forgets the cached
 * singletons first, and start idles the main looper so posted setup has run.
 */
package com.mivalix.trainsity.singapore.view

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.forgetSingletons
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = forgetSingletons()

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Pager children need not be in page order, so a page is found by its loaded URL ending with
     * the map file at that position of R.array.list_maps.
     */
    private fun page(activity: MainActivity, position: Int): WebView {
        val pager = activity.findViewById<ViewPager>(R.id.container)
        return (0 until pager.childCount).map { pager.getChildAt(it) as WebView }
            .first { shadowOf(it).lastLoadedUrl.endsWith(activity.resources.getStringArray(R.array.list_maps)[position]) }
    }

    @Test
    fun showsTheMapsSwitchesFromTheDrawerAndReopensOnTheLastMap() {
        val activity = start()
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar))
        val pager = activity.findViewById<ViewPager>(R.id.container)
        // Two map pages: position 0 is the network map, position 1 the interchanges map.
        assertEquals(2, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        assertEquals("file:///android_asset/map_network.svg", shadowOf(page(activity, 0)).lastLoadedUrl)
        assertEquals("MRT network", activity.supportActionBar!!.subtitle)

        // Opened without animation; choosing the interchanges item moves the pager to page 1 and
        // changes the subtitle once the looper runs.
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_map_interchanges, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pager.currentItem)
        assertEquals("City interchanges", activity.supportActionBar!!.subtitle)
        assertEquals("file:///android_asset/map_interchanges.svg", shadowOf(page(activity, 1)).lastLoadedUrl)

        // A new activity starts on the map last shown, page 1, not on page 0.
        val next = start()
        assertEquals(1, next.findViewById<ViewPager>(R.id.container).currentItem)
        assertEquals("City interchanges", next.supportActionBar!!.subtitle)
    }

    @Test
    fun drawerAndMenuStartTheOtherScreens() {
        val activity = start()
        val menu = activity.findViewById<NavigationView>(R.id.navigation_view).menu
        // Each nextStartedActivity call consumes the intent it returns, so each check sees the one
        // started just before it.
        menu.performIdentifierAction(R.id.nav_train_service_status, 0)
        assertEquals(ServiceStatusActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.nav_about, 0)
        assertEquals(AboutFragmentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.menu_train_service_status)
        assertEquals(ServiceStatusActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun stationOnTheMapOffersMapsStreetViewAndDirections() {
        val activity = start()
        // The object the page would call is taken straight from the WebView's registered
        // interfaces.
        val svg = shadowOf(page(activity, 0)).getJavascriptInterface(SVGMapFragment.JS_INTERFACE) as SvgInterface
        // The WebView calls the interface on its own thread, then the main looper runs what it posted.
        fun click(code: String) {
            thread { svg.onStationClick(code) }.join()
            shadowOf(Looper.getMainLooper()).idle()
        }

        click("NS1")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The title joins the station's name and code.
        assertEquals("Station Jurong East (NS1)", shadowOf(dialog).title)
        // Item 0 asks for a geo URI at the station's coordinates, with its name encoded as the
        // query label.
        shadowOf(dialog).clickOnItem(0)
        assertEquals("geo:1.3333,103.7422?q=1.3333%2C103.7422(Jurong%20East)", shadowOf(activity).nextStartedActivity.dataString)
        click("NS1")
        // Item 1 asks for a street view at the same coordinates.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("google.streetview:cbll=1.3333,103.7422&cbp=0,0.0,0,1.0,0.0&mz=16",
            shadowOf(activity).nextStartedActivity.dataString)

        // Items 2 and 3 start RouteActivity with the station as its origin or its destination;
        // each route screen is torn down before the next.
        for ((item, buttonId) in listOf(2 to R.id.fromStationButton, 3 to R.id.toStationButton)) {
            click("NS1")
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            val route = Robolectric.buildActivity(RouteActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            assertEquals("Jurong East (NS1)", route.get().findViewById<Button>(buttonId).text.toString())
            route.pause().stop().destroy()
        }

        // Cleared so that a null latest dialog proves an unknown code opened none.
        ShadowAlertDialog.reset()
        click("XX9")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}

/*
 * Drives the route planner screen: choosing stations through the search dialog, the summary and
 * per-station list, swapping, sharing, opening a listed station, a station with no route, and
 * keeping state over recreation. A route search does not end at once, so each pick waits until the
 * progress bar is gone; stations are picked by their Name (CODE) label, which is what the dialog's
 * adapter holds.
 */
package com.mivalix.trainsity.singapore.view

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import androidx.recyclerview.widget.RecyclerView
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.forgetSingletons
import com.mivalix.trainsity.singapore.idleUntil
import com.mivalix.trainsity.singapore.map.Station
import com.mivalix.trainsity.singapore.model.provider.StationsDBHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RouteActivityTest {
    /**
     * Set by start, which every test must call, because tearDown destroys through it and an unset
     * lateinit throws.
     */
    private lateinit var controller: ActivityController<RouteActivity>
    /**
     * Read through the controller each time, so after recreate it gives the new instance.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() = forgetSingletons()

    private fun start(intent: Intent? = null) {
        controller = Robolectric.buildActivity(RouteActivity::class.java, intent).setup()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun picksTwoStationsAndShowsTheRouteWithItsInterchange() {
        start()
        pick(R.id.fromStationButton, "Bukit Batok (NS2)")
        activity.findViewById<Button>(R.id.toStationButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Filtering does not finish at once, so the test waits until only one entry is left before
        // clicking position 0.
        dialog.findViewById<TextView>(R.id.selectStationEditText).text = "Chinese"
        val list = dialog.findViewById<ListView>(R.id.selectStationListView)
        idleUntil { list.adapter.count == 1 }
        list.performItemClick(null, 0, 0)
        idleUntil { progressDone() }

        assertEquals("Chinese Garden (EW25)", text(R.id.toStationButton))
        // Jurong East is named as the via station because the route changes there from the NS line
        // to the EW line.
        assertEquals("10 minutes from Bukit Batok to Chinese Garden via Jurong East", text(R.id.routeTextView))
        // Four rows: NS2 leaves on NS at 0, NS1 is the transfer at 3, EW24 leaves on EW at 7 and
        // EW25 arrives on EW at 10; relativeDuration is in seconds, so 180 / 60 gives 3.
        assertEquals(listOf("NS2 NS 0", "NS1 transfer 3", "EW24 EW 7", "EW25 EW 10"), listed())
    }

    @Test
    fun clearIconEmptiesTheSearch() {
        start()
        activity.findViewById<Button>(R.id.fromStationButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val search = dialog.findViewById<ClearableEditText>(R.id.selectStationEditText)
        val list = dialog.findViewById<ListView>(R.id.selectStationListView)
        val all = list.adapter.count
        search.setText("Bishan")
        // Two stations match the search term, and the clear icon then shows as the end compound
        // drawable.
        idleUntil { list.adapter.count == 2 }
        assertEquals(search.imgX, search.compoundDrawables[2])
        // An ACTION_UP one pixel inside the right edge lands on the icon, which empties the text,
        // restores the full list and hides the icon.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.width - 1f, 1f, 0))
        idleUntil { list.adapter.count == all }
        assertEquals("", search.text.toString())
        assertEquals(null, search.compoundDrawables[2])
    }

    @Test
    fun interchangeAtEitherEndIsNoVia() {
        start()
        // When the interchange is the start or the end, the summary names no via station, and the
        // time is 7 minutes either way.
        pick(R.id.fromStationButton, "Jurong East (NS1)")
        pick(R.id.toStationButton, "Chinese Garden (EW25)")
        assertEquals("7 minutes from Jurong East to Chinese Garden", text(R.id.routeTextView))
        pick(R.id.fromStationButton, "Bukit Batok (NS2)")
        pick(R.id.toStationButton, "Jurong East (EW24)")
        assertEquals("7 minutes from Bukit Batok to Jurong East", text(R.id.routeTextView))
    }

    @Test
    fun stationOffTheNetworkShowsNoDirections() {
        val app = RuntimeEnvironment.getApplication()
        // The database must exist before the row is inserted; the row goes only into nodes, giving
        // a station the planner finds no route to, as the assertions below expect.
        StationsDBHelper.createDatabase(app)
        SQLiteDatabase.openDatabase(app.getDatabasePath("stations.sqlite").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("INSERT INTO nodes(id, code, name, lat, lng) VALUES(?, ?, ?, ?, ?)", arrayOf(999, "XX1", "Far Island", 1.2, 103.7))
        }
        start()
        pick(R.id.fromStationButton, "Bukit Batok (NS2)")
        pick(R.id.toStationButton, "Far Island (XX1)")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noDirectionImageView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.summaryLayout).visibility)
    }

    @Test
    fun swapReversesTheStationsAndTheRoute() {
        start()
        pick(R.id.fromStationButton, "Bukit Batok (NS2)")
        pick(R.id.toStationButton, "Chinese Garden (EW25)")
        // Swapping plans again, so the test waits first for the swapped labels and then for the
        // search to finish.
        activity.findViewById<View>(R.id.swapDirectionImageButton).performClick()
        idleUntil { text(R.id.fromStationButton) == "Chinese Garden (EW25)" }
        idleUntil { progressDone() }
        assertEquals("Bukit Batok (NS2)", text(R.id.toStationButton))
        assertEquals("10 minutes from Chinese Garden to Bukit Batok via Jurong East", text(R.id.routeTextView))
        // The same four stations in reverse, with times counted again from the new start.
        assertEquals(listOf("EW25 EW 0", "EW24 transfer 3", "NS1 NS 7", "NS2 NS 10"), listed())
    }

    @Test
    fun sharesTheRouteAndOpensAListedStationInMaps() {
        start()
        pick(R.id.fromStationButton, "Bukit Batok (NS2)")
        pick(R.id.toStationButton, "Chinese Garden (EW25)")
        activity.findViewById<View>(R.id.share).performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the summary, a blank line, then one line per station as Name (CODE),
        // N mins.
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("10 minutes from Bukit Batok to Chinese Garden via Jurong East\n\n"))
        assertTrue(text, text.endsWith("Jurong East (EW24), 7 mins\nChinese Garden (EW25), 10 mins\n"))

        // Gives delayed work on the main looper a second to run before the rows are clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Child 3 is the fourth row, Chinese Garden, whose coordinates start both URIs.
        activity.findViewById<RecyclerView>(R.id.routeListView).getChildAt(3).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(0)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("geo:1.3423,103.7326?q="))
        activity.findViewById<RecyclerView>(R.id.routeListView).getChildAt(3).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("google.streetview:cbll=1.3423,103.7326"))
    }

    @Test
    fun stationExtraFillsItsButtonAndStateSurvivesRecreation() {
        val station = Station(2, "NS2", "Bukit Batok", 1.349, 103.7496)
        // The station given as the third argument, with null as the second, fills the to button.
        start(RouteActivity.makeShowIntent(RuntimeEnvironment.getApplication(), null, station))
        assertEquals("Bukit Batok (NS2)", text(R.id.toStationButton))
        pick(R.id.fromStationButton, "Chinese Garden (EW25)")

        // Recreation must bring back both stations, the summary and the list without a new pick.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Chinese Garden (EW25)", text(R.id.fromStationButton))
        assertEquals("Bukit Batok (NS2)", text(R.id.toStationButton))
        assertEquals("10 minutes from Chinese Garden to Bukit Batok via Jurong East", text(R.id.routeTextView))
        assertEquals(listOf("EW25 EW 0", "EW24 transfer 3", "NS1 NS 7", "NS2 NS 10"), listed())
    }

    /**
     * Finds the adapter position whose item equals the label, where first throws
     * NoSuchElementException if none matches; the click is made with a null view.
     */
    private fun pick(buttonId: Int, label: String) {
        activity.findViewById<Button>(buttonId).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.selectStationListView)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
        list.performItemClick(null, position, position.toLong())
        idleUntil { progressDone() }
    }

    private fun progressDone() = activity.findViewById<View>(R.id.progressBar).visibility == View.GONE

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Each listed station as "CODE line minutes", the line it leaves on (or arrives on, at the end). */
    private fun listed() = (activity.findViewById<RecyclerView>(R.id.routeListView).adapter as RouteRecyclerViewAdapter)
        .dataset.map { "${it.code} ${it.toLine.ifEmpty { it.fromLine }} ${Math.round(it.relativeDuration / 60)}" }
}

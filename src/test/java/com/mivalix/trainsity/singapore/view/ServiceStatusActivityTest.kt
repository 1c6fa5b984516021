/*
 * Runs the service status screen against a MockWebServer whose address setUp saves as the alerts
 * URL before any activity starts. start waits until a request has been made and the swipe refresh
 * has stopped, then lets delayed work run; rows reads the texts of each laid-out list row. The
 * tests cover a fault on one line, its detail pane and clipboard copy, refresh outcomes, missing
 * or failed data, and the two-pane layout.
 */
package com.mivalix.trainsity.singapore.view

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivalix.trainsity.singapore.R
import com.mivalix.trainsity.singapore.forgetSingletons
import com.mivalix.trainsity.singapore.idleUntil
import com.mivalix.trainsity.singapore.model.DataSvcMediator
import com.mivalix.trainsity.singapore.utils.Utils
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A tall screen, so that every row of the lists is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ServiceStatusActivityTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Forgotten so that no mediator or fragment from an earlier test is reused.
        forgetSingletons()
        server.start()
        Utils.savePreference(RuntimeEnvironment.getApplication(), "trainsityPrefs",
            DataSvcMediator.PREFS_ALERTS_URL, server.url("/").toString())
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun start(): ServiceStatusActivity {
        val activity = Robolectric.buildActivity(ServiceStatusActivity::class.java).setup().get()
        // A request must have reached the server and the refresh indicator must be off before the
        // list is read.
        idleUntil { server.requestCount > 0 && !swipe(activity).isRefreshing }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    private fun swipe(activity: ServiceStatusActivity) =
        activity.findViewById<ViewGroup>(R.id.container).getChildAt(0) as SwipeRefreshLayout

    /**
     * Only rows that are laid out are counted, hence the tall screen; a row lacking one of the
     * three text views simply leaves it out of the join.
     */
    private fun rows(activity: ServiceStatusActivity, listParent: Int): List<String> {
        val list = activity.findViewById<View>(listParent).findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            listOf(R.id.titleTextView, R.id.descriptionTextView, R.id.detailTextView)
                .mapNotNull { row.findViewById<TextView>(it)?.text }.joinToString(" | ")
        }
    }

    @Test
    fun faultOnOneLineShowsOnThatLineAndItsDetailCopiesToTheClipboard() {
        server.enqueue(MockResponse().setBody(NSL_FAULT))
        val activity = start()

        // takeRequest returns the first request, whose path shows that the app appends this path
        // to the saved root URL.
        assertEquals("/ltadata/train_service_alerts", server.takeRequest().path)
        // The subtitle is the created date of the message.
        assertEquals("2026-12-16 07:45:12", activity.supportActionBar!!.subtitle)
        val lines = rows(activity, R.id.container)
        // Row 0 is NSL, disrupted, with the message's first sentence; the other lines show normal
        // service, six lines in all.
        assertEquals("Disrupted train service | 0745hrs: Train fault between Yishun and Khatib", lines[0])
        assertEquals("Normal train service | East-West Line service is normal", lines[1])
        assertEquals(6, lines.size)

        // Clicking a line's card on a narrow screen hides the list and shows the detail pane.
        activity.findViewById<View>(R.id.container).findViewById<RecyclerView>(R.id.list).getChildAt(0)
            .findViewById<View>(R.id.cardView).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.container).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.container_detail).visibility)
        val detail = rows(activity, R.id.container_detail)
        // Each field of the NSL segment becomes a row: the stations and free bus fields become
        // name(code) lists, the empty shuttle field and the Both shuttle direction each give a
        // row, and every sentence of the message ends with its created date.
        assertEquals(listOf(
            "North-South Line (NSL)",
            "Direction towards Jurong East is affected",
            "Affected stations: Yishun(NS13), Khatib(NS14)",
            "Free public bus services are available at Yishun(NS13), Khatib(NS14)",
            "Free MRT shuttle services are not available",
            "Free MRT shuttle services are available in both directions",
            "0745hrs: Train fault between Yishun and Khatib. 2026-12-16 07:45:12",
            "0745hrs: Free bus services are available. 2026-12-16 07:45:12"), detail)

        // Child 2 of the detail list is the affected stations row; clicking its card copies its
        // text and shows a toast.
        activity.findViewById<View>(R.id.container_detail).findViewById<RecyclerView>(R.id.list).getChildAt(2)
            .findViewById<View>(R.id.cardView).performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Affected stations: Yishun(NS13), Khatib(NS14)", clip.getItemAt(0).text)
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshTellsOfNoUpdatesAndOfAFailedDownloadKeepingTheList() {
        server.enqueue(MockResponse().setBody(NSL_FAULT))
        server.enqueue(MockResponse().setBody(NSL_FAULT))
        server.enqueue(MockResponse().setResponseCode(500))
        val activity = start()
        // The second body equals the first, which gives No updates; the third is a 500, which
        // gives the failure toast.
        for (toast in listOf("No updates", "Unable to retrieve train service alerts")) {
            ShadowToast.reset()
            activity.onSwipeRefreshStart(swipe(activity))
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Neither refresh changes the saved last-updated value or the first row.
        assertEquals("2026-12-16 07:45:12", Utils.getPreference(activity, "trainsityPrefs", "prefLastUpdated", ""))
        assertEquals("Disrupted train service | 0745hrs: Train fault between Yishun and Khatib", rows(activity, R.id.container)[0])
    }

    @Test
    fun aFaultWithoutAMessageOfItsLineIsNotCalledNormal() {
        server.enqueue(MockResponse().setBody("""{"value": {"Status": 2, "Message": [],
            "AffectedSegments": [{"Line": "EWL", "Direction": "Both", "Stations": "EW1"}]}}"""))
        val lines = rows(start(), R.id.container)
        // A segment with no message on its line leaves that line, EWL in row 1, disrupted with no
        // detail text, while NSL stays normal.
        assertEquals("Normal train service | North-South Line service is normal", lines[0])
        assertEquals("Disrupted train service | Information is not available", lines[1])
    }

    @Test
    fun everyLineIsUnknownUntilAFirstDownloadSucceeds() {
        server.enqueue(MockResponse().setResponseCode(500))
        val activity = start()
        assertEquals("Unable to retrieve train service alerts", ShadowToast.getTextOfLatestToast())
        // All six lines show the unknown status when no download has ever worked.
        assertEquals(List(6) { "Unknown train service status | Information is not available" }, rows(activity, R.id.container))
    }

    /**
     * On a 600 dp wide screen the tabs are gone, and the detail pane opens beside the list, which
     * stays visible.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun twoPaneShowsTheListBesideTheDetail() {
        server.enqueue(MockResponse().setBody(NSL_FAULT))
        val activity = start()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tabs).visibility)
        activity.findViewById<View>(R.id.container).findViewById<RecyclerView>(R.id.list).getChildAt(0)
            .findViewById<View>(R.id.cardView).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.container).visibility)
        assertEquals("North-South Line (NSL)", rows(activity, R.id.container_detail)[0])
    }

    @Test
    fun upClosesTheScreen() {
        server.enqueue(MockResponse().setBody(NSL_FAULT))
        val activity = start()
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    companion object {
        /**
         * Status 2 with one NSL segment: two affected stations, free buses at both, an empty
         * shuttle field and a shuttle direction of Both.
         */
        const val NSL_FAULT = """{"odata.metadata": "alerts", "value": {"Status": 2,
            "Message": [{"Content": "0745hrs : NSL - Train fault between Yishun and Khatib. Free bus services are available.",
                         "CreatedDate": "2026-12-16 07:45:12"}],
            "AffectedSegments": [{"Line": "NSL", "Direction": "Jurong East", "Stations": "NS13,NS14",
                "FreePublicBus": "NS13;NS14", "FreeMRTShuttle": "", "MRTShuttleDirection": "Both"}]}}"""
    }
}

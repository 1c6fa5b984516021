/*
 * Tests the alerts download against a MockWebServer: setUp saves the server's address as the
 * alerts URL preference before the mediator is made, so every request lands there. Each test
 * enqueues responses in order, downloads on a worker thread and checks the parsed messages and
 * segments, including that a failed download leaves the earlier results in place.
 */
package com.mivalix.trainsity.singapore.model

import com.mivalix.trainsity.singapore.forgetSingletons
import com.mivalix.trainsity.singapore.idleUntil
import com.mivalix.trainsity.singapore.model.webdata.AffectedSegment
import com.mivalix.trainsity.singapore.model.webdata.StatusMessage
import com.mivalix.trainsity.singapore.utils.Utils
import java.util.concurrent.Executors
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataSvcMediatorTest {
    private val server = MockWebServer()
    private lateinit var mediator: DataSvcMediator

    @Before
    fun setUp() {
        // Forgotten first, else getInstance could return the mediator of an earlier test.
        forgetSingletons()
        server.start()
        val app = RuntimeEnvironment.getApplication()
        Utils.savePreference(app, "trainsityPrefs", DataSvcMediator.PREFS_ALERTS_URL, server.url("/").toString())
        mediator = DataSvcMediator.getInstance(app)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /** Downloads off the main thread, as the app does, while the main looper runs. */
    private fun download(): Triple<String, List<AffectedSegment>, List<StatusMessage>>? {
        // Runs on its own thread because the test thread must keep idling the main looper; get
        // rethrows a download's exception wrapped in ExecutionException.
        val result = Executors.newSingleThreadExecutor().submit<Triple<String, List<AffectedSegment>, List<StatusMessage>>?> {
            mediator.downloadTrainServiceAlerts()
        }
        idleUntil { result.isDone }
        return result.get()
    }

    /**
     * Builds a body whose every message shares one created date and whose single affected segment
     * is EW12 on EWL in both directions.
     */
    private fun alerts(status: Int, vararg contents: String) = MockResponse().setBody(
        """{"value": {"Status": $status, "Message": [${contents.joinToString { """{"Content": "$it", "CreatedDate": "2026-12-16 08:10:00"}""" }}],
            "AffectedSegments": [{"Line": "EWL", "Direction": "Both", "Stations": "EW12"}]}}""")

    @Test
    fun splitsMessagesIntoLinesWithAndWithoutLineCodeAndTime() {
        server.enqueue(alerts(2, "0745hrs : EWL - Train fault at Bugis. Trains are running slower. 0810hrs : Service resumed.",
            "Test : 0900hrs : CCL - Drill at Bishan"))
        // The first element is the messages' created date.
        val (updated, segments, _) = download()!!

        assertEquals("2026-12-16 08:10:00", updated)
        assertEquals(listOf("EWL EW12 Both 2"), segments.map { "${it.line} ${it.stations} ${it.direction} ${it.status}" })
        // One content splits at each time marker and each sentence: the first sentence after the
        // line prefix gets that line, later ones get none, and 0810hrs starts a new time; the
        // message prefixed with Test comes out with status 20.
        assertEquals(listOf(
            "0745 EWL 2 Train fault at Bugis",
            "0745  2 Trains are running slower",
            "0810  2 Service resumed",
            "0900 CCL 20 Drill at Bishan"),
            mediator.getStatusMessages().map { "${it.hrs} ${it.line} ${it.status} ${it.content}" })
        assertEquals(listOf("Drill at Bishan"), mediator.getStatusMessages("CCL").map { it.content })
    }

    @Test
    fun failedDownloadKeepsTheCaches() {
        server.enqueue(alerts(2, "0745hrs : EWL - Train fault at Bugis."))
        // The second download gets a 500 and the third finds the server shut down; both return
        // null.
        server.enqueue(MockResponse().setResponseCode(500))
        download()!!
        assertNull(download())
        server.shutdown()
        assertNull(download())

        assertEquals(listOf("Train fault at Bugis"), mediator.getStatusMessages().map { it.content })
        assertEquals(listOf("EWL"), mediator.getAffectedSegments().map { it.line })
    }
}

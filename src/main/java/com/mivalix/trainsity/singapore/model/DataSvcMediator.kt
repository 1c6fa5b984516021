/*
 * Fetches train service alerts from a web service and turns them into affected segments and status
 * messages, which are held in two caches that the getters read back. The constructor builds a
 * Retrofit proxy whose base address comes from a stored preference. downloadTrainServiceAlerts
 * starts the request asynchronously and then blocks the calling thread on a two-party barrier
 * until the callback has stored the response. It then clears and refills both caches and returns a
 * snapshot of them. Instances are shared through getInstance, which keeps only a weak reference.
 */
package com.mivalix.trainsity.singapore.model

import android.content.Context

import com.mivalix.trainsity.singapore.model.cache.AffectedSegmentsCache
import com.mivalix.trainsity.singapore.model.cache.MessagesCache
import com.mivalix.trainsity.singapore.model.webdata.AffectedSegment
import com.mivalix.trainsity.singapore.model.webdata.LtaDataServiceProxy
import com.mivalix.trainsity.singapore.model.webdata.StatusMessage
import com.mivalix.trainsity.singapore.model.webdata.json.LtaDataResponse
import com.mivalix.trainsity.singapore.model.webdata.json.Value
import com.mivalix.trainsity.singapore.utils.LoggerConfig
import com.mivalix.trainsity.singapore.utils.Utils

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.BrokenBarrierException
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Downloads and processes web data.
 * Information includes affected segments and train service alerts.
 */
class DataSvcMediator(private val mContext: Context) {
    /**
     * Affected segments from the last successful download are kept here; only
     * clearAffectedSegments, addAffectedSegment and the download change it.
     */
    private val mAffectedSegmentsCache: AffectedSegmentsCache = AffectedSegmentsCache(mContext)
    private val mMessagesCache: MessagesCache = MessagesCache(mContext)

    /**
     * Stays null if building the Retrofit proxy in init throws.
     */
    private var mLtaDataServiceProxy: LtaDataServiceProxy? = null
    /**
     * Holds the timestamp of the last download: the local time when it finished, replaced by the
     * first message's non-empty createdDate when there is one.
     */
    private var mUpdated: String? = null

    init {
        try {
            val client = OkHttpClient()
                    .newBuilder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build()
            // The base address is read from the PREFS_ALERTS_URL preference, so changing that
            // setting redirects every later request; the default applies when it is unset.
            val retrofit = Retrofit.Builder()
                    .baseUrl(Utils.getPreference(mContext, "trainsityPrefs", PREFS_ALERTS_URL,
                            "https://alerts-service.example/") as String)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            mLtaDataServiceProxy = retrofit.create(LtaDataServiceProxy::class.java)
        } catch (e: Exception) {
            if (LoggerConfig.ON) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Removes all affected segments from the TD cache
     */
    fun clearAffectedSegments() {
        mAffectedSegmentsCache.clear()
    }

    /**
     * Adds the affected segment to the TD cache
     */
    fun addAffectedSegment(segment: AffectedSegment, resetTS: Int = 1) {
        mAffectedSegmentsCache.addAffectedSegment(segment, resetTS)
    }

    /**
     * Queries TD cache to retrieve the affected segments for the specified line
     */
    fun getAffectedSegments(line: String = ""): List<AffectedSegment> {
        // An empty line code means no filter, so every cached segment is returned.
        return if (line.isEmpty()) mAffectedSegmentsCache.affectedSegments
        else mAffectedSegmentsCache.getAffectedSegments(line)
    }

    /**
     * Queries TD cache to retrieve the status messages for the specified line
     * If no line code is specified, all messages will be returned
     */
    fun getStatusMessages(line: String = ""): List<StatusMessage> {
        return if (line.isEmpty()) mMessagesCache.getMessages() else mMessagesCache.getMessages(line)
    }

    /**
     * Refills the caches with the latest TD info for Singapore's MRT lines
     * TD info includes:
     * - Updated date/time
     * - Affected segments
     * - Status messages
     *
     * @return the TD info, or null if nothing was downloaded
     */

    fun downloadTrainServiceAlerts(): Triple<String, List<AffectedSegment>, List<StatusMessage>>? {
        var ret: Triple<String, List<AffectedSegment>, List<StatusMessage>>? = null
        var responseValue: Value? = null
        // The two parties are this thread and the Retrofit callback thread; neither continues
        // until both have called await, so responseValue is set before it is read below.
        val cyclicBarrier = CyclicBarrier(2)
        try {
            val trainServiceAlerts = mLtaDataServiceProxy?.loadTrainServiceAlerts()
            if (trainServiceAlerts != null) {
                trainServiceAlerts.enqueue(object : Callback<LtaDataResponse> {
                    override fun onFailure(call: Call<LtaDataResponse>, t: Throwable) {
                        cyclicBarrier.await()
                    }

                    override fun onResponse(call: Call<LtaDataResponse>, response: Response<LtaDataResponse>) {
                        if (response.isSuccessful) {
                            // A non-2xx response or a missing body leaves responseValue null, and
                            // then the caches are left untouched.
                            responseValue = response.body()?.value
                        }
                        try {
                            cyclicBarrier.await()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        } catch (e: BrokenBarrierException) {
                            e.printStackTrace()
                        }
                    }
                })
            }


            try {
                // Blocks until the callback reaches its own await; interruption or a broken
                // barrier is only logged, and the method continues with whatever responseValue
                // holds.
                cyclicBarrier.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: BrokenBarrierException) {
                e.printStackTrace()
            }
            mUpdated = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.US).format(Date())
            // The caches are cleared and refilled only when a value arrived, so a failed download
            // keeps the previous data.
            if (responseValue != null) {

                mAffectedSegmentsCache.clear()
                val affectedSegments = responseValue?.affectedSegments ?: ArrayList()
                // The status defaults to 1 when the response has none; it is passed both into each
                // AffectedSegment and to the cache call.
                var status = responseValue?.status ?: 1;
                affectedSegments.forEach { segmentsItem ->
                    mAffectedSegmentsCache.addAffectedSegment(AffectedSegment(segmentsItem!!.line ?: "",
                            segmentsItem.stations ?: "",
                            segmentsItem.mRTShuttleDirection ?: "",
                            segmentsItem.freePublicBus ?: "",
                            segmentsItem.direction ?: "",
                            segmentsItem.freeMRTShuttle ?: "", status = status), status)
                }

                mMessagesCache.clear()
                val messages = responseValue?.message ?: ArrayList()
                // For example, "0730hrs : NSL - Train fault" gives hrs "0730", code "NSL" and
                // message "Train fault"; the code must be exactly three capital letters.
                val REGEX_MESSAGE_TYPE = Regex("^ *(\\d{4})hrs *: *([A-Z]{3}) *- *(.+)$")
                // Matches timed lines without a line code, such as "0745hrs: Service resumed",
                // which gives "0745" and "Service resumed".
                val REGEX_NO_LINE = Regex("^ *(\\d{4})hrs *: *(.+)$")
                // The last seen time carries over to later fragments, including fragments from
                // later messages, that have no time of their own.
                var timestamp = ""
                var firstMessage = true

                messages.forEach { messageItem ->
                    val lines = (messageItem!!.content ?: "").split(Regex("\\."))
                    val createdDate = messageItem.createdDate ?: ""
                    if (firstMessage && createdDate.isNotEmpty()) {
                        mUpdated = createdDate
                        firstMessage = false
                    }
                    lines.forEach firstLoop@ { it ->
                        var line = it
                        if (line.isEmpty()) {
                            return@firstLoop
                        }
                        // A fragment starting with "Test" (any case) loses that prefix and sets
                        // status to 20. Because status is declared outside the loops, every later
                        // fragment and message in this download also gets 20.
                        if (line.startsWith("Test", true)) {
                            line = line.replace(Regex("^Test *: *", RegexOption.IGNORE_CASE), "")
                            status = 20;
                        }

                        var matchResult: MatchResult? = REGEX_MESSAGE_TYPE.find(line)
                        if (matchResult != null) {
                            val (hrs, code, message) = matchResult.destructured
                            timestamp = hrs
                            mMessagesCache.addMessage(StatusMessage(message.trim(), createdDate, 0, timestamp, code, status), status)
                        } else {
                            // A fragment that matches neither pattern is stored whole, trimmed,
                            // with the carried-over timestamp and no line code.
                            matchResult = REGEX_NO_LINE.find(line)
                            if (matchResult == null) {
                                mMessagesCache.addMessage(StatusMessage(line.trim(), createdDate, 0, timestamp), status)
                            } else {
                                val (hrs, message) = matchResult.destructured
                                timestamp = hrs
                                mMessagesCache.addMessage(StatusMessage(message.trim(), createdDate, 0, timestamp), status)
                            }
                        }
                    }
                }
                // The result is read back from the caches after refilling, so it reflects exactly
                // what the getters will now return.
                ret = Triple(mUpdated!!, mAffectedSegmentsCache.affectedSegments, mMessagesCache.getMessages())
            }

        } catch (e: Exception) {
            if (LoggerConfig.ON) {
                e.printStackTrace()
            }
        }
        return ret
    }

    companion object {
        private val TAG = "DataSvcMediator"

        /** Setting that points the alerts API at another server, such as a local test server. */
        const val PREFS_ALERTS_URL = "prefAlertsUrl"

        /**
         * The mediator is held only weakly, so once no caller keeps it, the next getInstance
         * builds a new one with fresh caches and a new proxy.
         */
        private var instanceRef: WeakReference<DataSvcMediator>? = null

        /**
         * The method is synchronized so that concurrent first calls create and publish one
         * instance.
         */
        @Synchronized
        fun getInstance(context: Context): DataSvcMediator {

            var instance: DataSvcMediator? = instanceRef?.get()
            if (instance == null) {
                instance = DataSvcMediator(context)
                instanceRef = WeakReference<DataSvcMediator>(instance)
            }
            return instance
        }
    }
}

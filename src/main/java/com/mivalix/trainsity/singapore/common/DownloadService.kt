/*
 * Runs a data load through the shared Store on the service's worker thread and posts a reply to
 * the caller's Handler. Callers start it with the Intent from createIntent, which carries a
 * request code and a Messenger wrapping their Handler. onHandleIntent reads both back and loads
 * only when the code is 0, and sendResult wraps the outcome in a Message built by
 * buildResultMessage.
 */
package com.mivalix.trainsity.singapore.common

import android.app.Activity
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import logging.Logger
import model.Route
import model.Station
import store.Store

/**
 * IntentService that loads the data through [Store] and reports the result
 * to the messenger passed as an intent extra.
 */
class DownloadService : IntentService("DownloadService") {

    companion object DownloadServiceCompanion {
        /**
         * Bundle key of the reply's string, which is the first element of the loaded Triple or an
         * empty string when nothing was loaded.
         */
        val UPDATED_KEY = "KEY_UPDATED"

        private val MESSENGER_KEY = "MESSENGER"

        private val REQUEST_CODE_KEY = "REQUEST_CODE"

        /**
         * Builds an Intent.
         */
        fun createIntent(context: Context, requestCode: Int, downloadHandler: Handler): Intent {
            val intent = Intent(context, DownloadService::class.java)
            intent.putExtra(REQUEST_CODE_KEY, requestCode)
            // The Messenger wraps the caller's Handler so the reply is delivered to that Handler's
            // thread.
            intent.putExtra(MESSENGER_KEY, Messenger(downloadHandler))
            return intent
        }
    }

    /**
     * Builds the result message.
     */
    private fun buildResultMessage(requestCode: Int, updatedData: Triple<String, List<Route>?, List<Station>?>?): Message {
        val message = Message.obtain()
        val bundle = Bundle()
        bundle.putInt(REQUEST_CODE_KEY, requestCode)
        bundle.putString(UPDATED_KEY, updatedData?.first ?: "")
        // A null load result marks the request cancelled; any non-null Triple counts as success,
        // even with null route or station lists, and those lists are not put in the reply.
        message.arg1 = if (updatedData == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        message.data = bundle
        return message
    }

    /**
     * Sends the result to the messenger.
     */
    private fun sendResult(messenger: Messenger, requestCode: Int, updatedData: Triple<String, List<Route>?, List<Station>?>?) {
        val message = buildResultMessage(requestCode, updatedData)
        try {
            messenger.send(message)
        } catch (exception: Exception) {
            if (Logger.isDebugEnabled()) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Handles the intent if it has the correct request code.
     */
    override fun onHandleIntent(intent: Intent?) {
        val requestCode = intent?.getIntExtra(REQUEST_CODE_KEY, 0)
        val store = Store.getInstance(applicationContext)
        val messenger = intent?.extras?.get(MESSENGER_KEY) as Messenger
        if (requestCode == 0) {
            sendResult(messenger, requestCode, store.loadData())
        }
    }
}

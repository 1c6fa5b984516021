/*
 * Stores train status messages in the SQLite table status_message and reads them back as
 * StatusMessage objects. Each operation gets the helper from
 * TrainServiceStatusDBHelper.getInstance and runs its query inside use. Both reads pass each
 * cursor row through cursorToMessage. addMessage writes the same columns except _id.
 */
package com.mivalix.trainsity.singapore.model.cache

import android.content.Context
import android.database.Cursor
import com.mivalix.trainsity.singapore.common.App
import com.mivalix.trainsity.singapore.model.provider.TrainServiceStatusDBHelper
import com.mivalix.trainsity.singapore.model.webdata.StatusMessage
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select

/**
 * The context defaults to App.instance, so callers can build the cache with no arguments.
 */
class MessagesCache(private val mContext: Context = App.instance) {
    fun clear() {
        TrainServiceStatusDBHelper.getInstance(mContext).use {
            // Delete all elements from messages table
            delete("status_message")
        }
    }

    /**
     * Returns the size of the messages table
     */
    fun size(): Int {
        // The result is the number of rows in the cursor over the whole table, so an empty table
        // gives 0.
        return TrainServiceStatusDBHelper.getInstance(mContext).use {
            select("status_message").exec {
                moveToLast()
                return@exec count
            }
        }
    }

    /**
     * Adds a new message to the cache
     */
    fun addMessage(statusMessage: StatusMessage, status: Int = 1) {
        TrainServiceStatusDBHelper.getInstance(mContext).use {
            // Each call inserts a new row and does not check for an identical message; status is
            // stored as 1 unless the caller passes another value.
            insert("status_message",
                    "hrs" to statusMessage.hrs,
                    "line" to statusMessage.line,
                    "content" to statusMessage.content,
                    "created_date" to statusMessage.createdDate,
                    "status" to status)
        }
    }

    fun getMessages(line: String): MutableList<StatusMessage> {
        val messages: MutableList<StatusMessage> = mutableListOf()
        TrainServiceStatusDBHelper.getInstance(mContext).use {
            // Anko fills the {lineCode} placeholder with the line argument, so only rows whose
            // line matches it exactly are returned; an unknown line gives an empty list.
            select("status_message", "_id", "hrs", "line",
                    "content", "created_date", "status").whereArgs("(line = {lineCode})", "lineCode" to line).exec {
                while (moveToNext()) {
                    messages.add(cursorToMessage(this))
                }
            }
        }
        return messages
    }

    /**
     * Columns are looked up by name, so every query must select all six; the values reach
     * StatusMessage by position, content first and status last.
     */
    private fun cursorToMessage(cursor: Cursor): StatusMessage {
        val id = cursor.getInt(cursor.getColumnIndex("_id"))
        val hrs = cursor.getString(cursor.getColumnIndex("hrs"))
        val line = cursor.getString(cursor.getColumnIndex("line"))
        val content = cursor.getString(cursor.getColumnIndex("content"))
        val createdDate = cursor.getString(cursor.getColumnIndex("created_date"))
        val status = cursor.getInt(cursor.getColumnIndex("status"))

        return StatusMessage(content, createdDate, id, hrs, line, status)
    }

    /**
     * Returns every row, unfiltered.
     */
    fun getMessages(): MutableList<StatusMessage> {
        val messages: MutableList<StatusMessage> = mutableListOf()
        TrainServiceStatusDBHelper.getInstance(mContext).use {
            select("status_message", "_id", "hrs", "line", "content", "created_date", "status").exec {
                while (moveToNext()) {
                    messages.add(cursorToMessage(this))
                }
            }
        }
        return messages
    }

    companion object {
        private val TAG = "MessagesCache"
    }
}

package com.mivalix.trainsity.singapore.model.provider

import android.content.ContentUris
import android.net.Uri
import android.provider.BaseColumns

/**
 * Contract for the status_message table, reached under its own authority, separate from the
 * affected segments authority.
 */
object StatusMessageContract {
    /**
     * The "Content authority" is a name for the entire content provider,
     * similar to the relationship between a domain name and its website.
     */
    const val CONTENT_AUTHORITY = "com.mivalix.trainsity.singapore.message"

    /**
     * Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
     * the content provider.
     */
    val BASE_CONTENT_URI: Uri = Uri.parse("content://" + CONTENT_AUTHORITY)

    /** Path appended to the base content URI for the status message table. */
    const val PATH_MESSAGE = "status_message"


    /**
     * COLUMN_ID is "_id", the same name as BaseColumns._ID, which Android cursor adapters look up.
     */
    class StatusMessageEntry() : BaseColumns {
        companion object {

            /** MIME type of the [CONTENT_URI] for a list of status messages.  */
            const val CONTENT_ITEMS_TYPE = "vnd.android.cursor.dir/" +
                    CONTENT_AUTHORITY + "/" + PATH_MESSAGE

            /** MIME type of the [CONTENT_URI] for a single status message.  */
            const val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
                    CONTENT_AUTHORITY + "/" + PATH_MESSAGE

            /** Table name  */
            const val TABLE_NAME = "status_message"

            /** Full URI of the status message table  */
            val CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MESSAGE).build()

            /**
             * These names are also the schema that TrainServiceStatusDBHelper.onCreate builds.
             */
            const val COLUMN_ID = "_id"
            const val COLUMN_HRS = "hrs"
            const val COLUMN_LINE = "line"
            const val COLUMN_CONTENT = "content"
            const val COLUMN_CREATED_DATE = "created_date"
            const val COLUMN_STATUS = "status"

            /** Builds the content Uri of a single status message from its id  */
            fun buildAcronymUri(id: Long): Uri {
                return ContentUris.withAppendedId(CONTENT_URI, id)
            }

        }
    }

}

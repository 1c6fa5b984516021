package com.mivalix.trainsity.singapore.model.provider

import android.content.ContentUris
import android.net.Uri
import android.provider.BaseColumns

/**
 * Contract for the affected segments table: table and column names, content URIs and MIME types,
 * shared by every reader and writer of the table.
 */
object AffectedSegmentsContract {

    /**
     * The "Content authority" is a name for the entire content provider,
     * similar to the relationship between a domain name and its website.
     */
    const val CONTENT_AUTHORITY = "com.mivalix.trainsity.singapore.affected_segments"

    /**
     * Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
     * the content provider.
     */
    val BASE_CONTENT_URI: Uri = Uri.parse(
            "content://$CONTENT_AUTHORITY"
    )

    /** Path appended to the base content URI for the affected segments table. */
    const val PATH_AFFECTED_SEGMENTS = "affected_segments"


    /**
     * COLUMN_ID is "_id", the same name as BaseColumns._ID, which Android cursor adapters look up.
     */
    class AffectedSegmentsEntry() : BaseColumns {
        companion object {

            /** MIME type of the [CONTENT_URI] for a list of affected segments.  */
            const val CONTENT_ITEMS_TYPE = "vnd.android.cursor.dir/" +
                    CONTENT_AUTHORITY + "/" + PATH_AFFECTED_SEGMENTS

            /** MIME type of the [CONTENT_URI] for a single affected segment.  */
            const val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CONTENT_AUTHORITY + "/" + PATH_AFFECTED_SEGMENTS

            /** Table name  */
            const val TABLE_NAME = "affected_segments"

            /** Full URI of the affected segments table  */
            val CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build()

            /**
             * These names are also the schema that TrainServiceStatusDBHelper.onCreate builds, so
             * renaming one changes the table's columns.
             */
            const val COLUMN_ID = "_id"
            const val COLUMN_LINE = "line"
            const val COLUMN_DIRECTION = "direction"
            const val COLUMN_STATIONS = "stations"
            const val COLUMN_FREE_PUBLIC_BUS = "free_public_bus"
            const val COLUMN_FREE_MRT_SHUTTLE = "free_mrt_shuttle"
            const val COLUMN_MRT_SHUTTLE_DIRECTION = "mrt_shuttle_direction"
            const val COLUMN_STATUS = "status"


            ///////////////////////////////////////////////////////////////////////////
            // URI creation helper methods
            ///////////////////////////////////////////////////////////////////////////

            /** Builds the content Uri of a single affected segment from its id  */
            fun buildAcronymUri(id: Long): Uri {
                return ContentUris.withAppendedId(CONTENT_URI, id)
            }

        }
    }
}

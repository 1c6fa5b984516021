/*
 * Fixed table and column names for the edges table, for code that builds SQL against it; unlike
 * the provider contracts, it defines no content URI or MIME type.
 */
package com.mivalix.trainsity.singapore.model.provider

object EdgeContract {
    /** Path of the edges table. */
    const val PATH_EDGE = "edges"

    class EdgeEntry {
        companion object {

            /** Table name  */
            const val TABLE_NAME = "edges"

            const val COLUMN_ID = "id"
            const val COLUMN_LINE_NAME = "line_name"
            const val COLUMN_START_ID = "start_id"
            const val COLUMN_END_ID = "end_id"
            const val COLUMN_LENGTH = "length"
            const val COLUMN_TRAVEL_TIME = "travel_time"
        }
    }
}

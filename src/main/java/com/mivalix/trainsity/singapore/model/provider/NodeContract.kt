/*
 * Fixed table and column names for the nodes table; its id column is "id" rather than the "_id"
 * used by the contracts that implement BaseColumns.
 */
package com.mivalix.trainsity.singapore.model.provider

object NodeContract {
    /** Path of the nodes table. */
    const val PATH_NODE = "nodes"

    class NodeEntry {
        companion object {

            /** Table name  */
            const val TABLE_NAME = "nodes"

            const val COLUMN_ID = "id"
            const val COLUMN_NAME = "name"
            const val COLUMN_LAT = "lat"
            const val COLUMN_LNG = "lng"
            const val COLUMN_CODE = "code"
        }
    }
}

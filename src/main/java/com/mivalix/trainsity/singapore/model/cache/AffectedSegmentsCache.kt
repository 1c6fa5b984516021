/*
 * Stores affected train-service segments in a SQLite table and reads them back as AffectedSegment
 * objects. Each public member gets the TrainServiceStatusDBHelper instance, runs one Anko
 * query-builder call (delete, insert or select) inside its use block, and returns. Both read paths
 * step through the cursor with moveToNext and pass each row to cursorToSegment, which finds
 * columns by name. Inserts take some column names from AffectedSegment property names and others
 * from the companion constants, so both sets of names must match the table's columns.
 */
package com.mivalix.trainsity.singapore.model.cache

import android.content.Context
import android.database.Cursor
import com.mivalix.trainsity.singapore.common.App
import com.mivalix.trainsity.singapore.model.provider.TrainServiceStatusDBHelper
import com.mivalix.trainsity.singapore.model.webdata.AffectedSegment
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select

/**
 * Cache for the affected segments for train operating status
 */
class AffectedSegmentsCache(private val mContext: Context = App.getInstance()) {

    fun clear() {
        // Called without a where clause, delete removes every row in the table.
        TrainServiceStatusDBHelper.getInstance(mContext).use { delete(TABLE_AFFECTED_SEGMENTS) }
    }

    fun size(): Int {
        return TrainServiceStatusDBHelper.getInstance(mContext).use {
            // The result is the cursor's row count, which is the number of stored rows. It is 0
            // when the table is empty.
            select(TABLE_AFFECTED_SEGMENTS).exec {
                moveToLast()
                count
            }
        }
    }

    /**
     * A caller that leaves out status stores 1. No _id value is passed in this call.
     */
    fun addAffectedSegment(segment: AffectedSegment, status: Int = 1) {
        TrainServiceStatusDBHelper.getInstance(mContext).use {
            // The pairs built from AffectedSegment::line.name, ::direction.name and
            // ::stations.name give the column names "line", "direction" and "stations", which
            // match KEY_LINE, KEY_DIRECTION and KEY_STATIONS. Renaming one of those properties
            // would change the column it writes to.
            insert(
                    TABLE_AFFECTED_SEGMENTS,
                    AffectedSegment::line.name to segment.line,
                    AffectedSegment::direction.name to segment.direction,
                    AffectedSegment::stations.name to segment.stations,
                    KEY_FREE_BUS to segment.freePublicBus,
                    KEY_FREE_MRT to segment.freeMRTShuttle,
                    KEY_TRAVEL_DIRECTION to segment.MRTShuttleDirection,
                    KEY_STATUS to status
            )
        }
    }

    /**
     * Each read queries the database again. The result is an empty list when no rows exist, and
     * rows come back in no set order.
     */
    val affectedSegments: List<AffectedSegment>
        get() {
            val segments = mutableListOf<AffectedSegment>()
            TrainServiceStatusDBHelper.getInstance(mContext).use {
                select(
                        TABLE_AFFECTED_SEGMENTS,
                        KEY_ID,
                        KEY_LINE,
                        KEY_DIRECTION,
                        KEY_STATIONS,
                        KEY_FREE_BUS,
                        KEY_FREE_MRT,
                        KEY_TRAVEL_DIRECTION,
                        KEY_STATUS
                ).exec {
                    while (moveToNext()) {
                        val newSegment = cursorToSegment(this)
                        segments.add(newSegment)
                    }
                }
            }

            return segments
        }

    fun getAffectedSegments(lineCode: String): List<AffectedSegment> {
        val segments = mutableListOf<AffectedSegment>()
        TrainServiceStatusDBHelper.getInstance(mContext).use {
            select(
                    TABLE_AFFECTED_SEGMENTS,
                    KEY_ID,
                    KEY_LINE,
                    KEY_DIRECTION,
                    KEY_STATIONS,
                    KEY_FREE_BUS,
                    KEY_FREE_MRT,
                    KEY_TRAVEL_DIRECTION,
                    KEY_STATUS
            ).whereArgs("($KEY_LINE = {lineCode})", "lineCode" to lineCode).exec {
                while (moveToNext()) {
                    val newSegment = cursorToSegment(this)
                    segments.add(newSegment)
                }
            }
        }
        return segments
    }

    private fun cursorToSegment(cursor: Cursor): AffectedSegment {
        // getColumnIndex looks columns up by name, so each column read here must also be in the
        // select projection.
        val id = cursor.getInt(cursor.getColumnIndex(KEY_ID))
        val line = cursor.getString(cursor.getColumnIndex(KEY_LINE))
        val direction = cursor.getString(cursor.getColumnIndex(KEY_DIRECTION))
        val stations = cursor.getString(cursor.getColumnIndex(KEY_STATIONS))
        val freePublicBus = cursor.getString(cursor.getColumnIndex(KEY_FREE_BUS))
        val freeMRTShuttle = cursor.getString(cursor.getColumnIndex(KEY_FREE_MRT))
        val mrtShuttleDirection = cursor.getString(cursor.getColumnIndex(KEY_TRAVEL_DIRECTION))
        val status = cursor.getInt(cursor.getColumnIndex(KEY_STATUS))
        // The arguments are passed by position, so their order must follow AffectedSegment's
        // constructor parameters. That order differs from the order in which the values are read
        // above.
        return AffectedSegment(line, stations, mrtShuttleDirection, freePublicBus, direction, freeMRTShuttle, id, status)
    }

    companion object {

        private val TAG = "AffectedSegmentsCache"

        private const val TABLE_AFFECTED_SEGMENTS = "affected_segments"

        /**
         * These names must match the column names of the affected_segments table.
         */
        private const val KEY_ID = "_id"
        private const val KEY_LINE = "line"
        private const val KEY_DIRECTION = "direction"
        private const val KEY_STATIONS = "stations"
        private const val KEY_FREE_BUS = "free_public_bus"
        private const val KEY_FREE_MRT = "free_mrt_shuttle"
        private const val KEY_TRAVEL_DIRECTION = "mrt_shuttle_direction"
        private const val KEY_STATUS = "status"
    }

}

/*
 * Reads station nodes and line edges from a bundled SQLite database through StationsDBHelper and
 * maps each row to a Station or Line. The constructor prepares the database first: it creates it,
 * asks the helper whether it needs an upgrade to DB_VERSION, and copies it again if so. Each query
 * then opens the helper with anko's use, runs a select and turns cursor rows into objects via
 * cursorToEdge or cursorToNode. The lookup and list methods catch SQLiteException and return null
 * or the rows read so far, while the two size getters let it propagate.
 */
package com.mivalix.trainsity.singapore.model.cache

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.util.Log
import com.mivalix.trainsity.singapore.common.App
import com.mivalix.trainsity.singapore.map.Line
import com.mivalix.trainsity.singapore.map.Station
import com.mivalix.trainsity.singapore.model.provider.StationsDBHelper
import com.mivalix.trainsity.singapore.utils.LoggerConfig
import org.jetbrains.anko.db.select
import java.io.IOException
import java.util.ArrayList

/**
 * SQLite datasource for pre-loaded map data.
 *
 */
class NodeEdgeCache(ctx: Context = App.instance) {

    /**
     * Kept so every later query can get the shared helper; defaults to App.instance.
     */
    private val mContext: Context

    init {
        mContext = ctx
        try {
            StationsDBHelper.createDatabase(ctx)
            val myDbHelper = StationsDBHelper.getInstance(ctx)
            with(myDbHelper) {
                // The upgrade check runs while the database is open, and the copy below waits
                // until use has returned.
                use {
                    needUpgrade(StationsDBHelper.DB_VERSION)
                }
                // The flag is cleared after copying so a later construction does not copy the
                // database again unless the check sets it anew.
                if (upgradeAvailable) {
                    StationsDBHelper.copyDatabase(ctx)
                    upgradeAvailable = false
                }
            }
        } catch (ioe: IOException) {
            if (LoggerConfig.ON) {
                Log.e(TAG, "Unable to create database")
            }
        }
    }

    /**
     * Returns the first edge running from fromNodeId to toNodeId, or null if there is none or the
     * query fails. Direction matters: asking for (3, 5) does not match a row with start_id 5 and
     * end_id 3.
     */
    fun getLineRecord(fromNodeId: Int, toNodeId: Int): Line? {
        var line: Line? = null
        try {
            StationsDBHelper.getInstance(mContext).use {
                // The selected columns are exactly those that cursorToEdge reads. The ids are
                // bound as named arguments in string form.
                select("edges", "line_name", "id", "end_id", "start_id", "travel_time")
                        .whereArgs("(start_id={fromNodeId}) and (end_id={toNodeId})",
                                "fromNodeId" to fromNodeId.toString(),
                                "toNodeId" to toNodeId.toString())
                        .exec {
                            if (moveToNext()) {
                                line = cursorToEdge(this)
                            }
                        }
            }
        } catch (se: SQLiteException) {
            if (LoggerConfig.ON) {
                Log.e(TAG, se.message.toString())
            }
        }
        return line
    }

    /**
     * Returns the first node whose code matches exactly, or null if none matches or SQLite throws.
     */
    fun getNodeRecord(code: String): Station? {
        var node: Station? = null
        val dbHelper = StationsDBHelper.getInstance(mContext)
        try {
            dbHelper.use {
                select("nodes", "id", "code", "name", "lat", "lng")
                        .whereArgs("(code = {code})",
                                "code" to code)
                        .exec {
                            if (moveToNext()) {
                                node = cursorToNode(this)
                            }
                        }
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }

        return node
    }

    /**
     * Selecting no columns returns every column, which includes the five that cursorToEdge needs.
     */
    fun getLineRecords(): List<Line> {
        val lines = ArrayList<Line>()
        val dbHelper = StationsDBHelper.getInstance(mContext)
        try {
            dbHelper.use {
                select("edges")
                        .exec {
                            // If an exception interrupts the loop, the edges already added are
                            // still returned.
                            while (moveToNext()) {
                                val l = cursorToEdge(this)
                                lines.add(l)
                            }
                        }
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return lines
    }

    fun getNodeRecords(): List<Station> {
        val nodes = ArrayList<Station>()
        val dbHelper = StationsDBHelper.getInstance(mContext)
        try {
            dbHelper.use {
                select("nodes", "id", "code", "name", "lat", "lng")
                        .exec {
                            while (moveToNext()) {
                                val station = cursorToNode(this)
                                nodes.add(station)
                            }
                        }
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
        return nodes
    }

    /**
     * Counts the rows in edges. Unlike the record methods, this getter does not catch
     * SQLiteException.
     */
    val edgeSize: Int
        get() {
            val dbHelper = StationsDBHelper.getInstance(mContext)
            var size = 0
            with(dbHelper) {
                use {
                    select("edges")
                            .exec {
                                moveToLast()
                                size = count
                            }
                }
            }
            return size
        }

    val nodeSize: Int
        get() {
            val dbHelper = StationsDBHelper.getInstance(mContext)
            var size = 0
            with(dbHelper) {
                use {
                    select("nodes")
                            .exec {
                                moveToLast()
                                size = count
                            }
                }
            }
            return size
        }

    /**
     * Columns are found by name, so their order in the select does not matter. The cursor must be
     * on a row containing all five columns.
     */
    internal fun cursorToEdge(cursor: Cursor): Line {
        val id = cursor.getInt(cursor.getColumnIndex("id"))
        val lineName = cursor.getString(cursor.getColumnIndex("line_name"))
        val travelTime = cursor.getDouble(cursor.getColumnIndex("travel_time"))
        val startId = cursor.getInt(cursor.getColumnIndex("start_id"))
        val endId = cursor.getInt(cursor.getColumnIndex("end_id"))
        return Line(id, lineName, travelTime, startId, endId)
    }

    /**
     * Reads id, code, name, lat and lng by name from the current row, so the select must include
     * these columns.
     */
    internal fun cursorToNode(cursor: Cursor): Station {
        val id = cursor.getInt(cursor.getColumnIndex("id"))
        val code = cursor.getString(cursor.getColumnIndex("code"))
        val name = cursor.getString(cursor.getColumnIndex("name"))
        val lat = cursor.getDouble(cursor.getColumnIndex("lat"))
        val lng = cursor.getDouble(cursor.getColumnIndex("lng"))
        return Station(id, code, name, lat, lng)
    }

    companion object {
        private val TAG = "NodeEdgeCache"
    }
}

/*
 * Creates a local SQLite database that holds the affected segments and status message tables,
 * taking table and column names from the two contract objects. Callers share one helper through
 * getInstance, which keeps it in a weak reference, so a fresh helper is built once the old one is
 * collected. onCreate builds both tables, and any version change drops and rebuilds them, which
 * discards every stored row.
 */
package com.mivalix.trainsity.singapore.model.provider

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.mivalix.trainsity.singapore.model.provider.AffectedSegmentsContract.AffectedSegmentsEntry
import com.mivalix.trainsity.singapore.model.provider.StatusMessageContract.StatusMessageEntry
import java.io.File
import java.lang.ref.WeakReference
import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

/**
 * The name argument is an absolute path, so the file is at the app's data directory plus
 * /databases/train_service_status.sqlite.
 */
class TrainServiceStatusDBHelper(ctx: Context): ManagedSQLiteOpenHelper(
    ctx,
    ctx.applicationInfo.dataDir + "/databases" + File.separator + DB_NAME,
    null,
    DB_VERSION
) {

    companion object {
        private val TAG = "TrainServiceStatusDBHelper"
        /**
         * Raising this number makes the next open call onUpgrade, which empties both tables.
         */
        private val DB_VERSION = 1

        private val DB_NAME = "train_service_status.sqlite"

        private var mInstanceRef: WeakReference<TrainServiceStatusDBHelper>? = null

        /**
         * Synchronized so that two threads cannot both find no helper and each build one.
         */
        @Synchronized
        fun getInstance(context: Context): TrainServiceStatusDBHelper {
            // This is null both before the first call and after the helper has been garbage
            // collected.
            var instance = mInstanceRef?.get()
            if (instance == null) {
                instance = TrainServiceStatusDBHelper(context)
                mInstanceRef = WeakReference(instance)
            }

            return instance
        }
    }

    val Context.database: TrainServiceStatusDBHelper
        get() = getInstance(applicationContext)

    ///////////////////////////////////////////////////////////////////////////
    // ManagedSQLiteOpenHelper
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreate(db: SQLiteDatabase?) {
        // Passing true adds IF NOT EXISTS, so an existing table is left as it is; AUTOINCREMENT
        // keeps SQLite from reusing the ids of deleted rows.
        db?.createTable(AffectedSegmentsEntry.TABLE_NAME,
            true,
            AffectedSegmentsEntry.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            AffectedSegmentsEntry.COLUMN_LINE to TEXT,
            AffectedSegmentsEntry.COLUMN_DIRECTION to TEXT,
            AffectedSegmentsEntry.COLUMN_STATIONS to TEXT,
            AffectedSegmentsEntry.COLUMN_FREE_PUBLIC_BUS to TEXT,
            AffectedSegmentsEntry.COLUMN_FREE_MRT_SHUTTLE to TEXT,
            AffectedSegmentsEntry.COLUMN_MRT_SHUTTLE_DIRECTION to TEXT,
            AffectedSegmentsEntry.COLUMN_STATUS to INTEGER)
        db?.createTable(StatusMessageEntry.TABLE_NAME,
            true,
            StatusMessageEntry.COLUMN_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
            StatusMessageEntry.COLUMN_HRS to TEXT,
            StatusMessageEntry.COLUMN_LINE to TEXT,
            StatusMessageEntry.COLUMN_CONTENT to TEXT,
            StatusMessageEntry.COLUMN_CREATED_DATE to TEXT,
            StatusMessageEntry.COLUMN_STATUS to INTEGER)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.dropTable(AffectedSegmentsEntry.TABLE_NAME, true)
        db?.dropTable(StatusMessageEntry.TABLE_NAME, true)
        // This runs after both drops; otherwise IF NOT EXISTS would keep the old tables and their
        // rows.
        onCreate(db)
    }

}

package com.mivalix.trainsity.singapore.model.provider

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.mivalix.trainsity.singapore.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

/**
 * Opens stations.sqlite by absolute path under the app data dir's databases folder, the folder
 * copyDatabase creates and writes to.
 */
class StationsDBHelper(ctx: Context) : ManagedSQLiteOpenHelper(
        ctx,
        ctx.applicationInfo.dataDir + "/databases" + File.separator + DB_NAME,
        null,
        DB_VERSION
) {

    companion object {

        private val TAG = "StationsDBHelper"
        // static fields
        val DB_VERSION = 17
        private val DB_NAME = "stations.sqlite"

        /**
         * Held weakly, so the helper can be collected when no caller holds it. getInstance then
         * builds a new one.
         */
        private var mInstanceRef : WeakReference<StationsDBHelper>? = null

        /**
         * @param context
         *
         *
         * Returns the shared helper, creating it if none is held.
         */
        @Synchronized
        fun getInstance(context: Context): StationsDBHelper {
            // Synchronized so two threads cannot both see an empty reference and each build a
            // helper.
            var instance = mInstanceRef?.get()
            if (instance == null) {
                instance = StationsDBHelper(context)
                mInstanceRef = WeakReference(instance)
            }

            return instance
        }

        /**
         * @param context
         * *
         * @throws IOException
         *
         *
         * Copies the bundled database into the application's internal
         * storage area if no database can be opened there.
         */
        @Throws(IOException::class)
        fun createDatabase(context: Context) {
            val dbExist = checkDatabase(context)

            // A file that opens is never overwritten, so the bundled copy replaces only a missing
            // or unopenable database.
            if (!dbExist) {
                copyDatabase(context)
            }
        }

        /**
         * Checks whether the database in the system folder can be opened.
         */
        fun checkDatabase(context: Context): Boolean {
            val dbFile: File?
            var checkDB = false
            try {
                dbFile = context.getDatabasePath(StationsDBHelper.DB_NAME)
                // Without OPEN_CREATE, a missing file throws SQLiteException instead of creating
                // an empty database. That is what makes this check meaningful.
                val myDatabase = SQLiteDatabase.openDatabase(
                        dbFile.path, null,
                        SQLiteDatabase.OPEN_READWRITE)

                checkDB = myDatabase != null
                myDatabase?.close()
            } catch (e: SQLiteException) {
                // database does't exist yet.
            }
            return checkDB
        }

        /**
         * Copies the database from the raw resources into the system folder,
         * from where it can be accessed and handled.
         */
        @Throws(IOException::class)
        fun copyDatabase(context: Context) {
            val dbFileDestination = context.getDatabasePath(StationsDBHelper.DB_NAME)

            //Check if database folder exist
            if (!dbFileDestination.exists()) {
                // FileOutputStream fails if the databases folder does not exist.
                File(context.applicationInfo.dataDir + "/databases").mkdirs()
            }

            // The raw resource is copied byte for byte, and FileOutputStream truncates any
            // existing file at the destination.
            val dbStreamSource = context.resources.openRawResource(R.raw.stations)

            // use closes both streams even when the copy throws.
            dbStreamSource.use { input ->
                FileOutputStream(dbFileDestination).use { output -> input.copyTo(output) }
            }
        }
    }

    /**
     * Set by onUpgrade. The stored schema itself is never changed by this helper.
     */
    var upgradeAvailable: Boolean = false

    val Context.database: StationsDBHelper
        get() = getInstance(applicationContext)

    ///////////////////////////////////////////////////////////////////////////
    // ManagedSQLiteOpenHelper
    ///////////////////////////////////////////////////////////////////////////

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Only records the flag. The tables stay as they are.
        upgradeAvailable = newVersion > oldVersion
    }

    /**
     * No tables are created here. The schema comes from the copied stations file.
     */
    override fun onCreate(db: SQLiteDatabase?) { }

}

/*
 * Stand-in for anko-sqlite (org.jetbrains.anko.db), which no registry serves: a small working
 * replacement over android.database.sqlite with only the members this app calls. Written for this
 * project from its callers; `{name}` placeholders in where clauses become bound parameters.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * An open helper whose [use] opens the database and closes it again once no caller is inside.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var mOpenCount = 0

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        mOpenCount++
        return writableDatabase
    }

    @Synchronized
    private fun closeDatabase() {
        if (--mOpenCount == 0) close()
    }
}

class SqlType(val definition: String) {
    operator fun plus(modifier: SqlType) = SqlType("$definition ${modifier.definition}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    val cols = columns.joinToString(", ") { "`${it.first}` ${it.second.definition}" }
    execSQL("CREATE TABLE $ifNot`$tableName`($cols)")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`$tableName`")
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long {
    val content = ContentValues()
    // Only Int keeps its type here: Long, Double, Boolean and ByteArray values become strings,
    // while Anko stores each with its own type.
    values.forEach { (column, value) ->
        when (value) {
            null -> content.putNull(column)
            is Int -> content.put(column, value)
            else -> content.put(column, value.toString())
        }
    }
    return insert(tableName, null, content)
}

fun SQLiteDatabase.delete(tableName: String): Int = delete(tableName, null, null)

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

class SelectQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var mSelection: String? = null
    private var mArgs: Array<String>? = null

    /**
     * Each `{name}` in [select] becomes a `?` bound to the value given for that name.
     */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val values = args.toMap()
        val bound = ArrayList<String>()
        mSelection = PLACEHOLDER.replace(select) { match ->
            val name = match.groupValues[1]
            bound.add(values[name]?.toString() ?: throw IllegalArgumentException("No value for {$name}"))
            "?"
        }
        mArgs = bound.toTypedArray()
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T {
        val projection = if (columns.isEmpty()) null else arrayOf(*columns)
        return db.query(tableName, projection, mSelection, mArgs, null, null, null).use { it.f() }
    }

    private companion object {
        val PLACEHOLDER = Regex("\\{([^}]+)\\}")
    }
}

/*
 * A ViewModel holding a key-to-value map and a first-call flag; it outlives the activity across a
 * rotation, so values put before it are read back after.
 */
package com.mivalix.trainsity.singapore.common

import androidx.lifecycle.ViewModel

/**
 * Keeps a screen's values across a configuration change such as a rotation.
 */
class StateRetainer : ViewModel() {
    private val mValues = HashMap<String, Any?>()
    private var mFirstTimeIn = true

    /**
     * True only for the first call on this retainer, i.e. in the screen's first onCreate.
     */
    fun firstTimeIn(): Boolean {
        val first = mFirstTimeIn
        mFirstTimeIn = false
        return first
    }

    fun put(key: String, value: Any?) {
        mValues[key] = value
    }

    /**
     * Gives null both for a missing key and for a key stored with null.
     */
    fun get(key: String): Any? = mValues[key]
}

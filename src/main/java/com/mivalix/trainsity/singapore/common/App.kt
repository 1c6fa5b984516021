/*
 * Stores the Application in a static field when it starts, for code that has no Context.
 */
package com.mivalix.trainsity.singapore.common

import android.app.Application

/**
 * The Application: gives the app context to code that has none at hand.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        sInstance = this
    }

    companion object {
        private lateinit var sInstance: App

        val instance: App
            get() = sInstance

        /**
         * Renamed on the JVM because the getter of the instance property already takes the name
         * getInstance.
         */
        @JvmName("getApp")
        fun getInstance(): App = sInstance
    }
}

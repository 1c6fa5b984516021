/*
 * Shared helpers for the Robolectric tests: one clears the app's cached singletons, the other lets
 * background work finish while the main looper runs.
 */
package com.mivalix.trainsity.singapore

import android.os.Looper
import com.mivalix.trainsity.singapore.model.DataSvcMediator
import com.mivalix.trainsity.singapore.model.StationsMediator
import com.mivalix.trainsity.singapore.model.provider.StationsDBHelper
import com.mivalix.trainsity.singapore.model.provider.TrainServiceStatusDBHelper
import com.mivalix.trainsity.singapore.view.ServiceStatusFragment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new application and data folder, while the app's weakly held
 * singletons may still hold those of an earlier test: forget them before each test.
 */
fun forgetSingletons() {
    // Each pair names a class and one of its static fields, set to null by reflection with a null
    // receiver; a renamed field makes getDeclaredField throw NoSuchFieldException.
    listOf(
        StationsDBHelper::class.java to "mInstanceRef",
        TrainServiceStatusDBHelper::class.java to "mInstanceRef",
        StationsMediator::class.java to "instanceRef",
        DataSvcMediator::class.java to "instanceRef",
        ServiceStatusFragment::class.java to "mInstanceRef"
    ).forEach { (owner, field) -> owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
}

/** Runs the main looper until [done], giving background work time to post its results. */
fun idleUntil(done: () -> Boolean) {
    // At most 200 rounds of idling and 25 ms sleeps, about five seconds, before the test fails.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

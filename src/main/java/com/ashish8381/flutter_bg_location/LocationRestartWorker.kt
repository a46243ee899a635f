/*
 * Periodic WorkManager job that starts LocationService as a foreground service again whenever the
 * stored running flag is set.
 */
package com.ashish8381.flutter_bg_location

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import background.location.LocationPrefs

/** Periodic job: starts LocationService again, without extras, while it is marked running. */
class LocationRestartWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // This is the flag LocationService sets true on every start; a missing key counts as
        // stopped.
        if (LocationPrefs(applicationContext).prefs.getBoolean("service_running", false)) {
            ContextCompat.startForegroundService(applicationContext, Intent(applicationContext, LocationService::class.java))
        }
        // Reports success even when nothing was started, so the periodic job stays scheduled.
        return Result.success()
    }
}

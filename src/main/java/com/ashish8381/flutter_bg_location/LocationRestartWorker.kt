package com.ashish8381.flutter_bg_location

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.f0_2

/** Periodic job: starts LocationService again, without extras, while it is marked running. */
class LocationRestartWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (f0_2(applicationContext, 0x5).c.getBoolean("service_running", false)) {
            ContextCompat.startForegroundService(applicationContext, Intent(applicationContext, LocationService::class.java))
        }
        return Result.success()
    }
}

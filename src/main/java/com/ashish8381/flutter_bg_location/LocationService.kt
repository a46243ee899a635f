/*
 * Foreground service that asks for location fixes from either Google Play services' fused provider
 * or the platform LocationManager, and treats every fix the same way. onStartCommand lays intent
 * extras over the stored preferences, marks the service running, shows the notification, drops any
 * earlier subscription and registers a new one on the main looper. Fixes from either source end in
 * onLocationChanged, which appends each fix to the JSON list in preferences and sends it to the
 * plug-in's event sink when one is set. When a callback URL is stored, onLocationChanged also
 * posts the fix on a new thread. onDestroy removes both kinds of subscription before leaving the
 * foreground.
 */
package com.ashish8381.flutter_bg_location

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.edit
import background.location.BackgroundLocationPlugin
import background.location.LocationPostTask
import background.location.LocationPrefs
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.concurrent.thread

/** Foreground service: takes location fixes, stores them, streams them to Dart and posts them. */
class LocationService : Service(), LocationListener {
    /**
     * Lazy because a service has no usable context until Android attaches one, after construction.
     */
    val locationPrefs by lazy { LocationPrefs(this) }
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private var fused: FusedLocationProviderClient? = null
    /**
     * One callback instance is used both to request and to remove fused updates, so removal finds
     * the same object.
     */
    private val callback = object : LocationCallback() {
        // A batched result is replayed one fix at a time through the LocationManager path, so both
        // sources store and send alike.
        override fun onLocationResult(result: LocationResult) = result.locations.forEach(::onLocationChanged)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Settings left out of the intent (restarts) are the stored ones. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = locationPrefs.prefs
        val extras = intent ?: Intent()
        // An extra wins over its stored value; a restart with a null or bare intent takes every
        // setting from preferences. The distance in metres is narrowed to float.
        val distance = extras.getDoubleExtra("distance_filter", prefs.getFloat("distance_filter", 0f).toDouble()).toFloat()
        val forceLocationManager = extras.getBooleanExtra("force_location_manager", prefs.getBoolean("force_location_manager", false))
        val powerMode = extras.getIntExtra("power_mode", prefs.getInt("power_mode", 0))
        val networkFallback = extras.getBooleanExtra("use_network_fallback", prefs.getBoolean("use_network_fallback", true))
        // The interval is read only from preferences and never from the intent.
        val interval = prefs.getLong("update_interval", 5000L)

        // Marked first, so the restart worker treats the service as wanted from now on.
        locationPrefs.setServiceRunning(true)
        startForeground(1, buildNotification())
        // Clears any subscription from an earlier start, so repeated starts do not stack
        // listeners.
        removeUpdates()
        if (!forceLocationManager && playServicesAvailable()) {
            // Power mode 1 selects balanced and 2 selects low power; 0 or any other value selects
            // high accuracy.
            val priority = when (powerMode) {
                1 -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
                2 -> Priority.PRIORITY_LOW_POWER
                else -> Priority.PRIORITY_HIGH_ACCURACY
            }
            // For example, interval 5000 and distance 10 ask for fixes about every 5 s, held back
            // until the device has moved 10 m.
            val request = LocationRequest.Builder(priority, interval).setMinUpdateDistanceMeters(distance).build()
            fused = LocationServices.getFusedLocationProviderClient(this)
                .apply { requestLocationUpdates(request, callback, Looper.getMainLooper()) }
        } else {
            // Mode 0 with fallback on and GPS disabled moves to network; with fallback off, GPS is
            // kept even while disabled. Any nonzero mode always uses network.
            var provider = if (powerMode == 0) GPS_PROVIDER else NETWORK_PROVIDER
            if (provider == GPS_PROVIDER && networkFallback && !locationManager.isProviderEnabled(provider)) provider = NETWORK_PROVIDER
            locationManager.requestLocationUpdates(provider, interval, distance, this, Looper.getMainLooper())
        }
        // Sticky, so Android may recreate the service with a null intent; the stored-value
        // defaults above cover that case.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val fix = hashMapOf<String, Any?>(
            "latitude" to location.latitude, "longitude" to location.longitude, "accuracy" to location.accuracy,
            "altitude" to location.altitude, "speed" to location.speed, "bearing" to location.bearing, "time" to location.time
        )
        val prefs = locationPrefs.prefs
        // Reads the whole stored list, appends this fix and writes the list back. Numbers read
        // back by Gson become doubles.
        prefs.edit { putString("stored_locations", locationPrefs.gson.toJson(locationPrefs.storedLocations() + fix)) }
        // With no Dart listener the sink is null and the fix is only stored and posted.
        BackgroundLocationPlugin.eventSink?.success(fix)
        // Each fix gets its own thread, because fixes arrive on the main looper, where network
        // work may not run.
        prefs.getString("callback_url", null)?.let { url -> thread { LocationPostTask(url, this, fix).run() } }
    }

    override fun onDestroy() {
        removeUpdates()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun removeUpdates() {
        // Both removals run whichever source was in use, so a switch between sources leaves
        // neither active.
        locationManager.removeUpdates(this)
        fused?.removeLocationUpdates(callback)
        fused = null
    }

    /** The check throws without Google Play services (as under Robolectric). */
    private fun playServicesAvailable() = try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    } catch (e: Exception) {
        false
    }

    private fun buildNotification(): android.app.Notification {
        // The channel must exist before the notification is posted; low importance keeps it
        // silent.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("flutter_bg_location", NotificationManagerCompat.IMPORTANCE_LOW).setName("Location tracking").build()
        )
        // Splits "@drawable/pin" into type "drawable" and name "pin". The appended element keeps
        // destructuring valid when there is no slash.
        val (type, name) = BackgroundLocationPlugin.notificationIcon.removePrefix("@").split("/", limit = 2) + ""
        // getIdentifier gives 0 for an unknown resource, which selects the platform location icon
        // below.
        val icon = resources.getIdentifier(name, type, packageName)
        return NotificationCompat.Builder(this, "flutter_bg_location")
            .setContentTitle(BackgroundLocationPlugin.notificationTitle)
            .setContentText(BackgroundLocationPlugin.notificationMessage)
            .setSmallIcon(if (icon != 0) icon else android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }
}

/*
 * Bridges a Flutter app to a native background location service over the
 * "background_location_tracker" method channel. Configuration calls write values into companion
 * fields and into the shared preferences held by LocationPrefs. startLocationService then reads
 * those stored values into an intent for LocationService. The event channel only parks its sink in
 * the companion, so other code in the process can push events while a Dart listener is attached.
 * setAdvancedConfig must run before startLocationService to take effect, because start reads power
 * mode and fallback flags from preferences; stop clears the running flag and the periodic restart
 * job.
 */
package background.location

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.ashish8381.flutter_bg_location.LocationRestartWorker
import com.ashish8381.flutter_bg_location.LocationService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.TimeUnit

/** Flutter plugin for background location tracking */
class BackgroundLocationPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set from the application context in onAttachedToEngine, so the service intents and
     * WorkManager calls do not hold an activity.
     */
    private lateinit var context: Context
    private lateinit var locationPrefs: LocationPrefs

    /**
     * Static, so these values are shared by every plugin instance in the process and readable by
     * other classes without a reference to the plugin.
     */
    companion object {
        /**
         * Non-null only between onListen and onCancel or detach; senders must null-check it.
         */
        var eventSink: EventSink? = null
        var notificationTitle: String = "Location Tracking"
        var notificationMessage: String = "Tracking your location"
        var notificationIcon: String = "@mipmap/ic_launcher"
        var powerMode: Int = 0
        var useNetworkFallback: Boolean = true // Default to true
        var enableWorkManagerFallback: Boolean = false // Default to false
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        locationPrefs = LocationPrefs(context)

        // The channel names must match the Dart side exactly, or calls fall through unanswered.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "background_location_tracker")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "background_location_tracker/events"
        )
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // A newer listener replaces the previous sink, so only the latest subscriber receives
            // events.
            override fun onListen(arguments: Any?, events: EventSink) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering both handlers lets a later attach register fresh ones without leaking this
        // instance through the messenger.
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "setNotification" -> {
                // Each missing argument falls back to its default, so a partial call resets the
                // omitted fields rather than keeping their earlier values.
                notificationTitle = call.argument<String>("title") ?: "Location Tracking"
                notificationMessage = call.argument<String>("message") ?: "Tracking your location"
                notificationIcon = call.argument<String>("icon") ?: "@mipmap/ic_launcher"
                result.success(null)
            }

            "setConfiguration" -> {
                // Dart ints arrive as Int here; for example 10000 is stored as 10000L, and a
                // missing value stores 5000L.
                val interval = call.argument<Int>("interval")?.toLong() ?: 5000L
                locationPrefs.prefs.edit { putLong("update_interval", interval) }
                result.success(null)
            }

            "setCallbackUrl" -> {
                val url = call.argument<String>("url")
                val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()

                // A null url passed to putString removes the key, per the SharedPreferences
                // contract.
                locationPrefs.prefs.edit { putString("callback_url", url) }

                // Headers are stored as JSON text because preferences cannot hold a map;
                // LocationPostTask parses this string back.
                val headersJson = locationPrefs.gson.toJson(headers)
                locationPrefs.prefs.edit { putString("callback_headers", headersJson) }

                result.success(null)
            }

            "setAdvancedConfig" -> {
                // The companion fields update immediately, while the persisted copies below are
                // what startLocationService reads.
                powerMode = call.argument<Int>("power_mode") ?: 0
                useNetworkFallback = call.argument<Boolean>("use_network_fallback") ?: true
                enableWorkManagerFallback = call.argument<Boolean>("enable_workmanager_fallback") ?: false

                locationPrefs.prefs.edit {
                    putInt("power_mode", powerMode)
                }

                locationPrefs.prefs.edit {
                    putBoolean("use_network_fallback", useNetworkFallback)
                }

                locationPrefs.prefs.edit {
                    putBoolean("enable_work_manager", enableWorkManagerFallback)
                }

                result.success(null)
            }

            "getStoredLocations" -> {
                result.success(locationPrefs.storedLocations())
            }

            "clearStoredLocations" -> {
                locationPrefs.prefs.edit { remove("stored_locations") }
                result.success(null)
            }

            "isServiceRunning" -> {
                // Reports the stored flag, not a live check of the service, so it can be stale if
                // the process died without clearing it.
                result.success(locationPrefs.prefs.getBoolean("service_running", false))
            }

            "startLocationService" -> {
                val intent = Intent(context, LocationService::class.java)
                // The distance arrives as a Double, is persisted as a Float, and is passed in the
                // intent as a Double.
                val distanceFilter = call.argument<Double>("distance_filter") ?: 0.0
                val forceLocationManager = call.argument<Boolean>("force_location_manager") ?: false
                locationPrefs.prefs.edit { putFloat("distance_filter", distanceFilter.toFloat()) }
                locationPrefs.prefs.edit { putBoolean("force_location_manager", forceLocationManager) }
                intent.putExtra("distance_filter", distanceFilter)
                intent.putExtra("force_location_manager", forceLocationManager)
                // Read from preferences rather than the companion, so values saved by an earlier
                // setAdvancedConfig apply even in a new process.
                intent.putExtra("power_mode", locationPrefs.prefs.getInt("power_mode", 0))
                intent.putExtra(
                    "use_network_fallback",
                    locationPrefs.prefs.getBoolean("use_network_fallback", true)
                )
                // Starting a foreground service obliges the service to call startForeground
                // promptly on Android 8 and later.
                ContextCompat.startForegroundService(context, intent)

                if (locationPrefs.prefs.getBoolean("enable_work_manager", false)) {
                    // Fifteen minutes is the minimum interval WorkManager accepts for periodic
                    // work.
                    val restartRequest = PeriodicWorkRequest.Builder(
                        LocationRestartWorker::class.java, 15, TimeUnit.MINUTES
                    ).build()

                    // The unique name with UPDATE means repeated starts update one job instead of
                    // enqueuing duplicates.
                    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                        "flutter_bg_location_restart",
                        ExistingPeriodicWorkPolicy.UPDATE,
                        restartRequest
                    )
                }

                // Returns true once the start request is issued, not after the service confirms it
                // is running.
                result.success(true)
            }

            "stopLocationService" -> {
                val intent = Intent(context, LocationService::class.java)
                context.stopService(intent)
                locationPrefs.setServiceRunning(false)

                // Cancelling a unique work name that was never enqueued is a no-op, so this runs
                // whether or not the fallback was enabled.
                WorkManager.getInstance(context).cancelUniqueWork("flutter_bg_location_restart")

                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}

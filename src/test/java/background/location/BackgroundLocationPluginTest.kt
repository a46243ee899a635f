/*
 * Robolectric tests that drive the plug-in through its method channel as a Flutter app would,
 * checking the service, stored fixes, event stream, HTTP posts and restart job. Host attaches the
 * plug-in to a map-backed messenger and listens on the event channel. After each call, Host turns
 * Robolectric's recorded service starts and stops into onStartCommand and onDestroy on one
 * LocationService. Fixes enter through the shadow LocationManager, and a local HTTP server queues
 * every posted body together with its header. Example replays a typical session and prints each
 * answer.
 */
package background.location

import android.app.Notification.EXTRA_TEXT
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkInfo.State.CANCELLED
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.ashish8381.flutter_bg_location.LocationRestartWorker
import com.ashish8381.flutter_bg_location.LocationService
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundLocationPluginTest {
    /**
     * JUnit builds a new test instance per method, so each test gets fresh preferences, messenger
     * and server.
     */
    private val host = Host()

    @Test
    fun serviceTracksStoresStreamsAndPostsEachFix() {
        // An unknown method reaches notImplemented, which Host reports as that string.
        assertEquals(listOf(false, "notImplemented"), listOf(host.call("isServiceRunning"), host.call("unknown")))
        host.call("setNotification", mapOf("message" to "M"))
        host.call("setCallbackUrl", mapOf("url" to host.url, "headers" to mapOf("X-Token" to "t1")))
        // Forcing LocationManager routes fixes through the shadow manager that feed drives.
        assertEquals(true, host.call("startLocationService", mapOf("force_location_manager" to true)))
        assertEquals("M", shadowOf(host.service).lastForegroundNotification.extras.getString(EXTRA_TEXT))
        host.feed(1.0, 2.0)
        host.feed(3.0, 4.0)

        assertEquals(listOf(1.0, 3.0), host.events.map { (it as Map<*, *>)["latitude"] })
        assertEquals(listOf(2.0, 4.0), (host.call("getStoredLocations") as List<*>).map { (it as Map<*, *>)["longitude"] })
        // Each queued post reads "<token> <json>"; cutting before the JSON leaves the header,
        // showing it is sent with both fixes. Polling waits because posts arrive from background
        // threads.
        assertEquals(listOf("t1", "t1"), List(2) { host.posts.poll(5, SECONDS)?.substringBefore(" {\"") })
        host.call("clearStoredLocations")
        // Clearing the stored fixes leaves the service running.
        assertEquals(listOf(emptyList<Any>(), true), listOf(host.call("getStoredLocations"), host.call("isServiceRunning")))
        host.call("stopLocationService")
        // A call with no URL answers null, and the stored URL is gone, as the next line checks.
        assertEquals(null, host.call("setCallbackUrl", mapOf()))
        assertEquals(listOf(false, false), listOf(host.call("isServiceRunning"), LocationPrefs(host.app).prefs.contains("callback_url")))
    }

    @Test
    fun serviceProviderAndStoredSettings() {
        val locationManager = host.locationManager
        // single() needs exactly one provider with requests, which also proves each restart
        // removed the previous listener.
        fun provider(powerMode: Int, fallback: Boolean): String {
            host.call("setAdvancedConfig", mapOf("power_mode" to powerMode, "use_network_fallback" to fallback))
            host.call("startLocationService", mapOf("force_location_manager" to true, "distance_filter" to 25.0))
            return listOf(GPS_PROVIDER, NETWORK_PROVIDER).single { locationManager.getLocationRequests(it).isNotEmpty() }
        }
        assertEquals(listOf(GPS_PROVIDER, NETWORK_PROVIDER), listOf(provider(0, true), provider(1, true)))
        locationManager.setProviderEnabled(GPS_PROVIDER, false)
        // With GPS disabled, mode 0 with fallback gives network, while mode 0 without fallback
        // stays on GPS.
        assertEquals(listOf(NETWORK_PROVIDER, GPS_PROVIDER), listOf(provider(0, true), provider(0, false)))

        host.call("setConfiguration", mapOf("interval" to 1000))
        // A null-intent restart uses stored values only: mode 0 and no fallback from the last
        // start give GPS, interval 1000 comes from the configuration, and distance 25 comes from
        // the earlier extras.
        host.service!!.onStartCommand(null, 0, 2)
        val request = locationManager.getLocationRequests(GPS_PROVIDER).single()
        assertEquals(listOf(1000L, 25f), listOf(request.intervalMillis, request.minUpdateDistanceMeters))
    }

    @Test
    fun restartJobStartsTheServiceWhileMarkedRunning() {
        val jobs = { WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("flutter_bg_location_restart").get() }
        host.call("startLocationService")
        // Without the fallback option the service starts but no restart job is queued.
        assertEquals(0, jobs().size)
        host.call("setAdvancedConfig", mapOf("enable_workmanager_fallback" to true))
        host.call("startLocationService")
        // Meeting the period delay runs the worker at once under the synchronous executor; its
        // bare intent has no extras.
        WorkManagerTestInitHelper.getTestDriver(host.app)!!.setPeriodDelayMet(jobs().single().id)
        assertEquals(null, shadowOf(host.app).nextStartedService.extras)

        host.call("stopLocationService")
        assertEquals(CANCELLED, jobs().single().state)
        // Run directly after stop, the worker sees the flag cleared and starts nothing.
        TestListenableWorkerBuilder.from(host.app, LocationRestartWorker::class.java).build().doWork()
        assertEquals(null, shadowOf(host.app).nextStartedService)
    }
}

/** The example (`mvn -q test -Dtest=Example`): plays a Flutter app's part and prints each answer, event and post. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host()
        // Prints each method with its answer, for example "isServiceRunning -> true".
        fun call(method: String, arguments: Map<String, Any?>? = null) = println("$method -> ${host.call(method, arguments)}")
        call("setNotification", mapOf("title" to "Trip", "message" to "Recording"))
        call("setConfiguration", mapOf("interval" to 5000))
        call("setCallbackUrl", mapOf("url" to host.url, "headers" to mapOf("X-Token" to "demo")))
        call("setAdvancedConfig", mapOf("enable_workmanager_fallback" to true))
        // Without forcing LocationManager, the Play services check fails under Robolectric, so
        // fixes still come through the shadow manager.
        call("startLocationService", mapOf("distance_filter" to 10.0))
        host.feed(52.52, 13.40)
        host.feed(52.53, 13.41)
        host.events.forEach { println("event: $it") }
        // Waits up to 5 s for each of the two posts sent from the service's threads.
        repeat(2) { println("server got: ${host.posts.poll(5, SECONDS)}") }
        listOf("getStoredLocations", "isServiceRunning", "stopLocationService", "isServiceRunning").forEach { call(it) }
    }
}

/** Plays the Flutter host's part, and Android's for the services. */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    private val messenger = BinaryMessenger()
    val events = mutableListOf<Any?>()
    var service: LocationService? = null

    val posts = LinkedBlockingQueue<String>()
    /**
     * Lazy, so only tests that ask for the URL start a server; port 0 lets the system pick a free
     * port.
     */
    val url by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
            createContext("/") {
                // Queues "<X-Token header> <body>", the form the tests split and print.
                posts.put("${it.requestHeaders.getFirst("X-Token")} ${it.requestBody.readBytes().decodeToString()}")
                // A length of -1 sends the 200 status with no response body.
                it.sendResponseHeaders(200, -1)
                it.close()
            }
            start()
            "http://127.0.0.1:${address.port}/"
        }
    }

    init {
        // The synchronous executor runs enqueued work inline, so job states can be checked
        // immediately.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        BackgroundLocationPlugin().onAttachedToEngine(FlutterPluginBinding(app, messenger))
        (messenger.handlers["background_location_tracker/events"] as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
        })
    }

    /** Delivers a method call and returns its answer; starts or stops the services it asked for. */
    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        var answer: Any? = null
        (messenger.handlers["background_location_tracker"] as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun notImplemented() { answer = "notImplemented" }
            })
        // Drains every start the call queued; one LocationService instance is created and reused,
        // as Android keeps a single running instance.
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            service = service ?: Robolectric.setupService(LocationService::class.java)
            service!!.onStartCommand(it, 0, 1)
        }
        // A recorded stop destroys the instance and forgets it, so the next start builds a new
        // one.
        if (shadowOf(app).nextStoppedService != null) { service?.onDestroy(); service = null }
        return answer
    }

    fun feed(latitude: Double, longitude: Double) {
        // Advances the main looper 10 s, beyond the intervals these tests use, before each fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        locationManager.simulateLocation(Location(GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            // Stamped with the current elapsed time, so the fix counts as fresh.
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the listener callbacks queued on the main looper, so the fix is stored, streamed
        // and posted before feed returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/*
 * Posts one map of location fields as a JSON body to a URL, adding any headers saved by
 * setCallbackUrl. run performs blocking network I/O on the caller's thread and catches every
 * exception by printing it, so callers never see failures.
 */
package background.location

import com.ashish8381.flutter_bg_location.LocationService
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL

/** Network task for sending location data to server */
class LocationPostTask(
    private val url: String,
    private val service: LocationService,
    private val locations: HashMap<String, Any?>
) {
    fun run() {
        try {
            val urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.doOutput = true

            val prefs = service.locationPrefs
            // Null when setCallbackUrl was never called, in which case only Content-Type is sent.
            val headersStr = prefs.prefs.getString("callback_headers", null)
            val headersMap: Map<String, String> = if (headersStr != null) {
                // A TypeToken supplies the generic Map type, which Gson cannot infer from the
                // class alone.
                prefs.gson.fromJson<Map<String, String>>(
                    headersStr,
                    StringMapTypeToken().type
                )
            } else {
                emptyMap()
            }

            // setRequestProperty replaces existing values, so a stored Content-Type header
            // overrides the one set above.
            headersMap.forEach { (key, value) ->
                urlConnection.setRequestProperty(key, value)
            }

            val locationJson = Gson().toJson(locations)

            urlConnection.outputStream.use { os ->
                val input = locationJson.toByteArray(Charsets.UTF_8)
                os.write(input)
            }

            // Reading the code sends the request and waits for the server's reply.
            val responseCode = urlConnection.responseCode
            println("Location sent to server. Response: $responseCode")
            urlConnection.disconnect()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

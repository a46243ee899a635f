package background.location

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson

/** The plug-in's store: its preferences and the Gson that writes and reads their JSON values. */
class LocationPrefs(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("flutter_bg_location", Context.MODE_PRIVATE)
    val gson = Gson()

    /** The stored fixes; empty when none. */
    fun storedLocations(): List<Any?> = prefs.getString("stored_locations", null)?.let { gson.fromJson(it, List::class.java) } ?: emptyList()

    fun setServiceRunning(running: Boolean) = prefs.edit { putBoolean("service_running", running) }
}

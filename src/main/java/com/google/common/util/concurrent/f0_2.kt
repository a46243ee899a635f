package com.google.common.util.concurrent

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson

/** The plug-in's store: preferences [c] and JSON codec [d]. The Int has no use. */
@Suppress("UNUSED_PARAMETER")
class f0_2(context: Context, flags: Int) {
    val c: SharedPreferences = context.getSharedPreferences("flutter_bg_location", Context.MODE_PRIVATE)
    val d = Gson()

    /** The stored fixes; empty when none. */
    fun d(): List<Any?> = c.getString("stored_locations", null)?.let { d.fromJson(it, List::class.java) } ?: emptyList()

    fun e(running: Boolean) = c.edit { putBoolean("service_running", running) }
}

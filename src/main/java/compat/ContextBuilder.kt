package compat

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object ContextBuilder {
    /** Starts [intent]'s service as a foreground service. */
    fun startService(context: Context, intent: Intent) = ContextCompat.startForegroundService(context, intent)
}

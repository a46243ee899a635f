/*
 * Captures the generic type Map<String, String> so Gson can read string maps.
 */
package background.location

import com.google.gson.reflect.TypeToken

class StringMapTypeToken : TypeToken<Map<String, String>>()

package background.location

import com.google.gson.reflect.TypeToken

/** Gson type of the stored callback headers. */
class StringMapTypeToken : TypeToken<Map<String, String>>()

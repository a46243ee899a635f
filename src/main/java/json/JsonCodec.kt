package json

/** The JSON codec; Gson does the work. */
typealias JsonCodec = com.google.gson.Gson

package com.gardelia.d99.utils

object Config {
    /**
     * The two URLs are settings, read at each play(), so a run can point them at another server.
     */
    var MEDIA_URL = "https://stream.radio-provider.example/live?dist=app-android"

    const val MEDIA_TID = "2923"
    var MEDIA_API = "https://api.radio-provider.example/services/sections/radio.json"
}

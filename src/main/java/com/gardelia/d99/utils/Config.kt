package com.gardelia.d99.utils

object Config {
    /**
     * Compile-time constants are inlined into callers, so edits need a full rebuild.
     */
    const val MEDIA_URL = "https://stream.radio-provider.example/live?dist=app-android"

    const val MEDIA_TID = "2923"
    const val MEDIA_API = "https://api.radio-provider.example/services/sections/radio.json"
}

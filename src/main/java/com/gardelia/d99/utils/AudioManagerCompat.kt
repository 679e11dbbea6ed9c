/*
 * Requests and gives up audio focus the same way on every Android version. getInstance wraps the
 * system audio service. From API 26 each method builds an AudioFocusRequest; below that it calls
 * the older listener-and-stream methods. Callers pass one listener object to both methods.
 */
package com.gardelia.d99.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

class AudioManagerCompat private constructor(private val audioManager: AudioManager) {
    companion object {
        fun getInstance(context: Context): AudioManagerCompat {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return AudioManagerCompat(audioManager)
        }
    }

    @Suppress("DEPRECATION")
    fun requestAudioFocus(focusChangeListener: AudioManager.OnAudioFocusChangeListener, streamType: Int, audioFocusGain: Int): Boolean {
        // On API 26 and up, streamType only sets the legacy stream type inside the media
        // attributes.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(audioFocusGain)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(streamType)
                    .build())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build()

            audioManager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(focusChangeListener, streamType, audioFocusGain)
        }

        // Only an immediate grant returns true. Delayed gain is accepted, so a delayed answer also
        // returns false, and the listener is told later.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    @Suppress("DEPRECATION")
    fun abandonAudioFocus(focusChangeListener: AudioManager.OnAudioFocusChangeListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Builds a new request around the listener with a fixed gain instead of reusing the
            // request made in requestAudioFocus.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build()

            audioManager.abandonAudioFocusRequest(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusChangeListener)
        }
    }
}

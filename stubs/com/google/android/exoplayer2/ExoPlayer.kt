// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves: only
// what RadioService names. It opens the prepared stream over HTTP(S) and reads it; sound output
// is the device's part, so the bytes are read, not played.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

interface Player {
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onLoadingChanged(isLoading: Boolean)
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters)
        fun onPlayerError(error: ExoPlaybackException)
        fun onPositionDiscontinuity(reason: Int)
        fun onRepeatModeChanged(repeatMode: Int)
        fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean)
        fun onSeekProcessed()
        fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray)
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

class ExoPlaybackException(cause: Throwable) : Exception(cause)

class PlaybackParameters

object ExoPlayerFactory {
    /**
     * Ignores both arguments, unlike ExoPlayerFactory, which builds renderers and track selection
     * from them.
     */
    fun newSimpleInstance(context: Context, trackSelector: DefaultTrackSelector) = SimpleExoPlayer()
}

/**
 * Calls may come from any thread; each runs on the looper that created the player, and so do the
 * listeners.
 */
class SimpleExoPlayer internal constructor() : Player {
    private val handler = Handler()
    private val listeners = mutableListOf<Player.EventListener>()
    private val client = OkHttpClient()
    private var call: Call? = null
    private var state = Player.STATE_IDLE
    private var wantsToPlay = false

    /**
     * The setter only posts the change, so the getter keeps returning the old value until the
     * looper runs; SimpleExoPlayer updates it immediately.
     */
    var playWhenReady: Boolean
        get() = wantsToPlay
        set(value) {
            handler.post { wantsToPlay = value; report(state) }
        }

    /**
     * Only stored, never applied to any output, unlike SimpleExoPlayer, which scales audio by it.
     */
    var volume = 1f

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Player.EventListener) {
        listeners.remove(listener)
    }

    fun prepare(source: ExtractorMediaSource) {
        handler.post {
            close()
            val request = Request.Builder().url(source.uri.toString())
                .header("User-Agent", source.dataSourceFactory.userAgent).build()
            val opened = client.newCall(request)
            call = opened
            report(Player.STATE_BUFFERING)
            thread(isDaemon = true) { read(opened) }
        }
    }

    fun stop() {
        handler.post { close(); report(Player.STATE_IDLE) }
    }

    fun release() {
        handler.post { close() }
    }

    private fun close() {
        call?.cancel()
        call = null
    }

    private fun report(newState: Int) {
        state = newState
        listeners.forEach { it.onPlayerStateChanged(wantsToPlay, newState) }
    }

    private fun read(opened: Call) {
        try {
            opened.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val stream = response.body!!.byteStream()
                val buffer = ByteArray(8192)
                var count = stream.read(buffer)
                if (count >= 0) whileOpen(opened) { report(Player.STATE_READY) }
                while (count >= 0) count = stream.read(buffer)
                whileOpen(opened) { report(Player.STATE_ENDED) }
            }
        } catch (e: IOException) {
            whileOpen(opened) {
                call = null
                listeners.forEach { it.onPlayerError(ExoPlaybackException(e)) }
                report(Player.STATE_IDLE)
            }
        }
    }

    /** Runs the block on the player's looper unless stop, release or another prepare closed the call. */
    private fun whileOpen(opened: Call, block: () -> Unit) {
        handler.post { if (call === opened) block() }
    }
}

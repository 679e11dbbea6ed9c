// Stand-in for ExoPlayer 2's source package (see ExoPlayer.kt): a stream's URI and how to open it.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

/**
 * Only holds its arguments; ExtractorMediaSource itself loads and extracts the stream.
 */
class ExtractorMediaSource(val uri: Uri, val dataSourceFactory: DefaultDataSourceFactory) {
    class Factory(private val dataSourceFactory: DefaultDataSourceFactory) {
        fun createMediaSource(uri: Uri) = ExtractorMediaSource(uri, dataSourceFactory)
    }
}

class TrackGroupArray

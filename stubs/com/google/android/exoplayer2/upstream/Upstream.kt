// Stand-in for ExoPlayer 2's upstream package (see ExoPlayer.kt): what a stream is opened with.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultBandwidthMeter

/**
 * Ignores context and listener, which the real factory uses.
 */
class DefaultDataSourceFactory(context: Context, val userAgent: String, listener: DefaultBandwidthMeter)

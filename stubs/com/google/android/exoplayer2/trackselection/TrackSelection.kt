// Stand-in for ExoPlayer 2's trackselection package (see ExoPlayer.kt): a live stream has one track.
package com.google.android.exoplayer2.trackselection

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

class AdaptiveTrackSelection {
    class Factory(bandwidthMeter: DefaultBandwidthMeter)
}

/**
 * Ignores the factory, which DefaultTrackSelector uses to select tracks.
 */
class DefaultTrackSelector(trackSelectionFactory: AdaptiveTrackSelection.Factory)

class TrackSelectionArray

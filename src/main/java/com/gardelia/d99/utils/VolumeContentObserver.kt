/*
 * Keeps the music stream's level as read at construction. On each change notification, which
 * arrives through the handler, it rereads the level and emits it only when it differs, storing it
 * first. The subject starts empty, so a subscriber sees nothing until the first differing level
 * and then always gets the latest one.
 */
package com.gardelia.d99.utils

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import io.reactivex.subjects.BehaviorSubject

/**
 * Emits the music stream's volume whenever a settings change leaves it at another level than the
 * last one emitted.
 */
class VolumeContentObserver(context: Context, handler: Handler) : ContentObserver(handler) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    val volumeObservable: BehaviorSubject<Int> = BehaviorSubject.create()

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (currentVolume != previousVolume) {
            previousVolume = currentVolume
            volumeObservable.onNext(currentVolume)
        }
    }
}

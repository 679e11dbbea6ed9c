/*
 * Drives MainActivity against the real RadioService set up by AppTest. Each test launches the
 * screen, waits for playback, acts through views, the service's status subject, the AudioManager
 * or the content resolver, and then checks the result. Status strings pushed straight into
 * service.source drive the screen without the player, and idle() must run after each push so the
 * screen's posted handlers apply it. The last test checks that closing the screen stops playback
 * and leaves no observers registered.
 */
package com.gardelia.d99

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.SeekBar
import com.gardelia.d99.player.RadioService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    @Test
    fun startOpensTheScreenAndPlaysTheStream() {
        val activity = launch().get()
        for (id in listOf(R.id.website_button, R.id.power_button, R.id.volume_down, R.id.volume_up,
                R.id.twitter_icon, R.id.facebook_icon, R.id.instagram_icon, R.id.spotify_icon,
                R.id.equalizer_animation, R.id.volume_seekbar)) {
            assertNotNull(activity.findViewById<View>(id))
        }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.indeterminateBar).visibility)
        // Every stream request is recorded, possibly more than once, so distinct checks that /live
        // was the only stream ever requested.
        assertEquals(listOf("/live"), streamPaths.distinct())
    }

    @Test
    fun playButtonTogglesAndTheScreenFollowsTheStatus() {
        val activity = launch().get()
        val play = activity.findViewById<View>(R.id.play_button)
        val spinner = activity.findViewById<View>(R.id.indeterminateBar)
        play.performClick()
        // Both must hold: the service's state and the icon the screen shows for it.
        waitUntil { !service.isPlaying && playIcon(activity) == R.drawable.ic_play }
        play.performClick()
        waitUntil { service.isPlaying && playIcon(activity) == R.drawable.ic_pause }

        // LOADING hides the play button behind the spinner, ERROR keeps the spinner visible, and
        // STOPPED brings back the button with the play icon.
        service.source!!.onNext("PlaybackStatus_LOADING")
        idle()
        assertEquals(View.INVISIBLE, play.visibility)
        assertEquals(View.VISIBLE, spinner.visibility)
        service.source!!.onNext("PlaybackStatus_ERROR")
        idle()
        assertEquals(View.VISIBLE, spinner.visibility)
        service.source!!.onNext("PlaybackStatus_STOPPED")
        idle()
        assertEquals(View.VISIBLE, play.visibility)
        assertEquals(View.INVISIBLE, spinner.visibility)
        assertEquals(R.drawable.ic_play, playIcon(activity))
    }

    @Test
    fun volumeControlsFollowTheMusicStream() {
        val activity = launch().get()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val seekBar = activity.findViewById<SeekBar>(R.id.volume_seekbar)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.max)
        // Flags 0 set the level without showing system UI; starting from 5, one up press must give
        // 6 and one down press must return to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        activity.findViewById<View>(R.id.volume_up).performClick()
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        activity.findViewById<View>(R.id.volume_down).performClick()
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Setting the bar's progress must carry straight through to the stream volume.
        seekBar.progress = 9
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // Notifying the Settings.System URI after the volume change reaches any observer the
        // screen registered there, and the bar must move to 3 once the looper runs.
        app.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        waitUntil { seekBar.progress == 3 }
    }

    @Test
    fun linkButtonOpensItsUrl() {
        val activity = launch().get()
        activity.findViewById<View>(R.id.instagram_icon).performClick()
        // The click must have started an ACTION_VIEW activity whose data is the Instagram URL
        // string.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(activity.getString(R.string.instagram_url)), started.data)
    }

    @Test
    fun powerButtonAndBackClose() {
        val first = launch()
        first.get().findViewById<View>(R.id.power_button).performClick()
        waitUntil { !service.isPlaying }
        assertTrue(first.get().isFinishing)
        // Exactly one service connection must have been unbound by the power button.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        first.destroy()

        val controller = launch()
        // Back must also finish the screen, and once the screen is destroyed the service must
        // stop.
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        waitUntil { !service.isPlaying }
        // Takes started service intents until none is left and keeps the last one, which must be
        // the stop action; last throws if no service was started.
        val stop = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(RadioService.ACTION_STOP, stop.action)
        assertFalse(service.isPlaying)
        // Destroyed screens leave no observer with the application's resolver or the service.
        assertTrue(shadowOf(app.contentResolver).getContentObservers(Settings.System.CONTENT_URI).isEmpty())
        assertFalse(service.source!!.hasObservers())
    }
}

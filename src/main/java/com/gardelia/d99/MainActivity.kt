/*
 * Runs the radio's single screen. On creation it binds to RadioService, and once connected it
 * subscribes to the service's status stream and to a volume stream. Those streams drive the play
 * button, spinner, VU meter and volume seek bar, and playback starts right away. Buttons call the
 * bound service, change STREAM_MUSIC through audioManager, or open links named by string
 * resources. radioService is the shared handle and stays null until the connection arrives, so
 * every call on it goes through ?.
 */
package com.gardelia.d99

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.gardelia.d99.player.RadioService
import com.gardelia.d99.utils.VolumeContentObserver

import io.fabric.sdk.android.Fabric
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.gresse.hugo.vumeterlibrary.VuMeterView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

class MainActivity : AppCompatActivity() {

  /**
   * Null before onServiceConnected and after onServiceDisconnected. Because callers use ?. a tap
   * in either window does nothing.
   */
  var radioService: RadioService? = null

  /**
   * Copied from the content observer in initVolumeObservable, but only subscribed in
   * onServiceConnected, so volume changes reach the seek bar only while bound.
   */
  var volumeObservable: BehaviorSubject<Int>? = null
  var source: BehaviorSubject<String>? = null

  /**
   * Lets closeApp and then onDestroy both call doUnbindService while unbinding only once.
   * Android's unbindService throws IllegalArgumentException for a connection that isn't bound.
   */
  private var isBound = false
  /**
   * Read from getStreamMaxVolume in initVolumeControl, and also used as the seek bar's max.
   */
  private var maxVolume = 0
  private lateinit var audioManager: AudioManager
  private lateinit var settingsContentObserver: VolumeContentObserver
  private var sourceSubscription: Disposable? = null

  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
      // Any binder other than RadioService.LocalBinder would throw ClassCastException here.
      radioService = (service as RadioService.LocalBinder).service
      source = radioService?.source

      // observeOn moves status strings to the main thread, because togglePlay touches views. A
      // BehaviorSubject replays its latest value, so the current status shows at once.
      sourceSubscription = source?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
        togglePlay(it)
      }
      volumeObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
        setVolume(it)
      }
      // Playback starts or toggles as soon as binding completes, without a tap.
      radioService?.playOrPause()
    }

    override fun onServiceDisconnected(name: ComponentName) {
      // Only the reference is cleared. The subscriptions stay alive until onDestroy disposes
      // sourceSubscription.
      radioService = null
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)
    // Installs the font interceptor before setContentView inflates the layout. attachBaseContext
    // wraps the context so that the interceptor is consulted.
    ViewPump.init(
      ViewPump.builder().addInterceptor(
        CalligraphyInterceptor(
          CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/BarlowCondensed-Medium.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build()
        )
      )
        .build()
    )
    Fabric.with(this, Crashlytics())
    setContentView(R.layout.activity_main)

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC)

    // BIND_AUTO_CREATE creates the service if it isn't running, and isBound is set only when the
    // bind call succeeds.
    if (bindService(
        Intent(this, RadioService::class.java),
        serviceConnection, Context.BIND_AUTO_CREATE
      )
    ) {
      isBound = true
    }

    initVolumeObservable()
    initButtons()
    // initVolumeControl sets audioManager, which changeVolume and setVolume need before any tap or
    // volume emission uses them.
    initVolumeControl()
  }


  override fun onDestroy() {

    // Stops the service with an ACTION_STOP intent as well as the direct stop call, which does
    // nothing when radioService is null.
    val stopIntent = Intent(this, RadioService::class.java)
    stopIntent.action = RadioService.ACTION_STOP
    val pendingStopIntent = PendingIntent.getService(this, 1, stopIntent, 0)
    pendingStopIntent.send()

    radioService?.stop()
    doUnbindService()
    // The resolver is the application's and source is the service's, so both outlive this screen.
    applicationContext.contentResolver.unregisterContentObserver(settingsContentObserver)
    sourceSubscription?.dispose()
    super.onDestroy()
  }

  override fun onBackPressed() {
    finish()
  }

  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
  }

  private fun doUnbindService() {
    if (isBound) {
      unbindService(serviceConnection)
      isBound = false
    }
  }

  fun togglePlay(status: String) {
    // Status strings not listed here fall through and change nothing. ERROR only logs, which
    // leaves the views as they were.
    when (status) {
      "PlaybackStatus_PLAYING" -> {
        findViewById<ImageView>(R.id.play_button).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
        // While playing, the button shows pause, since a tap goes to playOrPause.
        findViewById<ImageView>(R.id.play_button).setImageResource(R.drawable.ic_pause)
        findViewById<VuMeterView>(R.id.equalizer_animation).resume(true)
      }
      "PlaybackStatus_PAUSED", "PlaybackStatus_IDLE", "PlaybackStatus_STOPPED" -> {
        findViewById<ImageView>(R.id.play_button).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.play_button).setImageResource(R.drawable.ic_play)
        findViewById<VuMeterView>(R.id.equalizer_animation).stop(true)
      }
      "PlaybackStatus_LOADING" -> {
        findViewById<ImageView>(R.id.play_button).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.indeterminateBar).visibility = View.VISIBLE
        // The icon isn't swapped here because the button is hidden until the next status arrives.
        findViewById<VuMeterView>(R.id.equalizer_animation).pause()
      }
      "PlaybackStatus_ERROR" -> {
        Log.e("MainActivity", status)
      }
    }
  }

  private fun initVolumeObservable() {
    // Handler() uses this thread's looper, so observer callbacks are posted to the main thread.
    settingsContentObserver = VolumeContentObserver(this, Handler())

    // With notifyForDescendants true, a change under any Settings.System URI notifies the
    // observer.
    this.applicationContext.contentResolver.registerContentObserver(
      Settings.System.CONTENT_URI,
      true, settingsContentObserver
    )

    volumeObservable = settingsContentObserver.volumeObservable
  }

  private fun initButtons() {
    findViewById<ImageView>(R.id.play_button)
      .setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          radioService?.playOrPause()
        }
      })

    findViewById<ImageView>(R.id.website_button)
      .setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          // Names a string resource, not a URL; goToUri resolves it when the button is tapped.
          goToUri("website_url")
        }
      })

    findViewById<ImageView>(R.id.power_button)
      .setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          closeApp()
        }
      })

    findViewById<ImageView>(R.id.volume_down)
      .setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          changeVolume(-1)
        }
      })

    findViewById<ImageView>(R.id.volume_up)
      .setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          changeVolume(1)
        }
      })

    findViewById<ImageView>(R.id.twitter_icon)
      .setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          goToUri("twitter_url")
        }
      })

    findViewById<ImageView>(R.id.facebook_icon)
      .setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          goToUri("facebook_url")
        }
      })

    findViewById<ImageView>(R.id.instagram_icon)
      .setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          goToUri("instagram_url")
        }
      })

    findViewById<ImageView>(R.id.spotify_icon)
      .setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          goToUri("spotify_url")
        }
      })
  }

  private fun changeVolume(volumeChange: Int) {
    // Adds the step to the current level, e.g. 7 with +1 asks for 8.
    val currentVolume: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    if (currentVolume in 0..maxVolume) {
      setVolume(currentVolume + volumeChange)
    }
  }

  fun setVolume(volumeLevel: Int) {
    // Flag 0 shows no system volume UI. Setting progress below fires onProgressChanged, which
    // writes the same level again.
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0)

    findViewById<SeekBar>(R.id.volume_seekbar).progress = volumeLevel
  }

  private fun initVolumeControl() {
    audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    // max is set first so that the initial progress falls within 0..maxVolume.
    findViewById<SeekBar>(R.id.volume_seekbar).max = maxVolume
    findViewById<SeekBar>(R.id.volume_seekbar).progress =
      audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    findViewById<SeekBar>(R.id.volume_seekbar)
      .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {

        }

        // fromUser is ignored, so programmatic progress changes also write the stream volume.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
        }
      })
  }

  private fun goToUri(uriName: String) {
    // getIdentifier returns 0 when no string of that name exists, and getString(0) then throws
    // Resources.NotFoundException.
    val resId = resources.getIdentifier(uriName, "string", packageName)
    val uri = getString(resId)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    // startActivity throws ActivityNotFoundException if no app handles ACTION_VIEW for this URI.
    startActivity(intent)
  }

  private fun closeApp() {
    // Unbinds before finish, so the doUnbindService call in onDestroy finds isBound false and
    // skips.
    radioService?.stop()
    doUnbindService()
    finish()
  }
}

/*
 * Mirrors the phone screen into an H.264 stream from a foreground service and hands the encoded
 * frames to ScreenHub. onStartCommand reads the projection grant from the intent, sizes and starts
 * a surface-input encoder, and attaches a virtual display to its input surface. It then sets
 * ScreenHub.active and starts the encoder thread, and encode drains the codec for as long as that
 * flag stays true. onDestroy clears the flag first, waits briefly for the thread, and then
 * releases the display, surface, codec and projection.
 */
package com.caldaria.rivalpair

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager
import kotlin.math.min
import org.json.JSONObject

class ScreenCaptureService : Service() {
  private var projection: MediaProjection? = null
  private var display: VirtualDisplay? = null
  private var codec: MediaCodec? = null
  private var surface: Surface? = null
  private var thread: Thread? = null
  /**
   * Guards onDestroy so that teardown runs at most once per instance.
   */
  private var releasing = false
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // While MigrationManager reports busy or a recovery error, capture never starts.
    if (MigrationManager.busy || MigrationManager.recoveryError.isNotEmpty()) { stopSelf(); return START_NOT_STICKY }
    if (intent?.action == "STOP") { stopSelf(); return START_NOT_STICKY }
    // A second start while sharing is running leaves the existing session untouched.
    if (ScreenHub.active) return START_NOT_STICKY
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(NotificationChannel("screen", "Screen sharing", NotificationManager.IMPORTANCE_LOW))
    // Request code 90 with the STOP action comes back to onStartCommand, which stops the service.
    val stop = PendingIntent.getService(this, 90, Intent(this, ScreenCaptureService::class.java).setAction("STOP"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val open = PendingIntent.getActivity(this, 91, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // The foreground notification is posted before the media projection is obtained, as recent
    // Android versions require for projection services.
    startForeground(901, Notification.Builder(this, "screen").setSmallIcon(R.drawable.ic_rivalpair_status).setContentTitle("RivalPair is sharing your screen").setContentText("Only your paired Mac can view it. Tap Stop to end.").setContentIntent(open).setOngoing(true).addAction(Notification.Action.Builder(null, "Stop sharing", stop).build()).build())
    try {
      val permission = if (Build.VERSION.SDK_INT >= 33) intent?.getParcelableExtra("permissionData", Intent::class.java) else @Suppress("DEPRECATION") intent?.getParcelableExtra("permissionData") as? Intent
      requireNotNull(permission) { "Screen capture permission is required" }
      val code = intent?.getIntExtra("permissionCode", 0) ?: 0
      val metrics = DisplayMetrics(); (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
      // The longer side is capped at 1280 pixels and never upscaled; for example, a 2560×1440
      // display gets scale 0.5 and encodes at 1280×720.
      val scale = min(1.0, 1280.0 / maxOf(metrics.widthPixels, metrics.heightPixels))
      // Sizes are rounded down to even values; for example, a 1001×720 screen has scale 1 and
      // becomes 1000×720.
      val targetWidth = ((metrics.widthPixels * scale).toInt() / 2) * 2
      val targetHeight = ((metrics.heightPixels * scale).toInt() / 2) * 2
      // Old state is cleared before the new sizes are published, because encode reads them when
      // the output format arrives.
      ScreenHub.reset()
      ScreenHub.width = targetWidth
      ScreenHub.height = targetHeight
      ScreenHub.displayWidth = metrics.widthPixels
      ScreenHub.displayHeight = metrics.heightPixels
      val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, targetWidth, targetHeight)
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
      format.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000)
      format.setInteger(MediaFormat.KEY_FRAME_RATE, 20)
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
      format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
      // After 100,000 µs (100 ms) with no new input, the encoder repeats the last frame, so a
      // still screen keeps producing output.
      format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000)
      val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
      codec = encoder
      // The input surface must exist before createVirtualDisplay below, which renders into it.
      encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); surface = encoder.createInputSurface(); encoder.start()
      val media = (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).getMediaProjection(code, permission)
      projection = media
      media.registerCallback(object : MediaProjection.Callback() { override fun onStop() { stopSelf() } }, Handler(Looper.getMainLooper()))
      display = media.createVirtualDisplay("RivalPair screen", targetWidth, targetHeight, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, Handler(Looper.getMainLooper()))
      // Set only after every resource exists; the encoder loop runs only while this stays true.
      ScreenHub.active = true
      thread = Thread({ encode(encoder) }, "RivalPair-H264").also { it.start() }
    } catch (e: Exception) { ScreenHub.setError(e.message ?: "Could not start screen capture"); stopSelf() }
    return START_NOT_STICKY
  }

  private fun encode(encoder: MediaCodec) {
    val info = MediaCodec.BufferInfo()
    try {
      while (ScreenHub.active) {
        // The flag is cleared before a sync frame is requested; if the codec rejects the
        // parameter, the error is ignored.
        if (ScreenHub.requestKeyframe) { ScreenHub.requestKeyframe = false; try { encoder.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) } catch (_: Exception) {} }
        // The 10,000 µs timeout lets the loop recheck ScreenHub.active about every 10 ms, even
        // when there is no output.
        val index = encoder.dequeueOutputBuffer(info, 10_000)
        // The new format carries SPS and PPS as csd-0 and csd-1, which are sent base64-encoded
        // together with the sizes as one JSON config.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          val current = encoder.outputFormat
          ScreenHub.setConfig(JSONObject().put("sps", current.encodeBytes("csd-0")).put("pps", current.encodeBytes("csd-1"))
            .put("width", ScreenHub.width).put("height", ScreenHub.height)
            .put("displayWidth", ScreenHub.displayWidth).put("displayHeight", ScreenHub.displayHeight)
            .toString().toByteArray())
        } else if (index >= 0) {
          // Empty buffers and codec-config buffers are skipped, because the config was already
          // published from the output format.
          if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0)) {
            val data = encoder.getOutputBuffer(index)!!.apply { position(info.offset); limit(info.offset + info.size) }
            val out = ByteArray(info.size); data.get(out)
            ScreenHub.offer(out, info.presentationTimeUs, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
          }
          // Every dequeued buffer is returned, including skipped ones; otherwise the codec runs
          // out of output buffers.
          encoder.releaseOutputBuffer(index, false)
        }
      }
    } catch (e: Exception) { if (ScreenHub.active) { ScreenHub.setError(e.message ?: "Encoder stopped"); Handler(Looper.getMainLooper()).post { stopSelf() } } }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    val current = DisplayMetrics(); (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(current)
    // A rotation swaps the real width and height, which then no longer match the values stored at
    // start.
    if (current.widthPixels != ScreenHub.displayWidth || current.heightPixels != ScreenHub.displayHeight) {
      ScreenHub.setError("Phone rotated. Start screen sharing again for the new orientation.")
      stopSelf()
    }
  }

  override fun onDestroy() {
    if (releasing) return
    // Clearing active first lets the encode loop exit before the codec is stopped.
    releasing = true; ScreenHub.active = false
    // Waits at most 500 ms for the encoder thread before releasing resources.
    try { thread?.join(500) } catch (_: Exception) {}
    try { display?.release() } catch (_: Exception) {}
    try { surface?.release() } catch (_: Exception) {}
    try { codec?.stop(); codec?.release() } catch (_: Exception) {}
    try { projection?.stop() } catch (_: Exception) {}
    super.onDestroy()
  }

  private companion object {
    fun MediaFormat.encodeBytes(name: String): String {
      // The duplicate has its own position, so reading it leaves the format's buffer untouched; a
      // missing key throws into encode's catch.
      val buffer = getByteBuffer(name)!!.duplicate()
      val bytes = ByteArray(buffer.remaining()); buffer.get(bytes)
      return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
  }
}

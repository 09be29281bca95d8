/*
 * Foreground service that opens a phone camera and publishes its preview frames as JPEG bytes in
 * WebcamHub for other code to read. onStartCommand shows an ongoing notification with a stop
 * action, then posts camera startup to a dedicated worker thread. Preview callbacks, release and
 * the thread's shutdown all happen on that thread. It refuses to start while MigrationManager is
 * busy or reports a recovery error.
 */
package com.caldaria.rivalpair

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import java.io.ByteArrayOutputStream

class PhoneCameraService : Service() {
    /**
     * Camera opening and release are queued on this thread so they never run on the main thread.
     */
    private val worker = HandlerThread("RivalPair-camera")
    private lateinit var handler: Handler
    private var camera: Camera? = null
    private var texture: SurfaceTexture? = null
    /**
     * Time of the last encoded frame, in elapsedRealtime milliseconds, used to throttle encoding.
     */
    private var lastFrame = 0L

    override fun onCreate() {
        super.onCreate()
        worker.start()
        handler = Handler(worker.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (MigrationManager.busy || MigrationManager.recoveryError.isNotEmpty()) { stopSelf(); return START_NOT_STICKY }
        // Sent by the notification's Stop camera action.
        if (intent?.action == "STOP") { stopSelf(); return START_NOT_STICKY }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("webcam", "Phone webcam", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 92, Intent(this, PhoneCameraService::class.java).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val open = PendingIntent.getActivity(this, 93, Intent(this, MainActivity::class.java).putExtra("screenSetup", true).putExtra("feature", "Webcam"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification.Builder(this, "webcam").setSmallIcon(R.drawable.ic_rivalpair_status).setContentTitle("RivalPair camera is on").setContentText("Sharing with your paired Mac. Stop when finished.").setContentIntent(open).setOngoing(true).addAction(Notification.Action.Builder(null, "Stop camera", stop).build()).build()
        startForeground(902, notification)
        // Any value other than "front" selects the back camera.
        val facing = intent?.getStringExtra("facing") ?: "back"
        handler.post { startCamera(facing) }
        return START_NOT_STICKY
    }

    private fun startCamera(facing: String) {
        // A repeated start with the same facing keeps the running stream instead of reopening the
        // camera.
        if (WebcamHub.active && WebcamHub.facing == facing) return
        // Switching facing closes the previous camera before another is opened.
        releaseCamera()
        WebcamHub.error = ""; WebcamHub.frames = 0
        // Any failure below releases the camera, records the message and posts stopSelf to the
        // main looper.
        try {
            val wanted = if (facing == "front") Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
            // Takes the first camera index whose facing matches.
            val info = Camera.CameraInfo(); val id = (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.getCameraInfo(it, info); info.facing == wanted } ?: throw IllegalStateException("Camera unavailable")
            // The camera may still be held briefly by another client, so retry a few times
            var opener: Camera? = null; for (attempt in 0 until 4) { try { opener = Camera.open(id); break } catch (e: RuntimeException) { if (attempt == 3) throw e; SystemClock.sleep(200) } }; val camera = opener ?: throw IllegalStateException("Camera unavailable"); this.camera = camera
            val params = camera.parameters
            // Largest preview size up to 1280x720, otherwise the smallest one supported
            val size = params.supportedPreviewSizes.filter { it.width <= 1280 && it.height <= 720 }.maxByOrNull { it.width * it.height } ?: params.supportedPreviewSizes.minByOrNull { it.width * it.height }!!
            params.setPreviewSize(size.width, size.height); params.previewFormat = ImageFormat.NV21
            if (params.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            // The preview needs a target surface. An off-screen SurfaceTexture serves without any
            // visible view.
            camera.parameters = params; texture = SurfaceTexture(0); camera.setPreviewTexture(texture)
            // Resetting lastFrame lets the first frame of this session through the throttle.
            WebcamHub.width = size.width; WebcamHub.height = size.height; WebcamHub.facing = facing; WebcamHub.active = true; lastFrame = 0
            camera.setPreviewCallback { data, _ ->
                val now = SystemClock.elapsedRealtime()
                // Frames arriving within 100 ms of the last encoded one are dropped, so a 30 fps
                // preview yields roughly every third frame.
                if (!WebcamHub.active || data == null || now - lastFrame < 100) return@setPreviewCallback
                lastFrame = now
                // A failed frame only sets the error text, and later frames are still encoded.
                try { val out = ByteArrayOutputStream(); YuvImage(data, ImageFormat.NV21, size.width, size.height, null).compressToJpeg(Rect(0, 0, size.width, size.height), 75, out); WebcamHub.jpeg = out.toByteArray(); WebcamHub.frames += 1 } catch (e: Exception) { WebcamHub.error = e.message ?: "Frame error" }
            }
            camera.startPreview()
        } catch (e: Exception) { releaseCamera(); WebcamHub.error = e.message ?: "Camera unavailable"; Handler(mainLooper).post { stopSelf() } }
    }

    private fun releaseCamera() {
        // Clearing these first stops readers from seeing a stale frame from a closed camera.
        WebcamHub.active = false; WebcamHub.jpeg = null
        // Errors from an already broken camera are ignored, so the fields below are always
        // cleared.
        try { camera?.setPreviewCallback(null); camera?.stopPreview(); camera?.release() } catch (_: Exception) {}
        camera = null; texture?.release(); texture = null
    }

    /**
     * Posting keeps release ordered after any pending startCamera. quitSafely then ends the worker
     * once the queued work is done.
     */
    override fun onDestroy() { handler.post { releaseCamera(); worker.quitSafely() }; super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null
}

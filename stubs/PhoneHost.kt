/*
 * The start: runs RivalPair under Robolectric as a phone would, doing only the OS's part. It opens
 * the app from its launcher, taps Connection → Connect, starts the services the app asks for, gives
 * the camera (frames showing the Mac stand-in's QR code) and the microphone (a tone), and keeps the
 * main looper and its clock running with real time for -Dphone.seconds (300 by default). It prints
 * the port and wifi-pair.json, so curl or a Mac can call https://127.0.0.1:<port>/v1/... With
 * -Dphone.pair it also taps "Pair a Mac" and pairs with the Mac stand-in.
 * Run: mvn -q test -Dtest=PhoneHost -Dsurefire.failIfNoSpecifiedTests=false -Dphone.seconds=600
 */
package rivalpair.stubs

import android.Manifest
import android.app.Application
import com.caldaria.rivalpair.LinkIdentity
import com.caldaria.rivalpair.LinkService
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneHost {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication() as Application
        AndroidKeyStoreProvider.install(); Devices.install()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val main = Os.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        Os.tap(main, "Mac mini connection"); Os.tap(main, "Connect")
        check(LinkService.active) { "The link did not start: ${LinkService.lastError}" }
        val pairing = JSONObject(File(app.filesDir, "wifi-pair.json").readText())
        val seconds = System.getProperty("phone.seconds", "300").toLong()
        println("""
            |RivalPair is running for $seconds s.
            |port: ${LinkService.port}
            |token: ${LinkIdentity.token(app)}
            |wifi-pair.json: $pairing
            |Try: curl -k -H "authorization: Bearer ${LinkIdentity.token(app)}" -X POST https://127.0.0.1:${LinkService.port}/v1/remote/status
            |""".trimMargin())
        MacStandIn().use { mac ->
            if (System.getProperty("phone.pair") != null) Os.tap(main, "Pair a Mac")
            var next = 0L
            Os.run(seconds * 1000) {
                if (System.currentTimeMillis() >= next) {
                    next = System.currentTimeMillis() + 100
                    (Os.services.values.map { it.get() } + Os.activities.map { it.get() }).forEach { holder ->
                        Devices.camera(holder)?.parameters?.previewSize?.let { Devices.show(holder, Devices.qrFrame(mac.qr(), it.width, it.height)) }
                    }
                }
                false
            }
        }
        Os.reset()
    }
}

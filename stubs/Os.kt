/*
 * Stand-in for the parts of Android's system server that Robolectric leaves to the test: it starts
 * and stops the services the app asks for (and those that stop themselves), launches the activities
 * it starts, and keeps the main looper and its clock running with real time.
 */
package rivalpair.stubs

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.graphics.PathMeasure
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

object Os {
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    val activities = ArrayList<ActivityController<out Activity>>()
    /** Intents for other apps (pickers, choosers, settings, the installer), left for the caller to answer. */
    val external = ArrayList<Intent>()
    /** The accessibility service the user enabled, and how many of its gestures reached the screen. */
    var accessibility: AccessibilityService? = null
    private var gestures = 0
    private val app get() = shadowOf(RuntimeEnvironment.getApplication() as Application)

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent) {
        val name = intent.component!!.className
        val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
        controller.withIntent(intent).startCommand(0, 1)
    }

    fun stop(name: String) { services.remove(name)?.destroy() }

    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): Activity {
        val existing = activities.firstOrNull { it.get().javaClass.name == intent.component!!.className && !it.get().isFinishing }
        if (existing != null && intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) { existing.newIntent(intent); return existing.get() }
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().also { activities += it }.get()
    }

    /** Carries out what the app asked of the system since the last call, then runs due main-thread work. */
    fun pump() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            var acted = false
            while (true) { val i = app.nextStartedService ?: break; start(i); acted = true }
            while (true) { val i = app.nextStoppedService ?: break; stop(i.component!!.className); acted = true }
            while (true) {
                val i = app.nextStartedActivity ?: break; acted = true
                if (i.component?.packageName == RuntimeEnvironment.getApplication().packageName) launch(i) else external += i
            }
            accessibility?.let { service ->
                activities.lastOrNull { !it.get().isFinishing }?.let { shadowOf(service).setRootInActiveWindow(android.view.accessibility.AccessibilityNodeInfo.obtain(it.get().window.decorView)) }
                val dispatched = shadowOf(service).gesturesDispatched
                while (gestures < dispatched.size) { touch(dispatched[gestures++].description()); acted = true }
            }
            services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { stop(it.key); acted = true }
            if (!acted) return
        }
    }

    /** Lets real time pass in 10 ms steps, keeping the app's clock in step, until done() or the time is up. */
    fun run(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            pump()
            if (done()) return true
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        pump()
        return done()
    }

    fun views(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
    fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /** The user's tap on the view showing label (its text or description), as the touch reaches the nearest clickable view. */
    fun tap(activity: Activity, label: String) {
        var view: View? = views(activity.window.decorView).lastOrNull { (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label }
            ?: throw AssertionError("No \"$label\" among ${texts(activity)}")
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick(); pump()
    }

    /** Enables an accessibility service as the system does when the user turns it on. */
    @Suppress("UNCHECKED_CAST")
    fun enable(name: String): AccessibilityService {
        val service = Robolectric.buildService(Class.forName(name) as Class<AccessibilityService>).create().get()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        accessibility = service; gestures = 0
        return service
    }

    /** A dispatched gesture reaching the top activity as touch events along each stroke. */
    private fun touch(gesture: android.accessibilityservice.GestureDescription) {
        val root = activities.lastOrNull { !it.get().isFinishing }?.get()?.window?.decorView ?: return
        for (i in 0 until gesture.strokeCount) {
            val stroke = gesture.getStroke(i); val measure = PathMeasure(stroke.path, false)
            val start = SystemClock.uptimeMillis(); val point = FloatArray(2)
            fun at(fraction: Float) {
                if (measure.length > 0) measure.getPosTan(measure.length * fraction, point, null)
                else RectF().also { stroke.path.computeBounds(it, true); point[0] = it.left; point[1] = it.top }
            }
            fun send(action: Int, fraction: Float) {
                at(fraction)
                val event = MotionEvent.obtain(start, start + (stroke.duration * fraction).toLong(), action, point[0], point[1], 0)
                root.dispatchTouchEvent(event); event.recycle()
            }
            send(MotionEvent.ACTION_DOWN, 0f)
            for (step in 1..10) send(MotionEvent.ACTION_MOVE, step / 10f)
            send(MotionEvent.ACTION_UP, 1f)
        }
    }

    fun reset() {
        services.keys.toList().forEach(::stop)
        activities.forEach { try { it.pause().stop().destroy() } catch (_: Exception) {} }
        activities.clear(); external.clear(); accessibility = null
    }
}

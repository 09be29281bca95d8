/*
 * Stand-in for the system's accessibility connection, which Robolectric does not run: the active
 * window's node finds the focused view of the top activity, and an action on a node reaches its view.
 */
package rivalpair.stubs

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityNodeInfo

@Implements(AccessibilityNodeInfo::class)
class AccessibilityNodes : ShadowAccessibilityNodeInfo() {
    private fun view() = ShadowAccessibilityNodeInfo::class.java.getDeclaredField("view").apply { isAccessible = true }.get(this) as View?

    @Implementation
    protected fun findFocus(focus: Int): AccessibilityNodeInfo? {
        val root = view() ?: return null
        val focused = Os.views(root).firstOrNull { if (focus == AccessibilityNodeInfo.FOCUS_INPUT) it.isFocused else it.isAccessibilityFocused } ?: return null
        return AccessibilityNodeInfo.obtain(focused).also { focused.onInitializeAccessibilityNodeInfo(it) }
    }

    @Implementation
    override fun performAction(action: Int, arguments: Bundle?): Boolean {
        super.performAction(action, arguments)
        return view()?.performAccessibilityAction(action, arguments) ?: false
    }
}

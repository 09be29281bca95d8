/*
 * Stand-in for the phone's SMS radio service, which Robolectric does not run: SmsManager answers
 * with the default subscription instead of asking the absent telephony service, so messages can be
 * divided into parts and sent (Robolectric records what is sent).
 */
package rivalpair.stubs

import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class SmsRadio : ShadowSmsManager() {
    @Implementation
    protected fun getSubscriptionId(): Int = SubscriptionManager.getDefaultSmsSubscriptionId().coerceAtLeast(1)
}

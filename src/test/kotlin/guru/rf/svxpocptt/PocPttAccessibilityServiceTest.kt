/*
 * Exercises PocPttAccessibilityService without a system connection by calling its protected
 * callbacks through reflection. One test checks the service info set on connect. The other feeds
 * synthetic key events and reads the broadcasts the shadow application records. It checks which
 * keys are consumed, which send a PTT intent to the main app, and that repeats and unmatched
 * releases send none. Events are built by hand so key code, scan code and repeat count can be set
 * independently.
 */
package guru.rf.svxpocptt

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PocPttAccessibilityServiceTest {
    /**
     * setupService builds the service and runs its create step; each test gets a fresh instance.
     */
    private val service = Robolectric.setupService(PocPttAccessibilityService::class.java)
    /**
     * A getter, so each read sees every broadcast sent up to that point.
     */
    private val broadcasts get() = shadowOf(service.application).broadcastIntents

    @Test
    fun connectingAsksForKeyFiltering() {
        // No system connection here, so getServiceInfo() is null and the fresh info is set.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // mInfo is the base class's stored info, read directly because no system connection exists
        // to query.
        val info = ReflectionHelpers.getField<AccessibilityServiceInfo>(service, "mInfo")
        assertEquals(AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS, info.flags)
        assertEquals(AccessibilityEvent.TYPES_ALL_MASK, info.eventTypes)
        assertEquals(AccessibilityServiceInfo.FEEDBACK_GENERIC, info.feedbackType)
        // Each field is compared exactly, so any extra flag or narrower event mask makes this
        // fail.
        assertEquals(100L, info.notificationTimeout)
    }

    @Test
    fun forwardsPttPressesAndReleasesOnly() {
        // Key code 228 with scan code 0 is taken as PTT; true means the event is consumed.
        assertTrue(key(KeyEvent.ACTION_DOWN, 228, 0))
        assertBroadcast(PocPttAccessibilityService.STATE_DOWN, 228, 0)
        // A held-key repeat (repeat 1) is consumed but sends no broadcast, so the count stays at
        // 1.
        assertTrue(key(KeyEvent.ACTION_DOWN, 228, 0, repeat = 1))
        assertEquals(1, broadcasts.size)
        assertTrue(key(KeyEvent.ACTION_UP, 228, 0))
        assertBroadcast(PocPttAccessibilityService.STATE_UP, 228, 0)

        // An unknown key code with scan code 635 is also treated as PTT, so matching does not rest
        // on the key code alone.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 635))
        assertBroadcast(PocPttAccessibilityService.STATE_DOWN, KeyEvent.KEYCODE_UNKNOWN, 635)
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN, 635))
        // Four broadcasts so far: down and up for 228, then down and up for scan code 635.
        assertEquals(4, broadcasts.size)

        // A second release of 228 with no press in between is still consumed yet sends nothing, as
        // the unchanged count below shows.
        assertTrue(key(KeyEvent.ACTION_UP, 228, 0))
        // An ordinary letter key is passed on (false) and sends nothing.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30))
        assertEquals(4, broadcasts.size)
    }

    private fun key(action: Int, keyCode: Int, scanCode: Int, repeat: Int = 0): Boolean {
        // Arguments are downTime, eventTime, action, keyCode, repeat, metaState, deviceId and
        // scanCode; the times, meta state and device are zero.
        val event = KeyEvent(0L, 0L, action, keyCode, repeat, 0, 0, scanCode)
        // onKeyEvent is looked up on AccessibilityService, where it is declared, and called on the
        // service instance; its Boolean result says whether the key was consumed.
        return ReflectionHelpers.callInstanceMethod(
            AccessibilityService::class.java, service, "onKeyEvent",
            ReflectionHelpers.ClassParameter.from(KeyEvent::class.java, event),
        )
    }

    private fun assertBroadcast(state: Int, keyCode: Int, scanCode: Int) {
        // Checks only the newest broadcast; the callers check the counts themselves.
        val intent: Intent = broadcasts.last()
        assertEquals(PocPttAccessibilityService.ACTION_EXTERNAL_PTT, intent.action)
        assertEquals(PocPttAccessibilityService.SVXCONNECT_PACKAGE, intent.`package`)
        assertEquals(state, intent.getIntExtra(PocPttAccessibilityService.EXTRA_STATE, -1))
        assertEquals(keyCode, intent.getIntExtra(PocPttAccessibilityService.EXTRA_KEY_CODE, -1))
        // The -1 defaults make a missing extra fail the check.
        assertEquals(scanCode, intent.getIntExtra(PocPttAccessibilityService.EXTRA_SCAN_CODE, -1))
    }
}

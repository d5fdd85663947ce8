package guru.rf.svxpocptt

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Minimal accessibility service that listens to key events
 * via FLAG_REQUEST_FILTER_KEY_EVENTS and broadcasts a normalized PTT
 * state-change to com.gururf.svxconnect.action.EXTERNAL_PTT.
 */
class PocPttAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        val info = serviceInfo
        if (info != null) {
            info.flags = info.flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
            setServiceInfo(info)
        } else {
            val fresh = AccessibilityServiceInfo().apply {
                eventTypes = AccessibilityEvent.TYPES_ALL_MASK
                feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
                flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                notificationTimeout = 100L
            }
            setServiceInfo(fresh)
        }
        Log.d(TAG, "AS connected — filter flag ${serviceInfo?.flags?.toString(16)}")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Required for the service but we don't need events for key filtering.
    }

    override fun onInterrupt() {
        // No-op.
    }

    private val isDown = AtomicBoolean(false)

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val kc = event.keyCode
        val sc = event.scanCode
        Log.i(TAG, "onKeyEvent RAW keyCode=$kc scanCode=$sc action=${event.action} repeat=${event.repeatCount}")
        // Only react to our known PTT keycodes/scancodes. Never steal
        // other keys from the focused app. This service shouldn't be the
        // keyboard intermediary.
        val isPoc = kc in POC_KEYCODES || sc in POC_SCANCODES
        if (!isPoc) return false

        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.repeatCount > 0) return true // ignore repeats for PTT
                if (isDown.compareAndSet(false, true)) {
                    Log.d(TAG, "PTT DOWN keyCode=$kc scanCode=$sc")
                    sendPttBroadcast(down = true, keyCode = kc, scanCode = sc)
                }
                return true // consume so the focused app doesn't react
            }
            KeyEvent.ACTION_UP -> {
                if (isDown.compareAndSet(true, false)) {
                    Log.d(TAG, "PTT UP keyCode=$kc")
                    sendPttBroadcast(down = false, keyCode = kc, scanCode = sc)
                }
                return true
            }
        }
        return true
    }

    private fun sendPttBroadcast(down: Boolean, keyCode: Int, scanCode: Int) {
        val intent = Intent(ACTION_EXTERNAL_PTT).apply {
            setPackage(SVXCONNECT_PACKAGE)
            // Deliver even if SvxConnect is in the stopped state.
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            putExtra(EXTRA_STATE, if (down) STATE_DOWN else STATE_UP)
            putExtra(EXTRA_KEY_CODE, keyCode)
            putExtra(EXTRA_SCAN_CODE, scanCode)
        }
        try {
            sendBroadcast(intent)
        } catch (t: Throwable) {
            Log.w(TAG, "sendBroadcast refused: ${t.message}")
        }
    }

    companion object {
        private const val TAG = "PocPttAS"
        const val SVXCONNECT_PACKAGE = "com.gururf.svxconnect"
        const val ACTION_EXTERNAL_PTT = "com.gururf.svxconnect.action.EXTERNAL_PTT"
        const val PERMISSION_EXTERNAL_PTT = "com.gururf.svxconnect.permission.EXTERNAL_PTT"

        // Broadcast extra keys.
        const val EXTRA_STATE = "state"
        const val EXTRA_KEY_CODE = "keyCode"
        const val EXTRA_SCAN_CODE = "scanCode"
        const val STATE_DOWN = 0
        const val STATE_UP = 1

        // Keys we care about. NOT a blanket handler — we only intercept
        // these specific PTT codes.
        private val POC_KEYCODES = setOf(132, 228, 142, 131, 290, 280)
        private val POC_SCANCODES = setOf(60, 635)

        fun isEnabled(context: Context): Boolean {
            val enabled = runCatching {
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                )
            }.getOrNull() ?: return false
            val target = "${context.packageName}/${PocPttAccessibilityService::class.java.name}"
            return enabled.split(':').any { it == target }
        }
    }
}

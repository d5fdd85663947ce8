/*
 * Checks under Robolectric that the installed manifest and resources present the app as the system
 * expects. The launcher intent must resolve to MainActivity, and exactly one accessibility service
 * must be declared with the bind permission and a config resource. That config XML must ask for
 * key-event filtering, and the service label must have a fixed text.
 */
package guru.rf.svxpocptt

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppManifestTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun hostFindsTheActivityAndTheAccessibilityServiceAsDeclared() {
        val pm = context.packageManager
        assertEquals(MainActivity::class.java.name, pm.getLaunchIntentForPackage(context.packageName)!!.component!!.className)

        val intent = Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(context.packageName)
        // single() fails if zero or several services answer the accessibility interface for this
        // package; GET_META_DATA is needed for metaData to be filled in.
        val service = pm.queryIntentServices(intent, PackageManager.GET_META_DATA).single().serviceInfo
        assertEquals(PocPttAccessibilityService::class.java.name, service.name)
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, service.permission)
        // The service's meta-data entry must point at the same XML resource that is parsed below.
        assertEquals(R.xml.accessibility_service_config, service.metaData.getInt(AccessibilityService.SERVICE_META_DATA))

        val config = context.resources.getXml(R.xml.accessibility_service_config)
        // Skips the document-start event so the parser sits on the root element before its name
        // and attributes are read.
        while (config.next() != XmlResourceParser.START_TAG) {}
        assertEquals("accessibility-service", config.name)
        assertTrue(config.getAttributeBooleanValue(ANDROID, "canRequestFilterKeyEvents", false))
        val flags = config.getAttributeIntValue(ANDROID, "accessibilityFlags", 0)
        // Infix and binds tighter than !=, so this tests that the filter-key bit itself is set in
        // the declared flags, not merely that some flag is present.
        assertTrue(flags and AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS != 0)

        assertEquals("SVXConnect POC PTT Helper", context.getString(R.string.accessibility_label))
    }

    private companion object {
        /**
         * Android attribute namespace, used to look up android: attributes by name.
         */
        const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}

/*
 * Drives MainActivity's Compose screen under Robolectric. Tests change system state, such as
 * installed packages and the enabled accessibility services setting. They then advance the virtual
 * clock so the screen re-reads that state. Other tests check that the setup buttons launch the
 * expected settings screens and that the test button sends one PTT-down broadcast to the main app.
 * Small helpers wrap node lookup, clock advance and the secure setting.
 */
package guru.rf.svxpocptt

import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches substrings by default, so "NOT installed" or "Disabled" passes inside a longer
     * status line; titles ask for an exact match.
     */
    private fun show(text: String, substring: Boolean = true) =
        composeRule.onNodeWithText(text, substring).assertIsDisplayed()

    /**
     * Moves the Compose test clock on by 1000 ms; the tests expect status changes to show after
     * this much virtual time, with no real waiting.
     */
    private fun poll() = composeRule.mainClock.advanceTimeBy(1000)

    /**
     * Scrolls first so buttons lower down the screen are visible before the click.
     */
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()

    private fun enabledServices(value: String) {
        // Writes the raw colon-separated component list that the screen's enabled check reads.
        Settings.Secure.putString(composeRule.activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value)
    }

    @Test
    fun opensWithTitleAndBothStatusCards() {
        show("SVXConnect POC PTT Helper", substring = false)
        show("SVXConnect main app", substring = false)
        show("NOT installed")
        show("Accessibility service", substring = false)
        show("Disabled")
    }

    @Test
    fun showsMainAppInstalledAfterAPoll() {
        // Registers the main app's package with the shadow PackageManager so the next status check
        // finds it.
        shadowOf(composeRule.activity.packageManager)
            .installPackage(PackageInfo().apply { packageName = PocPttAccessibilityService.SVXCONNECT_PACKAGE })
        poll()
        show("Installed ✓")
    }

    @Test
    fun showsServiceEnabledOnlyForThisPackage() {
        val service = PocPttAccessibilityService::class.java.name
        // The same service class under another package name must not count as enabled.
        enabledServices("com.example.other/$service")
        poll()
        show("Disabled")
        // The app's own component sits between two others in the colon list, so a match anywhere
        // in the list is expected to count.
        enabledServices("com.example.reader/.Reader:guru.rf.svxpocptt/$service:com.example.x/.X")
        poll()
        show("Enabled ✓")
        // Once the service shows as enabled, the setup heading is expected to be gone.
        composeRule.onNodeWithText("Setup (2 steps)").assertDoesNotExist()
    }

    @Test
    fun setupButtonsOpenTheSystemScreens() {
        val activity = shadowOf(composeRule.activity)
        click("Open App info")
        // nextStartedActivity removes the intent from the shadow's queue, so the next call returns
        // the following launch.
        val appInfo = activity.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.action)
        // The details screen is targeted with a package: URI built from the app's own package
        // name.
        assertEquals("package:guru.rf.svxpocptt", appInfo.dataString)
        click("Open Accessibility settings")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, activity.nextStartedActivity.action)
    }

    @Test
    fun testButtonSendsPttDownToTheMainApp() {
        click("Test PTT DOWN")
        // single() also proves the click sent exactly one broadcast.
        val intent: Intent = shadowOf(composeRule.activity.application).broadcastIntents.single()
        assertEquals(PocPttAccessibilityService.ACTION_EXTERNAL_PTT, intent.action)
        assertEquals(PocPttAccessibilityService.SVXCONNECT_PACKAGE, intent.`package`)
        // Using -1 as the default makes a missing extra fail rather than match.
        assertEquals(PocPttAccessibilityService.STATE_DOWN, intent.getIntExtra(PocPttAccessibilityService.EXTRA_STATE, -1))
    }
}

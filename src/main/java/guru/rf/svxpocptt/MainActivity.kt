/*
 * Shows a single Compose screen that reports whether the SVXConnect app is installed and whether
 * PocPttAccessibilityService is enabled, and offers shortcuts into system settings. App keeps two
 * state flags that a polling coroutine refreshes once a second, and each refresh recomposes the
 * status cards and the setup section. The package name, broadcast action and extra keys all come
 * from PocPttAccessibilityService's companion, so both files send the same intent format. A test
 * button sends a PTT DOWN broadcast directly, without going through the accessibility service.
 */
package guru.rf.svxpocptt

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App is the activity's entire UI, and nothing goes into savedInstanceState, so a
        // recreated activity starts with both flags false until the poll loop's first pass.
        setContent { App() }
    }
}

/**
 * Home screen for the POC PTT Helper. Shows:
 * 1. Whether the main SVXConnect app is installed.
 * 2. Whether our AccessibilityService is enabled in the system settings.
 * 3. Links to the system screens needed to turn the service on.
 */

@Composable
fun App() {
    // Both flags start false, so the first frame shows the "Disabled" and "NOT installed" texts
    // until the loop's first iteration, which runs without waiting.
    var asEnabled by remember { mutableStateOf(false) }
    var mainInstalled by remember { mutableStateOf(false) }
    // This is the activity context; the loop and the button handlers capture it for package
    // queries, broadcasts and startActivity.
    val context = LocalContext.current

    // Poll status every second — cheap, runs only while composed, and means
    // the UI updates live when the user flips the toggle in system settings.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts once per composition and cancels when App leaves it; delay
        // is the suspension point where that cancellation stops the endless loop.
        while (true) {
            // isEnabled reads the ENABLED_ACCESSIBILITY_SERVICES secure setting, splits it on ':'
            // and looks for an exact "package/ClassName" entry; a null setting yields false.
            asEnabled = PocPttAccessibilityService.isEnabled(context)
            mainInstalled = try {
                // With flags 0 only existence is checked: a returned PackageInfo means installed,
                // and NameNotFoundException means not installed.
                context.packageManager.getPackageInfo(PocPttAccessibilityService.SVXCONNECT_PACKAGE, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
            delay(1000)
        }
    }

    // Everything inside reads MaterialTheme.colorScheme, StatusCard included, so these colours
    // come from darkColors rather than the default theme.
    MaterialTheme(colorScheme = darkColors()) {
        // The background is applied before verticalScroll so it fills the viewport, and the
        // padding comes after it so the 20dp inset scrolls with the content.
        Box(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "SVXConnect POC PTT Helper",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Companion service for the SVXConnect main app. Catches the hardware PTT button on POC devices whose firmware doesn't broadcast the key (Uniwa F400 in particular) and forwards it to SVXConnect so the button works while SVXConnect is in the background or the screen is off.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(20.dp))

                // Main app status
                StatusCard(
                    title = "SVXConnect main app",
                    status = if (mainInstalled) "Installed ✓" else "NOT installed — install SVXConnect from Play Store first",
                    ok = mainInstalled,
                )
                Spacer(Modifier.height(12.dp))
                // Accessibility status + deep-link button
                StatusCard(
                    title = "Accessibility service",
                    status = if (asEnabled) "Enabled ✓ — hardware PTT will forward to SVXConnect"
                             else "Disabled — turn on in Settings → Accessibility",
                    ok = asEnabled,
                )
                Spacer(Modifier.height(12.dp))
                // Sends the same action, package and extras as the service's sendPttBroadcast,
                // with STATE_DOWN and zero key and scan codes, but without
                // FLAG_INCLUDE_STOPPED_PACKAGES; setPackage limits delivery to SVXConnect.
                Button(
                    onClick = {
                        val intent = Intent(PocPttAccessibilityService.ACTION_EXTERNAL_PTT)
                        intent.setPackage(PocPttAccessibilityService.SVXCONNECT_PACKAGE)
                        intent.putExtra(PocPttAccessibilityService.EXTRA_STATE, PocPttAccessibilityService.STATE_DOWN)
                        intent.putExtra(PocPttAccessibilityService.EXTRA_KEY_CODE, 0)
                        intent.putExtra(PocPttAccessibilityService.EXTRA_SCAN_CODE, 0)
                        @Suppress("DEPRECATION")
                        context.sendBroadcast(intent)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Test PTT DOWN") }
                Spacer(Modifier.height(20.dp))
                // Because asEnabled is polled, this setup block disappears within about a second
                // after the user enables the service and returns if it is turned off.
                if (!asEnabled) {
                    Text(
                        "Setup (2 steps)",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "1. Android 13+ only: Open App info → three-dot menu → \"Allow restricted settings\". This unlocks the Accessibility toggle for a sideloaded app.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    // Uri.fromParts("package", packageName, null) opens this app's own details
                    // page; NEW_TASK is added because the context may not be an activity;
                    // runCatching drops any failure, such as no activity handling the intent, so a
                    // tap can quietly do nothing.
                    Button(
                        onClick = {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package", context.packageName, null))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            runCatching { context.startActivity(intent) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Open App info")
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "2. Open Accessibility settings → find \"SVXConnect POC PTT Helper\" → toggle ON → accept the warning.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    // Opens the general accessibility list, not this service's page, and
                    // runCatching ignores failures here just as in step 1.
                    Button(
                        onClick = {
                            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            runCatching { context.startActivity(intent) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Open Accessibility settings")
                    }
                }
                Spacer(Modifier.height(24.dp))
                Text(
                    "Supported devices",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                // The numeric keycodes listed here (228, 142, 131, 290) also appear in the
                // service's POC_KEYCODES, but this text is fixed and does not read that set, so it
                // has to be kept in line by hand.
                Text(
                    "• Uniwa F400 (KEYCODE_F2)\n" +
                    "• Hytera PNC-series (PNC360S / PNC380 / etc.) — keycode 228\n" +
                    "• Inrico T320 / T522A — keycode 142\n" +
                    "• Ulefone Armor 18T, Blackview Marine 2 — keycode 131\n" +
                    "• Estalky E966 — keycode 290\n\n" +
                    "You do NOT need this helper on Samsung XCover, Hytera P60, " +
                    "Sonim, Kyocera DuraForce, RugGear, Runbo, Honeywell, Kodiak-based, Zebra, Apollo, " +
                    "Uniwa F80S, or Uniwa F40 — those devices already broadcast the PTT event and the " +
                    "SVXConnect main app catches it directly.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.height(24.dp))
                Text(
                    "This helper is signed with the same key as the main SVXConnect app and only forwards PTT edges to it via a signature-scoped broadcast. It does not read screen content, notifications, contacts, or any other data.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
private fun StatusCard(title: String, status: String, ok: Boolean) {
    // ok selects a fixed opaque green background (alpha 0xFF); otherwise the card uses the theme's
    // surfaceVariant, so only the colour marks success or failure beyond the status text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (ok) Color(0xFF1B3D24) else MaterialTheme.colorScheme.surfaceVariant)
            .padding(12.dp),
    ) {
        Column {
            // The title uses onSurface and the status uses onSurfaceVariant; both are inherited
            // from darkColorScheme defaults, because darkColors does not set them.
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

@Composable
private fun darkColors(): ColorScheme {
    // The Color values are ARGB longs with alpha 0xFF, so the colours are fully opaque; bg becomes
    // the background slot and is used by App's outer Box.
    val bg = Color(0xFF0B0E12)
    val surface = Color(0xFF101418)
    val surfaceVar = Color(0xFF1A2230)
    // Only primary, onPrimary, background, surface and surfaceVariant are overridden; every other
    // slot, such as onBackground and onSurfaceVariant used for text, keeps the darkColorScheme
    // default.
    return darkColorScheme(
        primary = Color(0xFFE9B61D),
        onPrimary = Color(0xFF1F1500),
        background = bg,
        surface = surface,
        surfaceVariant = surfaceVar,
    )
}

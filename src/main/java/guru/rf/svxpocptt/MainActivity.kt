package guru.rf.svxpocptt

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = androidx.compose.material3.darkColorScheme()) {
                Surface(Modifier.fillMaxSize(), tonalElevation = 0.dp) {
                    Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("SvxPocPtt", style = MaterialTheme.typography.headlineMedium)
                        Text(
                            "Remaps Zello/Bowens PTT keycodes to SvxConnect External PTT broadcasts.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("Steps:", style = MaterialTheme.typography.titleSmall)
                        Text("1. Tap Open Accessibility Settings below")
                        Text("2. Enable 'SvxPocPtt'")
                        Text("3. Accept the \"may capture what you type\" prompt")
                        Text("4. Keep SvxConnect running in the background")
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = {
                                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                startActivity(intent)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Open Accessibility Settings") }
                        Button(
                            onClick = {
                                val intent = Intent("com.gururf.svxconnect.action.EXTERNAL_PTT")
                                intent.setPackage("com.gururf.svxconnect")
                                intent.putExtra("state", PocPttAccessibilityService.STATE_DOWN)
                                intent.putExtra("keyCode", 0)
                                intent.putExtra("scanCode", 0)
                                @Suppress("DEPRECATION")
                                sendBroadcast(intent)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Test PTT DOWN") }
                    }
                }
            }
        }
    }
}

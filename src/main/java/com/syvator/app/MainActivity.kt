/*
 * Shows the Compose UI, SyvaTorApp inside SyvaTorTheme, drawn edge to edge.
 */
package com.syvator.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.syvator.app.ui.SyvaTorApp
import com.syvator.app.ui.theme.SyvaTorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so edge-to-edge window setup is in place when content is first
        // set.
        enableEdgeToEdge()
        setContent { SyvaTorTheme { SyvaTorApp() } }
    }
}

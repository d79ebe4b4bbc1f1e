package no.renvenix.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run first, because Android throws if an activity skips super.onCreate.
        super.onCreate(savedInstanceState)
        // Installs a Compose root; this empty lambda composes no UI.
        setContent { }
    }
}

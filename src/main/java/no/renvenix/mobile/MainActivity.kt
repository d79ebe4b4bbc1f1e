package no.renvenix.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import no.renvenix.mobile.session.RenvenixSessionStore
import no.renvenix.mobile.ui.RenvenixAppScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run first, because Android throws if an activity skips super.onCreate.
        super.onCreate(savedInstanceState)
        // Installs the app's Compose root; the store reads the saved session at start.
        val sessionStore = RenvenixSessionStore(this)
        setContent { RenvenixAppScreen(sessionStore) }
    }
}

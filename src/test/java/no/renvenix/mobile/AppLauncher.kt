/*
 * Opens MainActivity's real content in a desktop window for viewing by hand. Robolectric builds
 * the activity through its lifecycle, and Compose Desktop's application loop then hosts the
 * activity's content until the window is closed. The HTTP handler is installed before the activity
 * is built, so the activity's requests go through Android's handler.
 */
package no.renvenix.mobile

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A start for a person: Robolectric plays Android (the host), MainActivity is built as on a device,
 * and its content shows in a desktop window until the window is closed. The suite doesn't run it
 * (the name doesn't end in Test); the README's start command does.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun showApp() {
        // Robolectric starts headless; a window needs AWT's display back.
        System.setProperty("java.awt.headless", "false")
        installAndroidHttpHandler()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // exitProcessOnExit = false hands control back to this method when the window closes
        // instead of ending the JVM, so the test runner can finish normally.
        application(exitProcessOnExit = false) {
            Window(onCloseRequest = ::exitApplication, title = "Renvenix") {
                activity.content!!()
            }
        }
    }
}

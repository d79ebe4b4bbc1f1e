package no.renvenix.mobile

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.URL
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.stub.RenvenixStubServer

/**
 * The host's part, as on a device: Android's own HTTP handler (it knows PATCH, the JDK's doesn't).
 * URL takes a factory once per JVM, so a system property remembers that it is set.
 */
fun installAndroidHttpHandler() {
    if (System.getProperty("renvenix.httpHandler") != null) return
    URL.setURLStreamHandlerFactory { if (it == "http") com.android.okhttp.HttpHandler() else null }
    System.setProperty("renvenix.httpHandler", "installed")
}

/** A fresh stand-in server on a free port, and a client pointed at it. */
fun startStub(): Pair<RenvenixStubServer, RenvenixApiClient> {
    installAndroidHttpHandler()
    val server = RenvenixStubServer().start()
    return server to RenvenixApiClient(server.baseUrl)
}

/** Waits, as the screen updates, until a node shows exactly this text (under the tag, where one is given). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, tag: String? = null) =
    waitUntil(timeoutMillis = 10_000) {
        onAllNodes(if (tag == null) hasText(text) else hasText(text) and hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}

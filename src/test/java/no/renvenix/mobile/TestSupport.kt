/*
 * Shared helpers for the Robolectric suites. They install Android's HTTP handler once per JVM,
 * start a stub server with a client pointed at it, and build a proxy whose notification calls
 * fail. They also drive Compose screens by text and tag, and seed a saved session. Tests call
 * startStub, or installAndroidHttpHandler directly, before any request so that URLs use that
 * handler. saveSession must run before setContent so that the app starts in the saved role.
 */
package no.renvenix.mobile

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto
import no.renvenix.mobile.session.RenvenixSessionStore
import no.renvenix.mobile.session.StoredSession
import org.robolectric.RuntimeEnvironment
import no.renvenix.stub.RenvenixStubServer

/**
 * The host's part, as on a device: Android's own HTTP handler (it knows PATCH, the JDK's doesn't).
 * URL takes a factory once per JVM, so a system property remembers that it is set.
 */
fun installAndroidHttpHandler() {
    // A second setURLStreamHandlerFactory call in the same JVM throws, so this property guards the
    // call; the property is set only after the factory call has returned.
    if (System.getProperty("renvenix.httpHandler") != null) return
    // Only the http protocol goes to Android's handler; returning null for any other protocol lets
    // URL fall back to the JDK's built-in handlers.
    URL.setURLStreamHandlerFactory { if (it == "http") com.android.okhttp.HttpHandler() else null }
    System.setProperty("renvenix.httpHandler", "installed")
}

/** A fresh stand-in server on a free port, and a client pointed at it. */
fun startStub(): Pair<RenvenixStubServer, RenvenixApiClient> {
    installAndroidHttpHandler()
    val server = RenvenixStubServer().start()
    return server to RenvenixApiClient(server.baseUrl)
}

/**
 * A client whose requests pass on to the stand-in, except that every notifications request fails,
 * as when the network drops just then. The test stops the server.
 */
fun failingNotifications(stub: RenvenixStubServer): Pair<HttpServer, RenvenixApiClient> {
    // Port 0 asks the OS for a free port, and the bound port is read back from proxy.address when
    // the client URL is built.
    val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    proxy.createContext("/") { exchange ->
        val connection = URL(stub.baseUrl + exchange.requestURI).openConnection() as HttpURLConnection
        connection.requestMethod = exchange.requestMethod
        val body = exchange.requestBody.readBytes()
        // Only requests with a body set doOutput and open the output stream; requests without a
        // body are sent without one.
        if (body.isNotEmpty()) connection.apply { doOutput = true }.outputStream.use { it.write(body) }
        // For a path ending in /notifications, the upstream responseCode is never read, so a
        // request there without a body is never sent to the stub, and the client always gets 503.
        val status = if (exchange.requestURI.path.endsWith("/notifications")) 503 else connection.responseCode
        // HttpURLConnection's inputStream throws for statuses of 400 and up, so error answers are
        // passed on as the status code alone, with an empty body.
        val answer = if (status < 400) connection.inputStream.readBytes() else ByteArray(0)
        // sendResponseHeaders takes -1 to mean no body, while 0 would mean a chunked body, so an
        // empty answer maps to -1.
        exchange.sendResponseHeaders(status, answer.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(answer) }
    }
    // The server is started before the client is built, so its bound port is known; the caller
    // owns the proxy and stops it, as the UI tests do at their end.
    return proxy.apply { start() } to RenvenixApiClient("http://127.0.0.1:${proxy.address.port}")
}

/** Waits, as the screen updates, until a node shows exactly this text (under the tag, where one is given). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, tag: String? = null) = try {
    // Polls the semantics tree for up to 10 s. With a tag, both matchers must hold on the same
    // node, so the same text elsewhere on the screen does not count.
    waitUntil(timeoutMillis = 10_000) {
        onAllNodes(if (tag == null) hasText(text) else hasText(text) and hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }
} catch (e: ComposeTimeoutException) {
    // Turns the timeout into an assertion failure that carries a dump of the whole semantics tree,
    // so a failed run shows what was on the screen instead.
    throw AssertionError("\"$text\" never showed; the screen:\n${onRoot().printToString()}", e)
}

/** Taps the clickable node with this text; with a tag, the one inside the node of that tag. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(text: String, insideTag: String? = null) {
    // Requiring a click action skips plain labels with the same text, and hasAnyAncestor narrows
    // the match to one card, such as one of two Godkjenn buttons. onNode fails unless exactly one
    // node matches.
    val button = hasText(text) and hasClickAction()
    // performScrollTo brings a node that is out of view in a scrollable parent into view before
    // the click.
    onNode(if (insideTag == null) button else button and hasAnyAncestor(hasTestTag(insideTag))).performScrollTo().performClick()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tapTag(tag: String) {
    onNodeWithTag(tag).performClick()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(fieldLabel: String, text: String) {
    // Fields are found by the tag field-<label>, so type("Tittel", ...) targets field-Tittel; text
    // replacement drops whatever the field held before.
    onNodeWithTag("field-$fieldLabel").performScrollTo().performTextReplacement(text)
}

/**
 * Built on Robolectric's application context, so every store made in a test reads and writes the
 * same preferences, as the session-store test's reload shows.
 */
fun sessionStore() = RenvenixSessionStore(RuntimeEnvironment.getApplication())

/** Saves a session the way the app does after signing in, so the app starts in that role's mode. */
fun RenvenixSessionStore.saveSession(session: SessionDto, familyName: String = "Hansen", avatarKey: String? = null) = save(
    StoredSession(
        role = session.role,
        userId = session.userId,
        displayName = session.displayName,
        familyId = session.familyId,
        childId = session.childId,
        familyName = familyName,
        email = null,
        avatarKey = avatarKey,
        preferredLanguage = "nb-NO",
        currencyCode = "NOK",
        token = session.token,
    ),
)

/*
 * Runs E2ERoleFlowScreen against a stub server. One test taps Start testflyt and then steps 7 to
 * 10 in order, checking the status message after each step and the 20 kr earned at the end. The
 * other test taps step 2 first and expects the general failure message.
 */
package no.renvenix.mobile.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import no.renvenix.mobile.awaitText
import no.renvenix.mobile.startStub
import no.renvenix.mobile.tap
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class E2ERoleFlowScreenTest {
    private val stub = startStub()

    @After
    fun stop() = stub.first.stop()

    @Test
    fun wholeFlowEndsWithTheEarnedReward() = runComposeUiTest {
        setContent { E2ERoleFlowScreen(stub.second) }
        tap("Start testflyt")
        awaitText("Oppgave tildelt: Rydde rommet", tag = "e2e-message")
        tap("7. Barn ser oppgave")
        awaitText("Barn logget inn", tag = "e2e-message")
        tap("8. Barn fullfører")
        awaitText("Sendt til godkjenning", tag = "e2e-message")
        // tap does not wait, so the approve button is awaited first, once the pending list is
        // shown.
        tap("9. Forelder ser ventende")
        awaitText("10. Forelder godkjenner")
        tap("10. Forelder godkjenner")
        awaitText("Godkjent", tag = "e2e-message")
        // 20 kr is the 2000 minor units of the Rydde rommet (clean_room) task.
        awaitText("20 kr opptjent", tag = "e2e-earned")
    }

    @Test
    fun stepOutOfOrderShowsTheFailure() = runComposeUiTest {
        setContent { E2ERoleFlowScreen(stub.second) }
        tap("2. Forelder logger inn")
        awaitText("Noe gikk galt i testflyten.", tag = "e2e-message")
    }
}

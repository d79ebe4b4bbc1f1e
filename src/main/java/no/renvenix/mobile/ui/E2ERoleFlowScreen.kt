/*
 * Drives a scripted parent-and-child role flow against the API client from one scrollable Compose
 * screen. It can run the whole flow from a single button or one step per numbered button. Each
 * step's result is kept in a remembered nullable state holder, and later sections appear only once
 * the holder they read is non-null, so the screen reveals the steps in order. Every button goes
 * through runStep, which launches on the composition's coroutine scope and toggles the shared busy
 * flag that disables the buttons and shows the spinner. Test tags on the root, message, spinner
 * and earned text let UI tests find these views.
 */
package no.renvenix.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import no.renvenix.mobile.api.ChildInviteDto
import no.renvenix.mobile.api.ChildInvitePreviewDto
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto
import no.renvenix.mobile.api.TaskAssignmentDto
import no.renvenix.mobile.design.RenvenixColors
import no.renvenix.mobile.design.RenvenixSpacing

/**
 * The default client is remembered so recomposition keeps the same instance; a caller or test can
 * pass its own client instead.
 */
@Composable
fun E2ERoleFlowScreen(
    api: RenvenixApiClient = remember { RenvenixApiClient() },
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so an
    // unfinished step is abandoned rather than finishing in the background.
    val scope = rememberCoroutineScope()
    // Null until a parent step fills it; it gates the invite section and the enabled state of step
    // 6.
    val parent = remember { mutableStateOf<SessionDto?>(null) }
    val childInvite = remember { mutableStateOf<ChildInviteDto?>(null) }
    val childInvitePreview = remember { mutableStateOf<ChildInvitePreviewDto?>(null) }
    val childSession = remember { mutableStateOf<SessionDto?>(null) }
    val assignment = remember { mutableStateOf<TaskAssignmentDto?>(null) }
    // Kept apart from assignment so the approval section appears only when this holder is filled,
    // not as soon as an assignment exists.
    val pending = remember { mutableStateOf<TaskAssignmentDto?>(null) }
    // Starts at a zero total and is shown at the bottom of the screen at all times.
    val earnedText = remember { mutableStateOf("0 kr opptjent") }
    // Besides showing status, this text is compared exactly further down to decide whether the
    // waiting label is shown.
    val message = remember { mutableStateOf("Klar for testflyt") }
    // One flag is shared by all steps. runStep itself never checks it, so only the disabled
    // buttons keep two steps from running at once.
    val busy = remember { mutableStateOf(false) }

    // Runs one step of the flow while marking the screen busy; any failure shows a generic message.
    fun runStep(block: suspend () -> Unit) {
        // launch returns at once, so the click handler never waits for the step to finish.
        scope.launch {
            busy.value = true
            try {
                block()
            } catch (_: Exception) {
                message.value = "Noe gikk galt i testflyten."
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons are never left
                // disabled after a step ends.
                busy.value = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(RenvenixColors.Paper))
            .verticalScroll(rememberScrollState())
            .padding(RenvenixSpacing.Xl.dp)
            .testTag("e2e-role-flow"),
        verticalArrangement = Arrangement.spacedBy(RenvenixSpacing.Md.dp),
    ) {
        Text("Renvenix testflyt", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold, color = Color(RenvenixColors.Ink))
        Text(message.value, color = Color(RenvenixColors.Ink), modifier = Modifier.testTag("e2e-message"))

        if (busy.value) {
            CircularProgressIndicator(modifier = Modifier.testTag("e2e-loading"))
        }

        Button(
            onClick = {
            runStep {
                message.value = "Starter testflyt"
                // Clears every earlier result on the server and on screen, so sections from a
                // previous run don't stay visible while the new run is in progress.
                resetE2EFlow(api, parent, childInvite, childInvitePreview, childSession, assignment, pending, earnedText, message)
                // Both parent steps must run before the invite step, because that step reads
                // parent.value right after them.
                registerParentFlow(api, parent, message)
                loginParentFlow(api, parent, pending, message)
                // requireNotNull throws IllegalArgumentException when an earlier step left its
                // holder null. runStep catches that, so the run stops at the first missing result
                // and shows the generic message.
                createChildInviteFlow(api, requireNotNull(parent.value), childInvite, message)
                // These two steps are called with api as receiver. Each passes the previous step's
                // result straight on, with no recomposition in between.
                api.previewChildInviteFlow(requireNotNull(childInvite.value), childInvitePreview, message)
                api.claimChildInviteFlow(requireNotNull(childInvitePreview.value), childSession, message)
                assignSuggestionFlow(api, requireNotNull(childSession.value), parent, assignment, message)
            }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("Start testflyt")
        }

        SectionTitle("Forelder")
        Button(
            onClick = {
            runStep {
                registerParentFlow(api, parent, message)
            }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("1. Forelder kommer i gang")
        }

        OutlinedButton(
            onClick = {
            runStep {
                loginParentFlow(api, parent, pending, message)
            }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("2. Forelder logger inn")
        }

        // The session captured here is the one passed to the step, so the invite is made for the
        // parent shown on screen.
        parent.value?.let { session ->
            Text("Forelder: ${session.displayName}", fontWeight = FontWeight.Bold)
            Button(
                onClick = {
                runStep {
                    createChildInviteFlow(api, session, childInvite, message)
                }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text("3. Lag barnelink")
            }
        }

        childInvite.value?.let { invite ->
            Text("Invitasjonskode: ${invite.code}", fontWeight = FontWeight.Bold)
            Text("Invitasjonslink: ${invite.inviteUrl}")
            Button(
                onClick = {
                runStep {
                    api.previewChildInviteFlow(invite, childInvitePreview, message)
                }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text("4. Barn åpner lenken")
            }
        }

        childInvitePreview.value?.let { preview ->
            Text("Bekreft familie: ${preview.familyName}", fontWeight = FontWeight.Bold)
            Button(
                onClick = {
                runStep {
                    api.claimChildInviteFlow(preview, childSession, message)
                }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text("5. Barn logger inn")
            }
        }

        // This button also needs a parent session, since the assignment step is given the parent
        // holder alongside the child session.
        childSession.value?.let { child ->
            Button(
                onClick = {
                runStep {
                    assignSuggestionFlow(api, child, parent, assignment, message)
                }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && parent.value != null,
            ) {
                Text("6. Forelder lager oppgave")
            }
        }

        // Status is shown as the value the assignment holder carries, and it updates when a later
        // step replaces the holder's value.
        assignment.value?.let { current ->
            Text("Oppgave: ${current.title}")
            Text("Status: ${current.status}")
        }

        SectionTitle("Barn")
        // Unlike most later steps, this button is enabled even before any child session exists; it
        // is given the holder itself rather than a non-null session.
        OutlinedButton(
            onClick = {
            runStep {
                loginChildFlow(api, childSession, assignment, message)
            }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("7. Barn ser oppgave")
        }

        childSession.value?.let { child ->
            Text("Barn: ${child.displayName}", fontWeight = FontWeight.Bold)
            Button(
                onClick = {
                runStep {
                    submitTaskForApproval(api, assignment, message)
                }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && assignment.value != null,
            ) {
                Text("8. Barn fullfører")
            }
        }

        // The label shows only while the message equals this exact text, so any later step that
        // writes a new message hides it again.
        if (message.value == "Sendt til godkjenning") {
            Text("Venter på godkjenning", fontWeight = FontWeight.Bold)
        }

        SectionTitle("Godkjenning")
        // Enabled from the start. The refresh step is given the parent holder rather than a
        // session, so it runs even when no parent is set.
        Button(
            onClick = {
            runStep {
                refreshPendingApprovals(api, parent, pending, message)
            }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("9. Forelder ser ventende")
        }

        // The assignment captured here is the one approved. The shared assignment and child
        // session holders are passed along so the step can update them too.
        pending.value?.let { current ->
            Text("Venter på godkjenning: ${current.title}", fontWeight = FontWeight.Bold)
            Button(
                onClick = {
                runStep {
                    // Clearing pending removes this section, so the same assignment can't be
                    // approved twice from here. The earned text is the child's period total.
                    approveTask(api, current, assignment, pending, childSession, earnedText, message)
                }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text("10. Forelder godkjenner")
            }
        }

        // Outside every conditional section, so the total stays visible and testable through every
        // stage of the flow.
        Text(
            earnedText.value,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.testTag("e2e-earned"),
        )
    }
}

/**
 * Shared heading style for the three role sections, in the same ink colour as the screen title.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.ExtraBold,
        color = Color(RenvenixColors.Ink),
    )
}

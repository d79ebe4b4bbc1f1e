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

private const val FamilyName = "Testfamilien"
private const val ParentName = "Kari Forelder"
private const val ParentEmail = "forelder.e2e@family.example"
private const val ChildName = "Maja Barn"
private const val ChildPin = "1234"

@Composable
fun E2ERoleFlowScreen(
    api: RenvenixApiClient = remember { RenvenixApiClient() },
) {
    val scope = rememberCoroutineScope()
    val parent = remember { mutableStateOf<SessionDto?>(null) }
    val childInvite = remember { mutableStateOf<ChildInviteDto?>(null) }
    val childInvitePreview = remember { mutableStateOf<ChildInvitePreviewDto?>(null) }
    val childSession = remember { mutableStateOf<SessionDto?>(null) }
    val assignment = remember { mutableStateOf<TaskAssignmentDto?>(null) }
    val pending = remember { mutableStateOf<TaskAssignmentDto?>(null) }
    val earnedText = remember { mutableStateOf("0 kr opptjent") }
    val message = remember { mutableStateOf("Klar for testflyt") }
    val busy = remember { mutableStateOf(false) }

    // Runs one step of the flow while marking the screen busy; any failure shows a generic message.
    fun runStep(block: suspend () -> Unit) {
        // Steps are coroutines in the composition's scope, so leaving the screen cancels a step
        // mid-flight; busy and finally still reset the flag.
        scope.launch {
            busy.value = true
            try {
                block()
            } catch (_: Exception) {
                message.value = "Noe gikk galt i testflyten."
            } finally {
                busy.value = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFF9EF))
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("e2e-role-flow"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Renvenix testflyt", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold, color = Color(0xFF17211F))
        Text(message.value, color = Color(0xFF17211F), modifier = Modifier.testTag("e2e-message"))

        if (busy.value) {
            CircularProgressIndicator(modifier = Modifier.testTag("e2e-loading"))
        }

        Button(
            onClick = {
            runStep {
                message.value = "Starter testflyt"
                // Clear every earlier result first so sections from a previous run don't stay
                // visible while the new run is in progress.
                parent.value = null
                childInvite.value = null
                childInvitePreview.value = null
                childSession.value = null
                assignment.value = null
                pending.value = null
                // Must match the initial text of earnedText.
                earnedText.value = "0 kr opptjent"

                // The same PIN is given again to parentApprovePin below; the two literals must
                // stay equal.
                val createdParent = api.createParentFamily(ParentName, ParentEmail, "123456", FamilyName)
                parent.value = createdParent
                message.value = "Forelder laget"

                val approvedSession = api.parentApprovePin(createdParent, "123456")
                // Later calls use the approved session, not the one returned at creation.
                parent.value = approvedSession
                message.value = "Forelder logget inn"

                val invite = api.createChildInvite(approvedSession, ChildName, ChildPin)
                childInvite.value = invite
                message.value = "Barneinvitasjon klar"

                val preview = api.previewChildInvite(invite.inviteUrl)
                childInvitePreview.value = preview
                message.value = "Barnelink klar"

                // ChildPin must be the PIN given to createChildInvite above.
                childSession.value = api.redeemChildInvite(preview.inviteToken, ChildPin)
                message.value = "Barn logget inn"

                // 2000 cents is 20 kr; the approval step adds the same 2000 locally, so change
                // both together.
                val task = api.createTask(approvedSession, name = "Rydde rommet", rewardCents = 2000)
                // The full run assigns to preview.id, whereas step 6 uses the redeemed child
                // session's id.
                assignment.value = api.assignTask(approvedSession, task.id, preview.id)
                message.value = "Oppgave tildelt"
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
                val session = api.createParentFamily(ParentName, ParentEmail, "123456", FamilyName)
                parent.value = session
                message.value = "Forelder laget"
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
                // This throws if step 1 hasn't run, and runStep turns that into the generic
                // message.
                val session = api.parentApprovePin(requireNotNull(parent.value), "123456")
                parent.value = session
                // Clears any approval left over from before this login.
                pending.value = null
                message.value = "Forelder logget inn"
            }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("2. Forelder logger inn")
        }

        // Each following section only appears once the previous step has stored its result, which
        // enforces the order in the UI.
        parent.value?.let { session ->
            Text("Forelder: ${session.displayName}", fontWeight = FontWeight.Bold)
            Button(
                onClick = {
                runStep {
                    val invite = api.createChildInvite(session, ChildName, ChildPin)
                    childInvite.value = invite
                    message.value = "Barneinvitasjon klar"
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
                    val preview = api.previewChildInvite(invite.inviteUrl)
                    childInvitePreview.value = preview
                    message.value = "Barnelink klar"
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
                    childSession.value = api.redeemChildInvite(preview.inviteToken, ChildPin)
                    message.value = "Barn logget inn"
                }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text("5. Barn logger inn")
            }
        }

        childSession.value?.let { child ->
            Button(
                onClick = {
                runStep {
                    val parentSession = requireNotNull(parent.value)
                    val task = api.createTask(parentSession, name = "Rydde rommet", rewardCents = 2000)
                    assignment.value = api.assignTask(parentSession, task.id, child.id)
                    message.value = "Oppgave tildelt"
                }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && parent.value != null,
            ) {
                Text("6. Forelder lager oppgave")
            }
        }

        assignment.value?.let { current ->
            Text("Oppgave: ${current.title}")
            Text("Status: ${current.status}")
        }

        SectionTitle("Barn")
        OutlinedButton(
            onClick = {
            runStep {
                val child = requireNotNull(childSession.value)
                assignment.value = api.assignments(child).firstOrNull { it.status == "TODO" }
                message.value = "Oppgave klar"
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
                    // This is a no-op when nothing is assigned, as a guard alongside the disabled
                    // button.
                    val current = assignment.value
                    if (current != null) {
                        val completed = api.completeAssignment(current)
                        assignment.value = completed.assignment
                        message.value = "Sendt til godkjenning"
                    }
                }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && assignment.value != null,
            ) {
                Text("8. Barn fullfører")
            }
        }

        // Keyed to the exact message text from step 8. Editing that string silently hides this
        // label.
        if (message.value == "Sendt til godkjenning") {
            Text("Venter på godkjenning", fontWeight = FontWeight.Bold)
        }

        SectionTitle("Godkjenning")
        Button(
            onClick = {
            runStep {
                val parentSession = requireNotNull(parent.value)
                // This shows only the first pending assignment. Null removes the approval section.
                pending.value = api.parentPendingAssignments(parentSession).firstOrNull()
                message.value = "Godkjenning klar"
            }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("9. Forelder ser ventende")
        }

        pending.value?.let { current ->
            Text("Venter på godkjenning: ${current.title}", fontWeight = FontWeight.Bold)
            Button(
                onClick = {
                runStep {
                    val approved = api.parentApprove(current)
                    // Clearing pending removes this section, so the same assignment can't be
                    // approved twice from here.
                    pending.value = null
                    assignment.value = approved
                    val child = requireNotNull(childSession.value)
                    // The balance is raised locally by the fixed reward, not read back from the
                    // server. Each approval adds 2000.
                    child.balanceCents += 2000
                    // Integer division drops öre. 2000 cents gives "20 kr opptjent", and 2050
                    // would also show 20. The mutation itself doesn't recompose; setting
                    // earnedText does.
                    earnedText.value = "${child.balanceCents / 100} kr opptjent"
                    message.value = "Godkjent"
                }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text("10. Forelder godkjenner")
            }
        }

        Text(
            earnedText.value,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.testTag("e2e-earned"),
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.ExtraBold,
        color = Color(0xFF17211F),
    )
}

/*
 * Resets the end-to-end test data on the server, then clears the locally held sessions, invites,
 * assignment and pending task, and resets the earned and status texts.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.ChildInviteDto
import no.renvenix.mobile.api.ChildInvitePreviewDto
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto
import no.renvenix.mobile.api.TaskAssignmentDto

suspend fun resetE2EFlow(
    api: RenvenixApiClient,
    parent: MutableState<SessionDto?>,
    childInvite: MutableState<ChildInviteDto?>,
    childInvitePreview: MutableState<ChildInvitePreviewDto?>,
    childSession: MutableState<SessionDto?>,
    assignment: MutableState<TaskAssignmentDto?>,
    pending: MutableState<TaskAssignmentDto?>,
    earnedText: MutableState<String>,
    message: MutableState<String>,
) {
    // Local state is cleared only after the server reset returns, so if it throws, local state
    // stays as it was.
    api.resetE2E()
    // With parent cleared, refreshPendingApprovals logs in again on its next call.
    parent.value = null
    childInvite.value = null
    childInvitePreview.value = null
    childSession.value = null
    assignment.value = null
    pending.value = null
    // Uses the same "kr opptjent" wording that approveTask writes.
    earnedText.value = "0 kr opptjent"
    message.value = "Testflyt nullstilt"
}

/*
 * Loads the parent's pending approvals and keeps the first one along with a status message,
 * logging in the fixed demo parent first when no parent session is held.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto
import no.renvenix.mobile.api.TaskAssignmentDto

suspend fun refreshPendingApprovals(
    api: RenvenixApiClient,
    parent: MutableState<SessionDto?>,
    pending: MutableState<TaskAssignmentDto?>,
    message: MutableState<String>,
) {
    // Reuses the stored session, or else logs in and caches the result so later calls skip the
    // login.
    val session = parent.value ?: api.loginParent("parent.e2e@demo.example").also {
        parent.value = it
    }
    val approvals = api.getPendingApprovals(session.userId)
    // Only the first pending approval is kept, and an empty list sets null.
    pending.value = approvals.firstOrNull()
    message.value = if (pending.value == null) {
        "Ingen venter på godkjenning"
    } else {
        "Venter på godkjenning: ${pending.value!!.title}"
    }
}

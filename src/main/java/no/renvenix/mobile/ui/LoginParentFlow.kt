package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto
import no.renvenix.mobile.api.TaskAssignmentDto

suspend fun loginParentFlow(
    api: RenvenixApiClient,
    parentState: MutableState<SessionDto?>,
    pendingState: MutableState<TaskAssignmentDto?>,
    messageState: MutableState<String>,
) {
    val parent = api.loginParent("parent.e2e@demo.example")
    parentState.value = parent
    // The double-bang is backed by the assignment above, which stores the session just before.
    val pending = api.getPendingApprovals(parentState.value!!.userId)
    // Only the first pending approval is kept; an empty list resets the state to null.
    pendingState.value = pending.firstOrNull()
    messageState.value = "Forelder logget inn"
}

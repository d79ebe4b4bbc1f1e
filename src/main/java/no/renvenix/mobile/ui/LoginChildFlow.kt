/*
 * Logs a child in with fixed arguments, stores the session, and makes the first fetched task the
 * current assignment.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto
import no.renvenix.mobile.api.TaskAssignmentDto

suspend fun loginChildFlow(
    api: RenvenixApiClient,
    childSessionState: MutableState<SessionDto?>,
    assignmentState: MutableState<TaskAssignmentDto?>,
    messageState: MutableState<String>,
) {
    val child = api.loginChild("Ola Nordmann", "1234")
    childSessionState.value = child
    // Throws if the returned session has no child ID, but only after that session has already been
    // stored.
    val tasks = api.getChildTasks(childSessionState.value!!.childId!!)
    // Keep the current assignment when the child has no tasks
    assignmentState.value = tasks.firstOrNull() ?: assignmentState.value
    messageState.value = "Barn logget inn"
}

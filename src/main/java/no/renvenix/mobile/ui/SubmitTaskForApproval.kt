/*
 * Records progress on the current assignment so it goes for approval, and stores the assignment
 * the server returns.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.TaskAssignmentDto

suspend fun submitTaskForApproval(
    api: RenvenixApiClient,
    assignment: MutableState<TaskAssignmentDto?>,
    message: MutableState<String>,
) {
    // Requires an assignment to be set, since a null value throws before any server call.
    val assignmentId = assignment.value!!.id
    val completed = api.recordProgress(assignmentId)
    assignment.value = completed
    message.value = "Sendt til godkjenning"
}

/*
 * Asks the API to assign a fixed suggestion key to the given child for the stored parent, then
 * saves the returned assignment and shows its title.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto
import no.renvenix.mobile.api.TaskAssignmentDto

suspend fun assignSuggestionFlow(
    api: RenvenixApiClient,
    child: SessionDto,
    parentState: MutableState<SessionDto?>,
    assignmentState: MutableState<TaskAssignmentDto?>,
    messageState: MutableState<String>,
) {
    // Throws before any request unless a parent session is already stored.
    val parent = parentState.value!!
    assignmentState.value = api.assignSuggestion(
        parentUserId = parent.userId,
        childId = child.childId!!,
        suggestionKey = "clean_room",
    )
    messageState.value = "Oppgave tildelt: ${assignmentState.value!!.title}"
}

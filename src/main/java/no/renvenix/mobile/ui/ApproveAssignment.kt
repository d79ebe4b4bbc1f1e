/*
 * Approves one assignment through the API and updates the local lists from the returned
 * assignment. That assignment's id is matched against each task's assignmentId.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.NotificationDto

internal suspend fun approveAssignment(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    assignmentId: String,
    pendingApprovals: MutableState<List<FamilyTask>>,
    familyTasks: MutableState<List<FamilyTask>>,
    adultProfile: MutableState<AdultProfile?>,
    notifications: MutableState<List<NotificationDto>>,
) {
    apiMessage.value = "Godkjenner..."
    runCatching { api.approve(assignmentId) }
        .onSuccess { updated ->
            pendingApprovals.value = pendingApprovals.value.filterNot { it.assignmentId == updated.id }
            familyTasks.value = familyTasks.value.map { task -> if (task.assignmentId == updated.id) updated.toFamilyTask() else task }
            // The notification refresh has its own runCatching, so a failure there keeps the old
            // list and the approval is still reported as done. A null profile sends an empty user
            // id.
            notifications.value = runCatching { api.getNotifications(adultProfile.value?.userId.orEmpty()) }.getOrDefault(notifications.value)
            apiMessage.value = "Oppgave godkjent."
        }
        .onFailure {
            apiMessage.value = "Klarte ikke å godkjenne akkurat nå."
        }
}

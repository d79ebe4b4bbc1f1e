/*
 * Rejects a task assignment on the server and, on success, updates local state: the assignment
 * leaves the pending approvals, its family task is rebuilt from the server's copy, and
 * notifications are reloaded for the current adult profile.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.NotificationDto

internal suspend fun rejectAssignment(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    assignmentId: String,
    pendingApprovals: MutableState<List<FamilyTask>>,
    familyTasks: MutableState<List<FamilyTask>>,
    adultProfile: MutableState<AdultProfile?>,
    notifications: MutableState<List<NotificationDto>>
) {
    apiMessage.value = "Avviser..."
    runCatching { api.reject(assignmentId) }.onSuccess { updated ->
        pendingApprovals.value = pendingApprovals.value.filterNot { it.assignmentId == updated.id }
        familyTasks.value = familyTasks.value.map { if (it.assignmentId == updated.id) updated.toFamilyTask() else it }
        // A failed notification fetch keeps the current list and does not turn the rejection into
        // a failure.
        notifications.value = runCatching { api.getNotifications(adultProfile.value?.userId.orEmpty()) }.getOrDefault(notifications.value)
        apiMessage.value = "Oppgave avvist."
    }.onFailure { apiMessage.value = "Klarte ikke å avvise akkurat nå." }
}

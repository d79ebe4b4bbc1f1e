/*
 * Submits a completed assignment after first setting a progress message. On success it replaces
 * the matching family task and reloads notifications before reporting success. A failed submit
 * leaves tasks and notifications untouched.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.NotificationDto

internal suspend fun recordProgress(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    assignmentId: String,
    familyTasks: MutableState<List<FamilyTask>>,
    childProfile: MutableState<ChildProfile?>,
    notifications: MutableState<List<NotificationDto>>
) {
    apiMessage.value = "Sender utført oppgave..."
    runCatching { api.recordProgress(assignmentId) }
        .onSuccess { assignment ->
            familyTasks.value =
                familyTasks.value.map { task ->
                    if (task.assignmentId == assignment.id) assignment.toFamilyTask() else task
                }
            val userId = childProfile.value?.userId.orEmpty()
            // A failed notification reload keeps the current list and still ends in the success
            // message.
            notifications.value = runCatching { api.getNotifications(userId) }.getOrDefault(notifications.value)
            apiMessage.value = "Oppgave sendt til godkjenning."
        }
        .onFailure {
            apiMessage.value = "Klarte ikke å sende oppgaven akkurat nå."
        }
}

/*
 * Marks one notification read through the API and replaces the matching entry in the shared list
 * with the returned copy; any thrown failure only sets apiMessage.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.NotificationDto

internal suspend fun markNotificationRead(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    notificationId: String,
    notifications: MutableState<List<NotificationDto>>
) {
    runCatching { api.markNotificationRead(notificationId) }
        .onSuccess { updatedNotification ->
            val current = notifications.value
            // Matches on the returned id, so an id absent from the list leaves every entry
            // unchanged.
            notifications.value =
                current.map { notification ->
                    if (notification.id == updatedNotification.id) updatedNotification else notification
                }
        }
        .onFailure {
            apiMessage.value = "Klarte ikke å markere varselet akkurat nå."
        }
}

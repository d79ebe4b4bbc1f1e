/*
 * Reloads notifications for an adult profile. On success it replaces the whole list and sets a
 * status message; on failure the old list stays and an error message is set.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.NotificationDto

internal suspend fun refreshNotifications(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    profile: AdultProfile,
    notifications: MutableState<List<NotificationDto>>
) {
    apiMessage.value = "Oppdaterer varsler..."
    runCatching { api.getNotifications(profile.userId) }
        .onSuccess { fetchedNotifications ->
            notifications.value = fetchedNotifications
            // Picks the message by count, for example 1 gives "1 varsel oppdatert." and 3 gives "3
            // varsler oppdatert."
            apiMessage.value =
                if (fetchedNotifications.isEmpty()) {
                    "Ingen varsler ennå."
                } else {
                    "${fetchedNotifications.size} ${if (fetchedNotifications.size == 1) "varsel" else "varsler"} oppdatert."
                }
        }
        .onFailure {
            apiMessage.value = "Klarte ikke å oppdatere varsler akkurat nå."
        }
}

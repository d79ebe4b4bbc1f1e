/*
 * Reloads the adult's pending approvals and replaces the whole list. It then refreshes
 * notifications and writes a status message based on the count.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.NotificationDto

internal suspend fun loadApprovals(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    profile: AdultProfile,
    pendingApprovals: MutableState<List<FamilyTask>>,
    notifications: MutableState<List<NotificationDto>>,
) {
    apiMessage.value = "Oppdaterer godkjenninger..."
    runCatching { api.getPendingApprovals(profile.userId) }
        .onSuccess { approvals ->
            pendingApprovals.value = approvals.map { it.toFamilyTask() }
            // A failed notification fetch falls back to the current list instead of failing the
            // whole load.
            notifications.value = runCatching { api.getNotifications(profile.userId) }.getOrDefault(notifications.value)
            // For example, three approvals give "3 oppgave(r) venter."
            apiMessage.value =
                if (approvals.isEmpty()) "Ingen oppgaver venter på godkjenning." else "${approvals.size} oppgave(r) venter."
        }
        .onFailure {
            apiMessage.value = "Klarte ikke å oppdatere godkjenninger akkurat nå."
        }
}

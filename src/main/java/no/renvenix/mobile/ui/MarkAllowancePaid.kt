/*
 * Marks one allowance period paid on the server, then swaps the returned period into the shared
 * list; the message state shows progress, then success or failure.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.AllowancePeriodDto
import no.renvenix.mobile.api.RenvenixApiClient

internal suspend fun markAllowancePaid(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    periodId: String,
    allowancePeriods: MutableState<List<AllowancePeriodDto>>
) {
    apiMessage.value = "Markerer utbetalt..."
    runCatching { api.markAllowancePaid(periodId) }.onSuccess { updated ->
        allowancePeriods.value = allowancePeriods.value.map { if (it.id == updated.id) updated else it }
        apiMessage.value = "Uke markert som utbetalt."
    }.onFailure { apiMessage.value = "Klarte ikke å markere utbetalt akkurat nå." }
}

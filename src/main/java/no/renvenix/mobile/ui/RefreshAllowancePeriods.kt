/*
 * Two loaders fetch a child's allowance periods and replace the whole shared list with the
 * server's answer; they differ only in the progress, success and failure messages they set. On
 * failure the old list stays as it was.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.AllowancePeriodDto
import no.renvenix.mobile.api.RenvenixApiClient

internal suspend fun refreshAllowancePeriods(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    childId: String,
    allowancePeriods: MutableState<List<AllowancePeriodDto>>
) {
    apiMessage.value = "Oppdaterer pott..."
    runCatching { api.getAllowancePeriods(childId) }.onSuccess { periods ->
        allowancePeriods.value = periods
        apiMessage.value = "Potten er oppdatert."
    }.onFailure { apiMessage.value = "Klarte ikke å oppdatere potten akkurat nå." }
}

internal suspend fun refreshChildRewards(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    childId: String,
    allowancePeriods: MutableState<List<AllowancePeriodDto>>
) {
    apiMessage.value = "Oppdaterer belønninger..."
    runCatching { api.getAllowancePeriods(childId) }
        .onSuccess { periods ->
            allowancePeriods.value = periods
            apiMessage.value = "Belønningene er oppdatert."
        }
        .onFailure {
            apiMessage.value = "Klarte ikke å oppdatere belønninger akkurat nå."
        }
}

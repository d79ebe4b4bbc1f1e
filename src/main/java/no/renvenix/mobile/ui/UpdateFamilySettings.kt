/*
 * Saves the family's currency and language on the server, then copies the values the server
 * returns into the adult profile, both in memory and in the session store.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.session.RenvenixSessionStore

internal suspend fun updateFamilySettings(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    profile: AdultProfile,
    currencyCode: String,
    preferredLanguage: String,
    adultProfile: MutableState<AdultProfile?>,
    sessionStore: RenvenixSessionStore
) {
    apiMessage.value = "Oppdaterer innstillinger..."
    runCatching { api.updateFamilySettings(profile.familyId, currencyCode, preferredLanguage) }.onSuccess { family ->
        val updatedProfile = profile.copy(
            preferredLanguage = family.preferredLanguage,
            currencyCode = family.defaultCurrencyCode
        )
        adultProfile.value = updatedProfile
        sessionStore.saveAdultSession(updatedProfile)
        apiMessage.value = "Innstillingene er oppdatert."
    }.onFailure { apiMessage.value = "Klarte ikke å oppdatere innstillingene akkurat nå." }
}

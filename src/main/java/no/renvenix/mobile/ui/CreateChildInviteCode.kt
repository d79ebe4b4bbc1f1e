/*
 * Requests a child invite code for the parent and stores it on the adult profile, both in Compose
 * state and in the session store.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.session.RenvenixSessionStore

internal suspend fun createChildInviteCode(
    api: RenvenixApiClient,
    profile: AdultProfile,
    apiMessage: MutableState<String>,
    adultProfile: MutableState<AdultProfile?>,
    store: RenvenixSessionStore
) {
    apiMessage.value = "Lager invitasjonskode..."
    runCatching {
        api.createChildInvite(parentUserId = profile.userId, label = "Familiekode")
    }.onSuccess { invite ->
        val updated = profile.copy(inviteCode = invite.code)
        adultProfile.value = updated
        // Both the state and the store get the same updated copy; on failure neither changes and
        // only the message is set.
        store.saveAdultSession(updated)
        apiMessage.value = "Invitasjonskoden er klar."
    }.onFailure {
        apiMessage.value = "Klarte ikke å lage invitasjon akkurat nå."
    }
}

/*
 * Claims a previewed child invite with the chosen display name, avatar and PIN, then builds a
 * ChildProfile from the returned session and passes it to onComplete. Only the claim call is
 * inside runCatching, and a failure clears isBusy and sets error.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient

internal class ChildProfileSetupAction(
    private val api: RenvenixApiClient,
    private val invite: PendingChildInvite,
    private val displayName: MutableState<String>,
    private val avatarKey: MutableState<String>,
    private val pin: MutableState<String>,
    private val onComplete: (ChildProfile) -> Unit,
    private val isBusy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            api.claimChildInvite(
                code = invite.code,
                displayName = displayName.value.trim(),
                avatarKey = avatarKey.value,
                pin = pin.value,
            )
        }
        result.onSuccess { session ->
            api.useSessionToken(session.token)
            isBusy.value = false
            onComplete(
                ChildProfile(
                    userId = session.userId,
                    childId = session.childId.orEmpty(),
                    familyId = session.familyId,
                    name = session.displayName,
                    familyName = invite.familyName,
                    avatarKey = avatarKey.value,
                    token = session.token,
                ),
            )
        }
        result.onFailure {
            isBusy.value = false
            error.value = "Klarte ikke å koble til familien akkurat nå."
        }
    }
}

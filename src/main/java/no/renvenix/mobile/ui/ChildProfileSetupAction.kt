package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient

internal class ChildProfileSetupAction(
    private val api: RenvenixApiClient,
    private val invite: PendingChildInvite,
    private val displayNameDelegate: MutableState<String>,
    private val avatarKeyDelegate: MutableState<String>,
    private val pinDelegate: MutableState<String>,
    private val onComplete: (ChildProfile) -> Unit,
    private val isBusyDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            // Only the display name is trimmed; the avatar key and PIN are sent as entered.
            api.claimChildInvite(
                code = invite.code,
                displayName = childProfileDisplayNameValue(displayNameDelegate).trim(),
                avatarKey = childProfileAvatarKeyValue(avatarKeyDelegate),
                pin = childProfilePinValue(pinDelegate),
            )
        }
        // The token is applied before busy is cleared and onComplete runs.
        result.onSuccess { session ->
            api.useSessionToken(session.token)
            setChildProfileBusy(isBusyDelegate, false)
            // childId becomes an empty string when the session has none. familyName comes from the
            // invite, and the avatar key is read from state again after the request.
            onComplete(
                ChildProfile(
                    userId = session.userId,
                    childId = session.childId.orEmpty(),
                    familyId = session.familyId,
                    name = session.displayName,
                    familyName = invite.familyName,
                    avatarKey = childProfileAvatarKeyValue(avatarKeyDelegate),
                    token = session.token,
                ),
            )
        }
        // Any failure, cancellation included, gives the same message.
        result.onFailure {
            setChildProfileBusy(isBusyDelegate, false)
            setChildProfileError(errorDelegate, "Klarte ikke å koble til familien akkurat nå.")
        }
    }
}

private fun childProfileDisplayNameValue(state: MutableState<String>) = state.value

private fun childProfileAvatarKeyValue(state: MutableState<String>) = state.value

private fun childProfilePinValue(state: MutableState<String>) = state.value

private fun setChildProfileBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setChildProfileError(state: MutableState<String?>, value: String?) {
    state.value = value
}

package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient

internal class AdultSignupRegisterAction(
    private val api: RenvenixApiClient,
    private val nameDelegate: MutableState<String>,
    private val emailDelegate: MutableState<String>,
    private val familyNameDelegate: MutableState<String>,
    private val onComplete: (AdultProfile) -> Unit,
    private val isBusyDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String>,
) {
    suspend operator fun invoke() {
        // runCatching catches every exception from registerParent, coroutine cancellation
        // included, so any failure ends in the same generic message.
        val result = runCatching {
            api.registerParent(
                adultSignupNameValue(nameDelegate).trim(),
                adultSignupEmailValue(emailDelegate).trim(),
                adultSignupFamilyNameValue(familyNameDelegate).trim(),
            )
        }
        // The token is applied to the client before busy is cleared and onComplete runs.
        result.onSuccess { session ->
            api.useSessionToken(session.token)
            setAdultSignupBusy(isBusyDelegate, false)
            // Family name and email are read from state again after the request, so they can
            // differ from what was sent if the fields changed meanwhile.
            onComplete(
                AdultProfile(
                    userId = session.userId,
                    familyId = session.familyId,
                    name = session.displayName,
                    familyName = adultSignupFamilyNameValue(familyNameDelegate).trim(),
                    email = adultSignupEmailValue(emailDelegate).trim(),
                    token = session.token,
                ),
            )
        }
        result.onFailure {
            setAdultSignupBusy(isBusyDelegate, false)
            setAdultSignupError(errorDelegate, "Klarte ikke å opprette familie akkurat nå.")
        }
    }
}

private fun adultSignupNameValue(state: MutableState<String>) = state.value

private fun adultSignupEmailValue(state: MutableState<String>) = state.value

private fun adultSignupFamilyNameValue(state: MutableState<String>) = state.value

private fun setAdultSignupBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setAdultSignupError(state: MutableState<String>, value: String) {
    state.value = value
}

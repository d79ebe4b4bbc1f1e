/*
 * Registers a parent account from the trimmed name, email and family-name fields and turns the
 * returned session into an AdultProfile for onComplete. Only the registerParent call is wrapped by
 * runCatching. Both branches clear isBusy, and only the failure branch writes error.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient

internal class AdultSignupRegisterAction(
    private val api: RenvenixApiClient,
    private val name: MutableState<String>,
    private val email: MutableState<String>,
    private val familyName: MutableState<String>,
    private val onComplete: (AdultProfile) -> Unit,
    private val isBusy: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            api.registerParent(
                name.value.trim(),
                email.value.trim(),
                familyName.value.trim(),
            )
        }
        result.onSuccess { session ->
            api.useSessionToken(session.token)
            isBusy.value = false
            onComplete(
                AdultProfile(
                    userId = session.userId,
                    familyId = session.familyId,
                    name = session.displayName,
                    familyName = familyName.value.trim(),
                    email = email.value.trim(),
                    token = session.token,
                ),
            )
        }
        result.onFailure {
            isBusy.value = false
            error.value = "Klarte ikke å opprette familie akkurat nå."
        }
    }
}

/*
 * Looks up a child invite by its already-normalized code and publishes the outcome into Compose
 * state for the entry screen.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient

internal class ChildInviteEntryPreviewAction(
    private val api: RenvenixApiClient,
    private val normalized: String,
    private val preview: MutableState<PendingChildInvite?>,
    private val isBusy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            api.previewChildInvite(normalized)
        }
        result.onSuccess { invite ->
            preview.value = PendingChildInvite(code = invite.code, familyName = invite.familyName)
            isBusy.value = false
        }
        result.onFailure {
            // Clearing preview on failure keeps an invite from an earlier lookup from staying on
            // screen.
            preview.value = null
            error.value = "Fant ikke invitasjonen."
            isBusy.value = false
        }
    }
}

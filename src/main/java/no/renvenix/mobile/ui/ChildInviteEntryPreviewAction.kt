package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient

internal class ChildInviteEntryPreviewAction(
    private val api: RenvenixApiClient,
    private val normalized: String,
    private val previewDelegate: MutableState<PendingChildInvite?>,
    private val isBusyDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
) {
    /**
     * The code sent is the normalized value captured when this action was built.
     */
    suspend operator fun invoke() {
        val result = runCatching {
            api.previewChildInvite(normalized)
        }
        result.onSuccess { preview ->
            setChildInvitePreview(
                previewDelegate,
                PendingChildInvite(code = preview.code, familyName = preview.familyName),
            )
            setChildInviteBusy(isBusyDelegate, false)
        }
        // A failed lookup clears any earlier preview, so an old invite is not shown next to the
        // error.
        result.onFailure {
            setChildInvitePreview(previewDelegate, null)
            setChildInviteError(errorDelegate, "Fant ikke invitasjonen.")
            setChildInviteBusy(isBusyDelegate, false)
        }
    }
}

private fun setChildInvitePreview(state: MutableState<PendingChildInvite?>, value: PendingChildInvite?) {
    state.value = value
}

private fun setChildInviteBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setChildInviteError(state: MutableState<String?>, value: String?) {
    state.value = value
}

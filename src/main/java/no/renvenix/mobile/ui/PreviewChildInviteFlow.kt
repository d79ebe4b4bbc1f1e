/*
 * Looks up an invite by its code, stores the returned preview and reports its family name; that
 * preview is what claimChildInviteFlow accepts.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.ChildInviteDto
import no.renvenix.mobile.api.ChildInvitePreviewDto
import no.renvenix.mobile.api.RenvenixApiClient

suspend fun RenvenixApiClient.previewChildInviteFlow(
    invite: ChildInviteDto,
    previewState: MutableState<ChildInvitePreviewDto?>,
    messageState: MutableState<String>,
) {
    previewState.value = previewChildInvite(invite.code)
    messageState.value = "Familie funnet: ${previewState.value!!.familyName}"
}

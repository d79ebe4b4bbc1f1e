/*
 * Claims the previewed invite's code with fixed arguments, stores the returned child session and
 * reports that session's display name in the message state.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.ChildInvitePreviewDto
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto

suspend fun RenvenixApiClient.claimChildInviteFlow(
    preview: ChildInvitePreviewDto,
    childSessionState: MutableState<SessionDto?>,
    messageState: MutableState<String>,
) {
    val child = claimChildInvite(preview.code, "Ola Nordmann", "spark", "1234")
    childSessionState.value = child
    messageState.value = "Barn koblet til: ${childSessionState.value!!.displayName}"
}

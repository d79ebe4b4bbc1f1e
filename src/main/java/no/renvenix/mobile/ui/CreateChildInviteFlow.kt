/*
 * Creates an invite for the given parent with a fixed name, keeps it in invite state and reports
 * its code, which previewChildInviteFlow later reads from the invite.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.ChildInviteDto
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto

suspend fun createChildInviteFlow(
    api: RenvenixApiClient,
    parent: SessionDto,
    childInviteState: MutableState<ChildInviteDto?>,
    messageState: MutableState<String>,
) {
    childInviteState.value = api.createChildInvite(parent.userId, "Ola Nordmann")
    messageState.value = "Invitasjon opprettet: ${childInviteState.value!!.code}"
}

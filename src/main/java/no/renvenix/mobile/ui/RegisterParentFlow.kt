/*
 * Registers the fixed demo parent and family on the server and stores the returned session as the
 * current parent.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto

suspend fun registerParentFlow(
    api: RenvenixApiClient,
    parent: MutableState<SessionDto?>,
    message: MutableState<String>,
) {
    parent.value = api.registerParent("Nora Hansen", "parent.e2e@demo.example", "Testfamilien")
    message.value = "Forelder opprettet"
}

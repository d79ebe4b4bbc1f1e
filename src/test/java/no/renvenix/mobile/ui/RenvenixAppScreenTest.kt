/*
 * Drives the whole RenvenixAppScreen under Robolectric against an in-process API through three
 * entry paths: a saved parent session, adult signup with onboarding, and a child joining by invite
 * code. Each test seeds data through the shared api client, composes the screen with the store and
 * that client, acts by visible label, then checks what the store saved and what the API reports.
 */
package no.renvenix.mobile.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import no.renvenix.mobile.awaitText
import no.renvenix.mobile.saveSession
import no.renvenix.mobile.sessionStore
import no.renvenix.mobile.startStub
import no.renvenix.mobile.tap
import no.renvenix.mobile.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RenvenixAppScreenTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own server and store;
     * first is the server, stopped after each test and read for headers, and second is the client
     * that the screen and the test share.
     */
    private val stub = startStub()
    private val api = stub.second
    private val store = sessionStore()

    @After
    fun stop() = stub.first.stop()

    @Test
    fun savedParentSessionOpensParentModeWithItsToken() = runComposeUiTest {
        val parent = runBlocking { api.registerParent("Nora", "nora@example.test", "Hansen") }
        store.saveSession(parent)
        setContent { RenvenixAppScreen(store, api) }
        awaitText("Nora · Hansen")
        awaitText("Ingen varsler ennå.")
        // lastAuthorization keeps only the latest request's header, so this checks that the
        // screen's most recent call carried the saved token.
        assertEquals("Bearer ${parent.token}", stub.first.lastAuthorization)
    }

    @Test
    fun adultSignupCreatesTheFamilyAndLeadsThroughOnboarding() = runComposeUiTest {
        setContent { RenvenixAppScreen(store, api) }
        tap("Jeg er voksen")
        type("Ditt navn", "Nora")
        type("Familienavn", "Hansen")
        tap("Opprett familie")
        // The first submit has no email and must fail while keeping the typed names, because the
        // second submit reuses them without retyping.
        awaitText("Klarte ikke å opprette familie akkurat nå.")
        type("E-post", "nora@example.test")
        tap("Opprett familie")
        awaitText("Neste")
        tap("Neste")
        tap("Neste")
        tap("Kom i gang")
        awaitText("Nora · Hansen")
        val saved = store.load()!!
        assertEquals(listOf("parent", "nora@example.test"), listOf(saved.role, saved.email))
        // A fresh parent login must resolve to the same user as the saved session.
        assertEquals(saved.userId, runBlocking { api.loginParent("nora@example.test") }.userId)
    }

    @Test
    fun childFindsTheFamilyByCodeAndSetsUpAProfile() = runComposeUiTest {
        val parent = runBlocking { api.registerParent("Nora", "nora@example.test", "Hansen") }
        val code = runBlocking { api.createChildInvite(parent.userId, null) }.code
        setContent { RenvenixAppScreen(store, api) }
        tap("Jeg er barn eller ungdom")
        type("Invitasjonskode", "NOPE")
        tap("Finn familien")
        awaitText("Fant ikke invitasjonen.")
        // The padded, lowercased form of the real code must still find the family.
        type("Invitasjonskode", "  ${code.lowercase()} ")
        tap("Finn familien")
        awaitText("Familie: Hansen")
        tap("Fortsett")
        type("Ditt navn", "Ola")
        tap("Bli med")
        // This join has neither an avatar nor a PIN and must fail; the Hjerte avatar tapped next
        // is the one saved as "heart".
        awaitText("Klarte ikke å koble til familien akkurat nå.")
        tap("Hjerte")
        type("PIN-kode", "1234")
        tap("Bli med")
        awaitText("Neste")
        tap("Neste")
        tap("Kom i gang")
        awaitText("Ola · Hansen")
        assertEquals("claimed", runBlocking { api.previewChildInvite(code) }.status)
        val saved = store.load()!!
        assertEquals(listOf("child", "heart", parent.familyId), listOf(saved.role, saved.avatarKey, saved.familyId))
    }
}

/*
 * Drives the app in parent mode against a stub server. Each test instance registers the parent
 * Nora and saves her session before the screen starts; helpers add a child through the API or put
 * a money task into pending approval. The tests cover adding a task before and after a child
 * exists, using a suggestion, and approving and rejecting with the tab badge, with and without
 * failing notification calls. They also cover the invite code, the allowance pot, notifications,
 * settings and sign-out, and they check results against the server through the same api where they
 * can.
 */
package no.renvenix.mobile.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import no.renvenix.mobile.awaitText
import no.renvenix.mobile.failingNotifications
import no.renvenix.mobile.saveSession
import no.renvenix.mobile.sessionStore
import no.renvenix.mobile.startStub
import no.renvenix.mobile.tap
import no.renvenix.mobile.tapTag
import no.renvenix.mobile.type
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ParentModeTest {
    private val stub = startStub()
    private val api = stub.second
    private val store = sessionStore()
    private val parent = runBlocking { api.registerParent("Nora", "nora@example.test", "Hansen") }

    init {
        store.saveSession(parent)
    }

    @After
    fun stop() = stub.first.stop()

    /**
     * Makes the child through the API without the invite flow and returns its childId.
     */
    private fun addChild() = runBlocking { api.createChild(parent.userId, "Ola", "1234") }.childId

    /** A money task sent by the child, waiting for approval. */
    private fun pendingTask(title: String, childId: String) = runBlocking {
        val template = api.createTaskTemplate(parent.familyId, title, "money", 2500, null, null, null, "sun")
        // One progress record meets a required count of 1, so the task goes straight to pending
        // approval; the returned assignment's id is what the approval cards are tagged with.
        api.recordProgress(api.createTaskAssignment(childId, template.id).id)
    }

    @Test
    fun addFamilyTaskWithMoneyReward() = runComposeUiTest {
        setContent { RenvenixAppScreen(store, api) }
        tapTag("tab-Tasks")
        type("Tittel", "Støvsuge")
        type("Beløp (kr)", "25")
        tap("Legg til oppgave")
        // With no child yet, the task is kept for later assignment, and the message says so
        // instead of giving a count.
        awaitText("Oppgaven er klar og kan tildeles når et familiemedlem blir med.")
        val childId = addChild()
        // Beløp is not typed again, yet the second task is asserted at 2500 with colour blue, so
        // the amount field keeps its value after the first task is added.
        type("Tittel", "Vaske bilen")
        tap("Legg til oppgave")
        awaitText("Oppgaven er lagt til for 1 familiemedlem.")
        // single() shows that only the second task was assigned to Ola; the first, made before he
        // existed, is not on his list.
        val task = runBlocking { api.getChildTasks(childId) }.single()
        assertEquals(listOf<Any>("Vaske bilen", 2500L, "blue"), listOf(task.title, task.rewardAmountMinor, task.colorToken))
        awaitText("25 kr")
    }

    @Test
    fun addSuggestionLeavesTheList() = runComposeUiTest {
        val childId = addChild()
        setContent { RenvenixAppScreen(store, api) }
        tapTag("tab-Tasks")
        tap("Bruk forslaget", insideTag = "suggestion-clean_room")
        awaitText("Forslaget er lagt til for 1 familiemedlem.")
        // A suggestion that has been used is removed from the list.
        onNodeWithTag("suggestion-clean_room").assertDoesNotExist()
        awaitText("Rydde rommet")
        assertEquals("Rydde rommet", runBlocking { api.getChildTasks(childId) }.single().title)
    }

    @Test
    fun approvalsApproveAndReject() = runComposeUiTest {
        val childId = addChild()
        val first = pendingTask("Støvsuge", childId)
        val second = pendingTask("Vaske bilen", childId)
        setContent { RenvenixAppScreen(store, api) }
        tapTag("tab-Approvals")
        awaitText("2 oppgave(r) venter.")
        // useUnmergedTree reaches the badge text inside the tab's merged node; the count of 2
        // matches the two pending tasks.
        onNodeWithTag("badge-Approvals", useUnmergedTree = true).assertTextEquals("2")
        tap("Godkjenn", insideTag = "task-${first.id}")
        awaitText("Oppgave godkjent.")
        // An approved card leaves the list, and after the rejection the badge is gone because
        // nothing is pending.
        onNodeWithTag("task-${first.id}").assertDoesNotExist()
        tap("Avvis", insideTag = "task-${second.id}")
        awaitText("Oppgave avvist.")
        onNodeWithTag("badge-Approvals", useUnmergedTree = true).assertDoesNotExist()
        assertEquals(listOf("approved", "rejected"), runBlocking { api.getChildTasks(childId) }.map { it.status })
    }

    @Test
    fun approvalsKeepTheirOutcomeWhenNotificationsFail() = runComposeUiTest {
        val childId = addChild()
        val first = pendingTask("Støvsuge", childId)
        val second = pendingTask("Vaske bilen", childId)
        val (proxy, failing) = failingNotifications(stub.first)
        setContent { RenvenixAppScreen(store, failing) }
        // The notification refresh at start fails through the proxy and shows this message, yet
        // approval and rejection below still reach the stub.
        awaitText("Klarte ikke å oppdatere varsler akkurat nå.")
        tapTag("tab-Approvals")
        awaitText("2 oppgave(r) venter.")
        tap("Godkjenn", insideTag = "task-${first.id}")
        awaitText("Oppgave godkjent.")
        tap("Avvis", insideTag = "task-${second.id}")
        awaitText("Oppgave avvist.")
        proxy.stop(0)
    }

    @Test
    fun membersInviteCodeAndPot() = runComposeUiTest {
        val childId = addChild()
        // One approved task of 2500 gives the 25 kr pot checked below.
        runBlocking { api.approve(pendingTask("Støvsuge", childId).id) }
        setContent { RenvenixAppScreen(store, api) }
        tapTag("tab-Members")
        tap("Lag invitasjonskode")
        // The code is awaited in the saved session, where the screen stores it, and is then
        // checked both on the screen and on the server as pending.
        waitUntil(timeoutMillis = 10_000) { store.load()!!.inviteCode != null }
        val code = store.load()!!.inviteCode!!
        onNodeWithTag("invite-code").assertTextEquals("Invitasjonskode: $code")
        assertEquals("pending", runBlocking { api.previewChildInvite(code) }.status)
        awaitText("Pott: 25 kr · ikke utbetalt")
        tap("Marker utbetalt")
        // Marking the pot paid pays out the full 25 kr.
        awaitText("Pott: 25 kr · utbetalt 25 kr")
    }

    @Test
    fun notificationsAreShownAndMarkedRead() = runComposeUiTest {
        pendingTask("Støvsuge", addChild())
        setContent { RenvenixAppScreen(store, api) }
        // The pending task produces the parent's one notification; marking it read is then checked
        // on the server through the unread-only query.
        awaitText("1 varsel oppdatert.")
        awaitText("Ny oppgave til godkjenning")
        tap("Marker som lest")
        waitUntil(timeoutMillis = 10_000) { runBlocking { api.getNotifications(parent.userId, unreadOnly = true) }.isEmpty() }
        // After the notification is marked read, the line with the child's name and the task title
        // is still awaited on the screen.
        awaitText("Ola: Støvsuge")
    }

    @Test
    fun settingsChangeOnTheServerAndInTheSession() = runComposeUiTest {
        setContent { RenvenixAppScreen(store, api) }
        tapTag("tab-More")
        type("Valuta", "EUR")
        type("Språk", "en-GB")
        tap("Lagre innstillinger")
        awaitText("Innstillingene er oppdatert.")
        // An update with both arguments null changes nothing and returns the current settings,
        // which reads them back from the server.
        val family = runBlocking { api.updateFamilySettings(parent.familyId, null, null) }
        assertEquals(listOf("EUR", "en-GB"), listOf(family.defaultCurrencyCode, family.preferredLanguage))
        // The saved session is updated too, so the new currency and language are kept in the
        // stored session.
        assertEquals(listOf("EUR", "en-GB"), store.load()!!.run { listOf(currencyCode, preferredLanguage) })
    }

    @Test
    fun signOutReturnsToRoleSelection() = runComposeUiTest {
        setContent { RenvenixAppScreen(store, api) }
        tapTag("tab-More")
        tap("Logg ut")
        awaitText("Velkommen til Renvenix")
        // Signing out clears the stored session as well as returning to role selection.
        assertNull(store.load())
    }
}

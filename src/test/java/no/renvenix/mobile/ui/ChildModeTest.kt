/*
 * Drives the app in child mode. Each test instance starts a stub server, registers a parent, makes
 * one money template, and claims an invite as the child Ola, then saves the child's session so
 * that RenvenixAppScreen opens as that child. The tests check that the family template appears as
 * a task and can be sent for approval, even when notification calls fail. They also check that
 * approved rewards and the allowance pot show on the Rewards tab, and that the profile shows the
 * child and signs out.
 */
package no.renvenix.mobile.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import no.renvenix.mobile.awaitText
import no.renvenix.mobile.failingNotifications
import no.renvenix.mobile.design.TaskColorToken
import no.renvenix.mobile.saveSession
import no.renvenix.mobile.sessionStore
import no.renvenix.mobile.startStub
import no.renvenix.mobile.tap
import no.renvenix.mobile.tapTag
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChildModeTest {
    private val stub = startStub()
    private val api = stub.second
    private val store = sessionStore()
    private val parent = runBlocking { api.registerParent("Nora", "nora@example.test", "Hansen") }
    /**
     * The template is made before the child joins, yet the child still gets it as a task, as the
     * first test checks.
     */
    private val template = runBlocking { api.createTaskTemplate(parent.familyId, "Støvsuge", "money", 2500, null, null, null, "sun") }
    private val child = runBlocking { api.claimChildInvite(api.createChildInvite(parent.userId, null).code, "Ola", "spark", "1234") }
    private val childId = child.childId!!

    init {
        // Runs after all the field initializers, so the child has already been claimed; the spark
        // avatar is saved so that the profile can show it.
        store.saveSession(child, avatarKey = "spark")
    }

    @After
    fun stop() = stub.first.stop()

    @Test
    fun familyTemplatesBecomeTasksThatAreSentForApproval() = runComposeUiTest {
        setContent { RenvenixAppScreen(store, api) }
        // 0 av 1 is a progress count of zero against the template's required count of 1.
        awaitText("Ikke startet · 0 av 1")
        val task = runBlocking { api.getChildTasks(childId) }.single()
        assertEquals(template.id, task.taskTemplateId)
        // Send buttons are tagged send-<taskId>, so the task id is read from the server first.
        tapTag("send-${task.id}")
        awaitText("Oppgave sendt til godkjenning.")
        awaitText("Venter på godkjenning · 1 av 1")
        // The sent task must be on the parent's pending list on the server, not only shown as sent
        // on the screen.
        assertEquals(listOf(task.id), runBlocking { api.getPendingApprovals(parent.userId) }.map { it.id })
    }

    @Test
    fun sentTaskKeepsItsOutcomeWhenNotificationsFail() = runComposeUiTest {
        // The screen talks through the proxy client, while the test's own api still reaches the
        // stub directly to read the task id.
        val (proxy, failing) = failingNotifications(stub.first)
        setContent { RenvenixAppScreen(store, failing) }
        awaitText("Ikke startet · 0 av 1")
        tapTag("send-${runBlocking { api.getChildTasks(childId) }.single().id}")
        awaitText("Oppgave sendt til godkjenning.")
        awaitText("Venter på godkjenning · 1 av 1")
        proxy.stop(0)
    }

    @Test
    fun rewardsShowApprovedTasksAndThePot() = runComposeUiTest {
        // The task is created, progressed and approved before the screen starts, so the Rewards
        // tab shows it as earned from its first load.
        val task = runBlocking { api.createTaskAssignment(childId, template.id).also { api.recordProgress(it.id); api.approve(it.id) } }
        setContent { RenvenixAppScreen(store, api) }
        tapTag("tab-Rewards")
        awaitText("1 belønning klar", tag = "earned-amount")
        awaitText("0 belønninger igjen")
        // 2500 minor units show as 25 kr, and the pot is not yet paid.
        awaitText("Pott: 25 kr · ikke utbetalt")
        awaitText("Godkjent")
        // Captures the progress blocks and checks that the middle pixel has the sun token's base
        // colour, the colour the template was made with.
        val blocks = onNodeWithTag("task-progress-${task.id}").captureToImage().toPixelMap()
        assertEquals(Color(TaskColorToken.Sun.base), blocks[blocks.width / 2, blocks.height / 2])
    }

    @Test
    fun profileShowsTheChildAndSignsOut() = runComposeUiTest {
        setContent { RenvenixAppScreen(store, api) }
        tapTag("tab-Profile")
        awaitText("Familie: Hansen")
        // Gnist is what the screen shows for the spark avatar key saved in init.
        awaitText("Gnist")
        tap("Logg ut")
        awaitText("Velkommen til Renvenix")
        // Signing out clears the stored session as well as the screen.
        assertNull(store.load())
    }
}

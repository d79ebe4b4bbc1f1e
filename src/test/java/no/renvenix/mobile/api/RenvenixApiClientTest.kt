/*
 * Exercises RenvenixApiClient against a stub server, covering registration and login, child
 * invites, task templates and assignments, and the progress, approval and allowance cycle. It also
 * covers notifications, reset and the JSON mappers. JUnit makes a new instance, and with it a new
 * server, for every test method, so each test starts from an empty server; @After stops that
 * server. Refusals are checked through refused, which expects the client to throw an
 * IllegalStateException whose message starts with the HTTP status followed by the JSON error body.
 */
package no.renvenix.mobile.api

import kotlinx.coroutines.runBlocking
import no.renvenix.mobile.startStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenvenixApiClientTest {
    private val stub = startStub()
    private val api = stub.second

    @After
    fun stop() = stub.first.stop()

    private fun refused(status: Int, call: suspend () -> Unit) {
        // runCatching around runBlocking captures whatever the suspend call throws; a call that
        // succeeds leaves error null, which fails the assertion, and the assertion message shows
        // the error's toString.
        val error = runCatching { runBlocking { call() } }.exceptionOrNull()
        // The prefix pins both the status and the body's shape, so a duplicate email must give a
        // message that begins HTTP 409: {"error".
        assertTrue("$error", error is IllegalStateException && error.message!!.startsWith("HTTP $status: {\"error\""))
    }

    @Test
    fun parentRegistersLogsInAndChangesSettings() = runBlocking {
        val parent = api.registerParent("Nora", "nora@example.test", "Hansen")
        assertEquals("parent", parent.role)
        // Login by email alone returns the same user id that registration gave.
        assertEquals(parent.userId, api.loginParent("nora@example.test").userId)
        // A null argument leaves that setting unchanged: the first update sets EUR and keeps
        // nb-NO, and the second sets en-GB and keeps EUR.
        val family = api.updateFamilySettings(parent.familyId, "EUR", null)
        assertEquals(listOf("EUR", "nb-NO"), listOf(family.defaultCurrencyCode, family.preferredLanguage))
        assertEquals("EUR", api.updateFamilySettings(parent.familyId, null, "en-GB").defaultCurrencyCode)
        // Registering an email already in use is refused with 409, and logging in with an unknown
        // email is refused with 404.
        refused(409) { api.registerParent("Other", "nora@example.test", "Other") }
        refused(404) { api.loginParent("nobody@example.test") }
    }

    @Test
    fun childrenJoinByInviteOrAreCreated() = runBlocking {
        val parent = api.registerParent("Nora", "nora@example.test", "Hansen")
        val invite = api.createChildInvite(parent.userId, "Ola")
        // A new invite carries its label, the pending status and the family name, and its URL ends
        // with the code; a null label stays null.
        assertEquals(listOf("Ola", "pending", "Hansen"), listOf(invite.label, invite.status, invite.familyName))
        assertTrue(invite.inviteUrl.endsWith(invite.code))
        assertNull(api.createChildInvite(parent.userId, null).label)
        assertEquals(parent.familyId, api.previewChildInvite(invite.code).familyId)
        // Claiming an invite makes a child in the inviting family and turns the invite to claimed,
        // so a second claim of the same code gets 409.
        val child = api.claimChildInvite(invite.code, "Ola", "spark", "1234")
        assertEquals(listOf("child", parent.familyId), listOf(child.role, child.familyId))
        assertEquals("claimed", api.previewChildInvite(invite.code).status)
        refused(409) { api.claimChildInvite(invite.code, "Ola", "spark", "1234") }
        refused(404) { api.previewChildInvite("UNKNOWN") }
        // Children log in by name and PIN, and a wrong PIN is answered with the same 404 as an
        // unknown child.
        assertEquals(child.childId, api.loginChild("Ola", "1234").childId)
        refused(404) { api.loginChild("Ola", "9999") }
        // createChild adds a child directly and echoes its PIN. getFamilyChildren lists the
        // children in the order they were made, with a null avatar for the child made without one.
        assertEquals("4321", api.createChild(parent.userId, "Kari", "4321").pin)
        val children = api.getFamilyChildren(parent.familyId)
        assertEquals(listOf("Ola" to "spark", "Kari" to null), children.map { it.displayName to it.avatarKey })
    }

    @Test
    fun templatesAreMadeAndAssigned() = runBlocking {
        val parent = api.registerParent("Nora", "nora@example.test", "Hansen")
        val child = api.createChild(parent.userId, "Ola", "1234")
        // After the reward type come the amount in minor units, screen-time minutes, points, a
        // custom label and a color token. A money template of 2500 gets NOK as its currency
        // without one being passed, and its other reward fields stay null.
        val money = api.createTaskTemplate(parent.familyId, "Støvsuge", "money", 2500, null, null, null, "sun")
        assertEquals(listOf<Any?>(2500L, "NOK", null, null, null), money.run { listOf(rewardAmountMinor, rewardCurrencyCode, rewardScreenTimeMinutes, rewardPoints, rewardLabel) })
        // A template that is not a money reward still reports rewardAmountMinor as 0, and its
        // requiredCount of 3 is kept.
        val screen = api.createTaskTemplate(parent.familyId, "Lese", "screen_time", null, 30, null, null, "mint", requiredCount = 3)
        assertEquals(listOf<Any?>(0L, 30, 3), listOf(screen.rewardAmountMinor, screen.rewardScreenTimeMinutes, screen.requiredCount))
        assertEquals(150, api.createTaskTemplate(parent.familyId, "Bake", "points", null, null, 150, null, "sky").rewardPoints)
        // Passing approvalMode = null gives on_completion.
        val custom = api.createTaskTemplate(parent.familyId, "Vaske bil", "custom", null, null, null, "Kino", "berry", approvalMode = null)
        assertEquals(listOf("Kino", "on_completion"), listOf(custom.rewardLabel, custom.approvalMode))
        // A title of only a space is refused with 400.
        refused(400) { api.createTaskTemplate(parent.familyId, " ", "money", 1, null, null, null, "sun") }
        // The clean_room suggestion becomes a template of 2000 minor units; together with the four
        // templates above, that makes five.
        assertEquals(2000L, api.createTaskTemplateFromSuggestion(parent.familyId, "clean_room").rewardAmountMinor)
        assertEquals(5, api.getTaskTemplates(parent.familyId).size)
        // Assigning a template to the family makes one assignment per child, here only Ola, and it
        // starts as not_started.
        val assigned = api.assignTaskTemplateToFamily(parent.familyId, money.id).single()
        assertEquals(listOf(child.childId, money.id, "not_started"), listOf(assigned.childId, assigned.taskTemplateId, assigned.status))
        api.createTaskAssignment(child.childId, screen.id)
        assertEquals("Rydde rommet", api.assignSuggestion(parent.userId, child.childId, "clean_room").title)
        // Tasks are listed in the order they were assigned: the family assignment, then the direct
        // assignment, then the suggestion.
        assertEquals(listOf("Støvsuge", "Lese", "Rydde rommet"), api.getChildTasks(child.childId).map { it.title })
        // An unknown child id gets 404.
        refused(404) { api.createTaskAssignment("child-0", screen.id) }
    }

    @Test
    fun progressApprovalNotificationsAndPeriods() = runBlocking {
        val parent = api.registerParent("Nora", "nora@example.test", "Hansen")
        val child = api.claimChildInvite(api.createChildInvite(parent.userId, null).code, "Ola", "spark", "1234")
        val childId = child.childId!!
        // requiredCount = 2 needs two progress records. The first moves the task to in_progress
        // with a count of 1, and the second moves it to pending_approval, which puts it on the
        // parent's pending list.
        val template = api.createTaskTemplate(parent.familyId, "Støvsuge", "money", 2500, null, null, null, "sun", requiredCount = 2)
        val task = api.createTaskAssignment(childId, template.id)
        assertEquals(listOf("in_progress", "1"), api.recordProgress(task.id).run { listOf(status, "$registeredCount") })
        assertEquals("pending_approval", api.recordProgress(task.id).status)
        assertEquals(listOf(task.id), api.getPendingApprovals(parent.userId).map { it.id })
        // Approval records approvedCount 2 and removes the task from pending. The 2500 reward
        // lands in a single open NOK allowance period, and marking that period paid sets
        // paidAmountMinor to the full 2500.
        assertEquals(listOf("approved", "2"), api.approve(task.id).run { listOf(status, "$approvedCount") })
        assertTrue(api.getPendingApprovals(parent.userId).isEmpty())
        val period = api.getAllowancePeriods(childId).single()
        assertEquals(listOf<Any>("open", 2500L, 0L, "NOK"), period.run { listOf(status, totalAmountMinor, paidAmountMinor, currencyCode) })
        assertEquals(listOf<Any>("paid", 2500L), api.markAllowancePaid(period.id).run { listOf(status, paidAmountMinor) })

        val second = api.assignSuggestion(parent.userId, childId, "clean_room")
        api.recordProgress(second.id)
        // A rejection also notifies the child, and the child's list puts task_rejected before
        // task_approved.
        assertEquals("rejected", api.reject(second.id).status)
        assertEquals(listOf("task_rejected", "task_approved"), api.getNotifications(child.userId).map { it.type })
        // The parent has two unread notifications after the two tasks were sent; marking one read
        // leaves one unread, while the full list still holds two.
        val unread = api.getNotifications(parent.userId, unreadOnly = true)
        assertEquals(2, unread.size)
        assertTrue(api.markNotificationRead(unread.first().id).isRead)
        assertEquals(1, api.getNotifications(parent.userId, unreadOnly = true).size)
        assertEquals(2, api.getNotifications(parent.userId).size)
    }

    @Test
    fun resetForgetsEverything() = runBlocking {
        val parent = api.registerParent("Nora", "nora@example.test", "Hansen")
        // After resetE2E the server holds nothing, so both the parent's email and the family
        // answer 404.
        api.resetE2E()
        refused(404) { api.loginParent("nora@example.test") }
        refused(404) { api.getFamilyChildren(parent.familyId) }
    }

    @Test
    fun mappersTurnBlanksAndNullsIntoNull() {
        // The mappers treat blank strings like null. A childId of one space, an empty label, an
        // empty avatarKey and an empty rewardLabel all map to null, as do JSON nulls in the
        // numeric reward fields.
        assertNull(JSONObject("""{"userId":"u","role":"child","displayName":"d","familyId":"f","childId":" ","token":"t"}""").toSession().childId)
        assertNull(JSONObject("""{"code":"c","inviteUrl":"u","familyName":"f","label":"","status":"s"}""").toChildInvite().label)
        assertNull(JSONObject("""{"id":"c","familyId":"f","displayName":"d","avatarKey":""}""").toChild().avatarKey)
        val template = JSONObject(
            """{"id":"t","familyId":"f","title":"x","rewardType":"custom","rewardAmountMinor":0,"rewardCurrencyCode":"NOK",
            "rewardScreenTimeMinutes":null,"rewardPoints":null,"rewardLabel":"","colorToken":"sun","requiredCount":1,"approvalMode":"a"}""",
        ).toTaskTemplate()
        assertEquals(listOf(null, null, null), listOf(template.rewardScreenTimeMinutes, template.rewardPoints, template.rewardLabel))
    }
}

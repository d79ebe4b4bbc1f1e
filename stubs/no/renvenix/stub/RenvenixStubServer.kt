/*
 * Stand-in for the Renvenix API server, which can't be had here. It serves the routes that
 * RenvenixApiClient calls (shared/API.md), keeps everything in memory and computes every answer
 * from what was sent before. Answers carry the keys that the client's mappers in api/ read; an
 * error is a status outside 2xx with {"error": "..."}. Tests start it in-process on port 0;
 * main() starts it on its own.
 */
package no.renvenix.stub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * One handler on the root context answers every request: it parses the body as a JSON object (a
 * blank body becomes {}), adds each query parameter to that object as a decoded string, and hands
 * the method, path and object to dispatch. Dispatch tries the routes registered in init in order
 * and runs the first one whose method and path segments match. Handlers read and change the linked
 * maps, which keep insertion order, and newId draws every id from one counter. An ApiError sets
 * the response status, any other exception gives 400, and success gives 200.
 */
class RenvenixStubServer(port: Int = 0) {
    private class ApiError(val status: Int, message: String) : Exception(message)

    private class Route(val method: String, val pattern: List<String>, val handle: (List<String>, JSONObject) -> Any)

    private class Suggestion(val title: String, val rewardType: String, val amountMinor: Long, val minutes: Int?, val colorToken: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = mutableListOf<Route>()
    private var nextId = 0
    private val families = linkedMapOf<String, JSONObject>()
    private val parents = linkedMapOf<String, JSONObject>()
    private val children = linkedMapOf<String, JSONObject>()
    private val invites = linkedMapOf<String, JSONObject>()
    private val templates = linkedMapOf<String, JSONObject>()
    private val assignments = linkedMapOf<String, JSONObject>()
    private val notifications = linkedMapOf<String, JSONObject>()
    private val periods = linkedMapOf<String, JSONObject>()

    // The same keys as the app's TaskSuggestion list.
    private val suggestions = mapOf(
        "clean_room" to Suggestion("Rydde rommet", "money", 2000, null, "sun"),
        "dishwasher" to Suggestion("Tømme oppvaskmaskin", "money", 4000, null, "blue"),
        "dog_walk" to Suggestion("Gå tur med hunden", "screen_time", 0, 30, "mint"),
    )

    /** The Authorization header of the latest request, so a test can see which token the app sends. */
    @Volatile
    var lastAuthorization: String? = null
        private set

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): RenvenixStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    init {
        server.createContext("/") { exchange ->
            lastAuthorization = exchange.requestHeaders.getFirst("Authorization")
            val (status, answer) = try {
                val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
                // Query parameters join the body, so a handler reads both the same way.
                exchange.requestURI.rawQuery?.split('&')?.forEach {
                    request.put(it.substringBefore('='), URLDecoder.decode(it.substringAfter('='), "UTF-8"))
                }
                200 to dispatch(exchange.requestMethod, exchange.requestURI.path, request)
            } catch (e: ApiError) {
                e.status to JSONObject().put("error", e.message)
            } catch (e: Exception) {
                400 to JSONObject().put("error", e.toString())
            }
            val bytes = answer.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }

        on("POST", "e2e/reset") { _, _ ->
            listOf(families, parents, children, invites, templates, assignments, notifications, periods).forEach { it.clear() }
            JSONObject()
        }
        on("POST", "auth/register-parent") { _, body ->
            val email = body.required("email")
            if (parents.values.any { it.getString("email") == email }) throw ApiError(409, "email is taken")
            val family = save(
                families,
                JSONObject().put("id", newId("family")).put("name", body.required("familyName"))
                    .put("defaultCurrencyCode", "NOK").put("preferredLanguage", "nb-NO"),
            )
            val parent = JSONObject().put("userId", newId("user")).put("role", "parent").put("email", email)
                .put("displayName", body.required("displayName")).put("familyId", family.getString("id"))
            parents[parent.getString("userId")] = parent
            session(parent)
        }
        on("POST", "auth/login-parent") { _, body ->
            session(parents.values.firstOrNull { it.getString("email") == body.required("email") } ?: throw ApiError(404, "unknown login"))
        }
        on("PATCH", "families/{}/settings") { (familyId), body ->
            val family = find(families, familyId)
            listOf("defaultCurrencyCode", "preferredLanguage").forEach { key ->
                if (!body.isNull(key)) family.put(key, body.getString(key))
            }
            familyAnswer(family)
        }
        on("POST", "parents/{}/children") { (parentUserId), body ->
            val child = newChild(find(parents, parentUserId).getString("familyId"), body.required("displayName"), null, body.required("pin"))
            JSONObject(child, arrayOf("userId", "familyId", "displayName", "pin")).put("childId", child.getString("id"))
        }
        on("GET", "families/{}/children") { (familyId), _ ->
            find(families, familyId)
            JSONArray(childrenOf(familyId).map { JSONObject(it, arrayOf("id", "familyId", "displayName", "avatarKey")) })
        }
        on("POST", "parents/{}/child-invites") { (parentUserId), body ->
            val familyId = find(parents, parentUserId).getString("familyId")
            val code = UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
            val invite = JSONObject().put("code", code).put("familyId", familyId).put("label", body.text("label"))
                .put("status", "pending")
            invites[code] = invite
            inviteAnswer(invite).put("inviteUrl", "$baseUrl/invite/$code")
        }
        on("GET", "child-invites/{}") { (code), _ ->
            val invite = find(invites, code)
            inviteAnswer(invite).put("familyId", invite.getString("familyId"))
        }
        on("POST", "child-invites/{}/claim") { (code), body ->
            val invite = find(invites, code)
            if (invite.getString("status") != "pending") throw ApiError(409, "invite is already claimed")
            val child = newChild(invite.getString("familyId"), body.required("displayName"), body.required("avatarKey"), body.required("pin"))
            invite.put("status", "claimed")
            session(child)
        }
        on("POST", "auth/login-child") { _, body ->
            session(
                children.values.firstOrNull {
                    it.getString("displayName") == body.required("displayName") && it.getString("pin") == body.required("pin")
                } ?: throw ApiError(404, "unknown login"),
            )
        }
        on("POST", "parents/{}/assign-suggestion") { (parentUserId), body ->
            val template = templateFromSuggestion(find(parents, parentUserId).getString("familyId"), body.required("suggestionKey"))
            assign(template, find(children, body.required("childId")))
        }
        on("GET", "families/{}/task-templates") { (familyId), _ ->
            JSONArray(templates.values.filter { it.getString("familyId") == familyId })
        }
        on("POST", "families/{}/task-templates") { (familyId), body ->
            newTemplate(
                familyId,
                body.required("title"),
                body.required("rewardType"),
                if (body.isNull("rewardAmountMinor")) 0L else body.getLong("rewardAmountMinor"),
                body.opt("rewardScreenTimeMinutes"),
                body.opt("rewardPoints"),
                body.text("rewardLabel"),
                body.required("colorToken"),
                body.optInt("requiredCount", 1),
                body.text("approvalMode") ?: "on_completion",
            )
        }
        on("POST", "families/{}/task-templates/from-suggestion") { (familyId), body ->
            templateFromSuggestion(familyId, body.required("suggestionKey"))
        }
        on("POST", "task-assignments") { _, body ->
            assign(find(templates, body.required("taskTemplateId")), find(children, body.required("childId")))
        }
        on("POST", "families/{}/task-templates/{}/assign") { (familyId, templateId), _ ->
            val template = find(templates, templateId)
            JSONObject().put("assignments", JSONArray(childrenOf(familyId).map { assign(template, it) }))
        }
        on("GET", "children/{}/tasks") { (childId), _ ->
            find(children, childId)
            JSONArray(assignments.values.filter { it.getString("childId") == childId })
        }
        on("POST", "task-assignments/{}/progress") { (assignmentId), _ ->
            val assignment = find(assignments, assignmentId)
            val registered = assignment.getInt("registeredCount") + 1
            assignment.put("registeredCount", registered)
            if (registered < assignment.getInt("requiredCount")) {
                assignment.put("status", "in_progress")
            } else {
                assignment.put("status", "pending_approval")
                val child = find(children, assignment.getString("childId"))
                parents.values.filter { it.getString("familyId") == child.getString("familyId") }.forEach {
                    notify(it.getString("userId"), "approval_requested", "Ny oppgave til godkjenning", "${child.getString("displayName")}: ${assignment.getString("title")}")
                }
            }
            assignment
        }
        on("GET", "parents/{}/pending-approvals") { (parentUserId), _ ->
            val familyIds = childrenOf(find(parents, parentUserId).getString("familyId")).map { it.getString("id") }
            JSONArray(assignments.values.filter { it.getString("status") == "pending_approval" && it.getString("childId") in familyIds })
        }
        on("GET", "users/{}/notifications") { (userId), body ->
            val unreadOnly = body.optString("unreadOnly") == "true"
            JSONArray(
                notifications.values.reversed()
                    .filter { it.getString("userId") == userId && !(unreadOnly && it.getBoolean("isRead")) }
                    .map { JSONObject(it, arrayOf("id", "type", "title", "body", "isRead", "createdAt")) },
            )
        }
        on("POST", "notifications/{}/read") { (notificationId), _ ->
            JSONObject(find(notifications, notificationId).put("isRead", true), arrayOf("id", "type", "title", "body", "isRead", "createdAt"))
        }
        on("POST", "task-progress/{}/approve") { (assignmentId), _ ->
            val assignment = find(assignments, assignmentId)
            assignment.put("status", "approved").put("approvedCount", assignment.getInt("registeredCount"))
            val child = find(children, assignment.getString("childId"))
            if (assignment.getString("rewardType") == "money") {
                val period = openPeriod(child)
                period.put("totalAmountMinor", period.getLong("totalAmountMinor") + assignment.getLong("rewardAmountMinor"))
            }
            notify(child.getString("userId"), "task_approved", "Oppgave godkjent", assignment.getString("title"))
            assignment
        }
        on("POST", "task-progress/{}/reject") { (assignmentId), _ ->
            val assignment = find(assignments, assignmentId).put("status", "rejected")
            notify(find(children, assignment.getString("childId")).getString("userId"), "task_rejected", "Oppgave avvist", assignment.getString("title"))
            assignment
        }
        on("GET", "children/{}/allowance-periods") { (childId), _ ->
            find(children, childId)
            JSONArray(periods.values.filter { it.getString("childId") == childId }.sortedBy { it.getString("status") != "open" })
        }
        on("POST", "allowance-periods/{}/mark-paid") { (periodId), _ ->
            val period = find(periods, periodId)
            period.put("paidAmountMinor", period.getLong("totalAmountMinor")).put("status", "paid")
        }
    }

    private fun on(method: String, pattern: String, handle: (List<String>, JSONObject) -> Any) {
        routes += Route(method, "api/$pattern".split('/'), handle)
    }

    // A "{}" segment matches any value and is handed to the route as one of its ids.
    private fun dispatch(method: String, path: String, body: JSONObject): Any {
        val segments = path.trim('/').split('/')
        for (route in routes) {
            if (route.method != method || route.pattern.size != segments.size) continue
            if (route.pattern.indices.all { route.pattern[it] == "{}" || route.pattern[it] == segments[it] }) {
                return route.handle(route.pattern.indices.filter { route.pattern[it] == "{}" }.map { segments[it] }, body)
            }
        }
        throw ApiError(404, "no route for $method $path")
    }

    private fun newId(prefix: String) = "$prefix-${++nextId}"

    private fun save(table: MutableMap<String, JSONObject>, row: JSONObject) = row.also { table[it.getString("id")] = it }

    private fun find(table: Map<String, JSONObject>, id: String) = table[id] ?: throw ApiError(404, "unknown id $id")

    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key).ifBlank { null }

    private fun JSONObject.required(key: String): String = text(key) ?: throw ApiError(400, "$key is required")

    // A child's row carries its child id as "id"; a parent's has none, so its session has no childId.
    private fun session(user: JSONObject) =
        JSONObject(user, arrayOf("userId", "role", "displayName", "familyId")).put("childId", user.opt("id"))
            .put("token", UUID.randomUUID().toString())

    private fun familyAnswer(family: JSONObject) =
        JSONObject(family, arrayOf("id", "name", "defaultCurrencyCode", "preferredLanguage"))
            .put("childrenCount", childrenOf(family.getString("id")).size)

    private fun inviteAnswer(invite: JSONObject) =
        JSONObject(invite, arrayOf("code", "label", "status")).put("familyName", find(families, invite.getString("familyId")).getString("name"))

    private fun childrenOf(familyId: String) = children.values.filter { it.getString("familyId") == familyId }

    private fun newChild(familyId: String, displayName: String, avatarKey: String?, pin: String): JSONObject {
        val child = save(
            children,
            JSONObject().put("id", newId("child")).put("userId", newId("user")).put("role", "child").put("familyId", familyId)
                .put("displayName", displayName).put("avatarKey", avatarKey).put("pin", pin),
        )
        openPeriod(child)
        return child
    }

    // After a period is paid, the next money reward opens a new one.
    private fun openPeriod(child: JSONObject) =
        periods.values.firstOrNull { it.getString("childId") == child.getString("id") && it.getString("status") == "open" }
            ?: save(
                periods,
                JSONObject().put("id", newId("period")).put("childId", child.getString("id")).put("status", "open")
                    .put("totalAmountMinor", 0L).put("paidAmountMinor", 0L)
                    .put("currencyCode", find(families, child.getString("familyId")).getString("defaultCurrencyCode")),
            )

    private fun newTemplate(
        familyId: String,
        title: String,
        rewardType: String,
        rewardAmountMinor: Long,
        rewardScreenTimeMinutes: Any?,
        rewardPoints: Any?,
        rewardLabel: String?,
        colorToken: String,
        requiredCount: Int,
        approvalMode: String,
    ) = save(
        templates,
        JSONObject().put("id", newId("template")).put("familyId", familyId).put("title", title).put("rewardType", rewardType)
            .put("rewardAmountMinor", rewardAmountMinor)
            .put("rewardCurrencyCode", find(families, familyId).getString("defaultCurrencyCode"))
            .put("rewardScreenTimeMinutes", rewardScreenTimeMinutes ?: JSONObject.NULL)
            .put("rewardPoints", rewardPoints ?: JSONObject.NULL).put("rewardLabel", rewardLabel)
            .put("colorToken", colorToken).put("requiredCount", requiredCount).put("approvalMode", approvalMode),
    )

    private fun templateFromSuggestion(familyId: String, key: String): JSONObject {
        val suggestion = suggestions[key] ?: throw ApiError(404, "unknown suggestion $key")
        return newTemplate(
            familyId, suggestion.title, suggestion.rewardType, suggestion.amountMinor, suggestion.minutes, null, null,
            suggestion.colorToken, 1, "on_completion",
        )
    }

    // One assignment per template and child: assigning again answers the one there is, so the
    // child's Tasks tab can assign every template each time it opens.
    private fun assign(template: JSONObject, child: JSONObject) = assignments.values.firstOrNull {
        it.getString("taskTemplateId") == template.getString("id") && it.getString("childId") == child.getString("id")
    } ?: save(
        assignments,
        JSONObject(template, template.keys().asSequence().filter { it != "id" && it != "familyId" }.toList().toTypedArray())
            .put("id", newId("assignment")).put("childId", child.getString("id")).put("taskTemplateId", template.getString("id"))
            .put("registeredCount", 0).put("approvedCount", 0).put("status", "not_started"),
    )

    private fun notify(userId: String, type: String, title: String, body: String) {
        save(
            notifications,
            JSONObject().put("id", newId("notification")).put("userId", userId).put("type", type).put("title", title)
                .put("body", body).put("isRead", false).put("createdAt", Instant.now().toString()),
        )
    }
}

/** Starts the stand-in on its own: the port is the first argument, 8787 when none is given. */
fun main(args: Array<String>) {
    val server = RenvenixStubServer(args.firstOrNull()?.toInt() ?: 8787).start()
    println("Renvenix stand-in server: ${server.baseUrl}")
}

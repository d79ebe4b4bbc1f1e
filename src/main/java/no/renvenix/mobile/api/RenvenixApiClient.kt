/*
 * Wraps a JSON-over-HTTP backend for parents, children, invites, tasks, notifications and
 * allowance periods, turning each public call into one request and mapping the reply into a DTO.
 * Every public method builds a path and an optional body, then goes through get, getArray, post or
 * patch, which share openConnection and readResponse and run on the IO dispatcher. A session token
 * set through useSessionToken is shared by all later requests as a bearer header. The JSONObject
 * extension functions at the end convert response objects into DTOs, throwing when a required key
 * is missing.
 */
package no.renvenix.mobile.api

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.renvenix.mobile.config.AppConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base URL is joined directly to each path, and every path here starts with a slash, so the
 * base URL should not end with one.
 */
class RenvenixApiClient(
    private val baseUrl: String = AppConfig.apiBaseUrl,
) {
    /**
     * Read in openConnection on every request, so a token set here applies to all calls made after
     * it; null means requests go out with no Authorization header.
     */
    private var sessionToken: String? = null

    fun useSessionToken(token: String?) {
        sessionToken = token
    }

    suspend fun resetE2E() {
        post("/api/e2e/reset", JSONObject())
    }

    suspend fun registerParent(displayName: String, email: String, familyName: String): SessionDto {
        val json = post(
            "/api/auth/register-parent",
            JSONObject().put("displayName", displayName)
                .put("email", email)
                .put("familyName", familyName),
        )
        return json.toSession()
    }

    /**
     * Null arguments are sent as explicit JSON null rather than left out of the body.
     */
    suspend fun updateFamilySettings(
        familyId: String,
        currencyCode: String?,
        preferredLanguage: String?,
    ): FamilyDto {
        val json = patch(
            "/api/families/$familyId/settings",
            JSONObject()
                .put("defaultCurrencyCode", currencyCode ?: JSONObject.NULL)
                .put("preferredLanguage", preferredLanguage ?: JSONObject.NULL),
        )
        return json.toFamily()
    }

    suspend fun loginParent(email: String): SessionDto =
        post("/api/auth/login-parent", JSONObject().put("email", email)).toSession()

    suspend fun createChild(parentUserId: String, displayName: String, pin: String): ChildLoginDto =
        post(
            "/api/parents/$parentUserId/children",
            JSONObject().put("displayName", displayName).put("pin", pin),
        ).toChildLogin()

    suspend fun getFamilyChildren(familyId: String): List<ChildDto> =
        getArray("/api/families/$familyId/children").map { it.toChild() }

    /**
     * org.json's put with a null value leaves the key out, so a null label sends an empty object,
     * unlike the JSONObject.NULL used elsewhere.
     */
    suspend fun createChildInvite(parentUserId: String, label: String?): ChildInviteDto =
        post(
            "/api/parents/$parentUserId/child-invites",
            JSONObject().put("label", label),
        ).toChildInvite()

    suspend fun previewChildInvite(code: String): ChildInvitePreviewDto =
        get("/api/child-invites/$code").toChildInvitePreview()

    suspend fun claimChildInvite(code: String, displayName: String, avatarKey: String, pin: String): SessionDto =
        post(
            "/api/child-invites/$code/claim",
            JSONObject()
                .put("displayName", displayName)
                .put("avatarKey", avatarKey)
                .put("pin", pin),
        ).toSession()

    suspend fun loginChild(displayName: String, pin: String): SessionDto =
        post(
            "/api/auth/login-child",
            JSONObject().put("displayName", displayName).put("pin", pin),
        ).toSession()

    suspend fun assignSuggestion(parentUserId: String, childId: String, suggestionKey: String): TaskAssignmentDto =
        post(
            "/api/parents/$parentUserId/assign-suggestion",
            JSONObject().put("childId", childId).put("suggestionKey", suggestionKey),
        ).toTaskAssignment()

    suspend fun getTaskTemplates(familyId: String): List<TaskTemplateDto> =
        getArray("/api/families/$familyId/task-templates").map { it.toTaskTemplate() }

    /**
     * The body always carries an empty description and a null rewardDescription. Each nullable
     * reward field becomes JSON null when absent, so for rewardAmountMinor = 5000 with the other
     * rewards null, all three other reward keys are still present with null values. iconKey and
     * approvalMode are put directly, so passing null drops those keys.
     */
    suspend fun createTaskTemplate(
        familyId: String,
        title: String,
        rewardType: String,
        rewardAmountMinor: Long?,
        rewardScreenTimeMinutes: Int?,
        rewardPoints: Int?,
        rewardLabel: String?,
        colorToken: String,
        iconKey: String? = "star",
        requiredCount: Int = 1,
        approvalMode: String? = "on_completion",
    ): TaskTemplateDto = post(
        "/api/families/$familyId/task-templates",
        JSONObject()
            .put("title", title)
            .put("description", "")
            .put("rewardType", rewardType)
            .put("rewardAmountMinor", rewardAmountMinor ?: JSONObject.NULL)
            .put("rewardScreenTimeMinutes", rewardScreenTimeMinutes ?: JSONObject.NULL)
            .put("rewardPoints", rewardPoints ?: JSONObject.NULL)
            .put("rewardLabel", rewardLabel ?: JSONObject.NULL)
            .put("rewardDescription", JSONObject.NULL)
            .put("colorToken", colorToken)
            .put("iconKey", iconKey)
            .put("requiredCount", requiredCount)
            .put("approvalMode", approvalMode),
    ).toTaskTemplate()

    suspend fun createTaskTemplateFromSuggestion(familyId: String, suggestionKey: String): TaskTemplateDto =
        post(
            "/api/families/$familyId/task-templates/from-suggestion",
            JSONObject().put("suggestionKey", suggestionKey),
        ).toTaskTemplate()

    suspend fun createTaskAssignment(childId: String, taskTemplateId: String): TaskAssignmentDto =
        post(
            "/api/task-assignments",
            JSONObject().put("childId", childId).put("taskTemplateId", taskTemplateId),
        ).toTaskAssignment()

    /**
     * Unlike the list endpoints read through getArray, this reply is an object whose "assignments"
     * key holds the array, so it is unpacked by hand here.
     */
    suspend fun assignTaskTemplateToFamily(familyId: String, taskTemplateId: String): List<TaskAssignmentDto> {
        val json = post(
            "/api/families/$familyId/task-templates/$taskTemplateId/assign",
            JSONObject(),
        )
        val arr = json.getJSONArray("assignments")
        return List(arr.length()) { arr.getJSONObject(it) }.map { it.toTaskAssignment() }
    }

    suspend fun getChildTasks(childId: String): List<TaskAssignmentDto> =
        getArray("/api/children/$childId/tasks").map { it.toTaskAssignment() }

    /**
     * Sends a fixed note with each progress record; the returned assignment reflects the counts
     * after the server applies it.
     */
    suspend fun recordProgress(assignmentId: String): TaskAssignmentDto =
        post(
            "/api/task-assignments/$assignmentId/progress",
            JSONObject().put("note", "Utført i appen"),
        ).toTaskAssignment()

    suspend fun getPendingApprovals(parentUserId: String): List<TaskAssignmentDto> =
        getArray("/api/parents/$parentUserId/pending-approvals").map { it.toTaskAssignment() }

    /**
     * The Boolean is written into the query string as "true" or "false".
     */
    suspend fun getNotifications(userId: String, unreadOnly: Boolean = false): List<NotificationDto> =
        getArray("/api/users/$userId/notifications?unreadOnly=$unreadOnly").map { it.toNotification() }

    suspend fun markNotificationRead(notificationId: String): NotificationDto =
        post("/api/notifications/$notificationId/read", JSONObject()).toNotification()

    /**
     * The assignment id is placed in a task-progress path; approve and reject differ only in the
     * path suffix and the fixed note.
     */
    suspend fun approve(assignmentId: String): TaskAssignmentDto =
        post(
            "/api/task-progress/$assignmentId/approve",
            JSONObject().put("note", "Godkjent i appen"),
        ).toTaskAssignment()

    suspend fun reject(assignmentId: String): TaskAssignmentDto =
        post(
            "/api/task-progress/$assignmentId/reject",
            JSONObject().put("note", "Avvist i appen"),
        ).toTaskAssignment()

    suspend fun getAllowancePeriods(childId: String): List<AllowancePeriodDto> =
        getArray("/api/children/$childId/allowance-periods")
            .map { it.toAllowancePeriod() }

    suspend fun markAllowancePaid(periodId: String): AllowancePeriodDto =
        post(
            "/api/allowance-periods/$periodId/mark-paid",
            JSONObject(),
        ).toAllowancePeriod()

    /**
     * Expects the body to be a top-level JSON array whose elements are all objects; a non-object
     * element makes getJSONObject throw.
     */
    private suspend fun getArray(path: String): List<JSONObject> = withContext(Dispatchers.IO) {
        val connection = openConnection(path, "GET")
        val response = readResponse(connection)
        JSONArray(response).let { array ->
            List(array.length()) { index -> array.getJSONObject(index) }
        }
    }

    private suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        val connection = openConnection(path, "GET")
        JSONObject(readResponse(connection))
    }

    /**
     * doOutput must be set before outputStream is requested, and the body is fully written and
     * closed before readResponse asks for the status, which is what sends the request.
     */
    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val connection = openConnection(path, "POST")
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        JSONObject(readResponse(connection))
    }

    private suspend fun patch(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val connection = openConnection(path, "PATCH")
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        JSONObject(readResponse(connection))
    }

    /**
     * Only configures the connection; nothing goes over the network until a body is written or the
     * response code is read. Connect and read timeouts are each 10,000 ms.
     */
    private fun openConnection(path: String, method: String): HttpURLConnection {
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            sessionToken?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        return connection
    }

    /**
     * Reading responseCode completes the request. Any status outside 200..299 becomes an
     * IllegalStateException carrying the status and the error body, for example "HTTP 404: {...}".
     */
    private fun readResponse(connection: HttpURLConnection): String {
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // errorStream can be null when the server sends no error body, so the safe calls plus
        // orEmpty give an empty string instead of a crash. A 2xx reply with no body yields "",
        // which the JSONObject or JSONArray constructor then rejects.
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (status !in 200..299) {
            throw IllegalStateException("HTTP $status: $body")
        }
        return body
    }
}

/**
 * childId is optional: a missing key gives an empty string from optString, which takeUnless turns
 * into null. All other keys are required, and getString throws JSONException when one is missing.
 */
internal fun JSONObject.toSession() = SessionDto(
    userId = getString("userId"),
    role = getString("role"),
    displayName = getString("displayName"),
    familyId = getString("familyId"),
    childId = optString("childId").takeUnless { it.isBlank() },
    token = getString("token"),
)

/**
 * The pin is read back from the creation response and kept in the DTO.
 */
internal fun JSONObject.toChildLogin() = ChildLoginDto(
    childId = getString("childId"),
    userId = getString("userId"),
    familyId = getString("familyId"),
    displayName = getString("displayName"),
    pin = getString("pin"),
)

internal fun JSONObject.toChild() = ChildDto(
    id = getString("id"),
    familyId = getString("familyId"),
    displayName = getString("displayName"),
    avatarKey = optString("avatarKey").takeUnless { it.isBlank() },
)

internal fun JSONObject.toFamily() = FamilyDto(
    id = getString("id"),
    name = getString("name"),
    defaultCurrencyCode = getString("defaultCurrencyCode"),
    preferredLanguage = getString("preferredLanguage"),
    childrenCount = getInt("childrenCount"),
)

internal fun JSONObject.toChildInvite() = ChildInviteDto(
    code = getString("code"),
    inviteUrl = getString("inviteUrl"),
    familyName = getString("familyName"),
    label = optString("label").takeUnless { it.isBlank() },
    status = getString("status"),
)

internal fun JSONObject.toChildInvitePreview() = ChildInvitePreviewDto(
    code = getString("code"),
    familyId = getString("familyId"),
    familyName = getString("familyName"),
    label = optString("label").takeUnless { it.isBlank() },
    status = getString("status"),
)

/**
 * rewardAmountMinor uses getLong, so the server must send a number for it even when the reward
 * type is not money. A missing key or null throws. Screen time and points go through nullableInt
 * and may be absent.
 */
internal fun JSONObject.toTaskAssignment() = TaskAssignmentDto(
    id = getString("id"),
    childId = getString("childId"),
    taskTemplateId = getString("taskTemplateId"),
    title = getString("title"),
    rewardType = getString("rewardType"),
    rewardAmountMinor = getLong("rewardAmountMinor"),
    rewardCurrencyCode = getString("rewardCurrencyCode"),
    rewardScreenTimeMinutes = nullableInt("rewardScreenTimeMinutes"),
    rewardPoints = nullableInt("rewardPoints"),
    rewardLabel = optString("rewardLabel").takeUnless { it.isBlank() },
    colorToken = getString("colorToken"),
    registeredCount = getInt("registeredCount"),
    approvedCount = getInt("approvedCount"),
    requiredCount = getInt("requiredCount"),
    approvalMode = getString("approvalMode"),
    status = getString("status"),
)

/**
 * Mirrors toTaskAssignment but has no progress counts or status, and adds familyId.
 */
internal fun JSONObject.toTaskTemplate() = TaskTemplateDto(
    id = getString("id"),
    familyId = getString("familyId"),
    title = getString("title"),
    rewardType = getString("rewardType"),
    rewardAmountMinor = getLong("rewardAmountMinor"),
    rewardCurrencyCode = getString("rewardCurrencyCode"),
    rewardScreenTimeMinutes = nullableInt("rewardScreenTimeMinutes"),
    rewardPoints = nullableInt("rewardPoints"),
    rewardLabel = optString("rewardLabel").takeUnless { it.isBlank() },
    colorToken = getString("colorToken"),
    requiredCount = getInt("requiredCount"),
    approvalMode = getString("approvalMode"),
)

// Missing keys and explicit JSON nulls both map to null.
private fun JSONObject.nullableInt(name: String) =
    if (isNull(name)) null else optInt(name)

/**
 * Both amounts are required longs, so unpaid periods must still report a paidAmountMinor.
 */
internal fun JSONObject.toAllowancePeriod() = AllowancePeriodDto(
    id = getString("id"),
    childId = getString("childId"),
    status = getString("status"),
    totalAmountMinor = getLong("totalAmountMinor"),
    paidAmountMinor = getLong("paidAmountMinor"),
    currencyCode = getString("currencyCode"),
)

/**
 * createdAt is kept as the raw string from the server and is not parsed here.
 */
internal fun JSONObject.toNotification() = NotificationDto(
    id = getString("id"),
    type = getString("type"),
    title = getString("title"),
    body = getString("body"),
    isRead = getBoolean("isRead"),
    createdAt = getString("createdAt"),
)

package no.renvenix.mobile.api

import org.json.JSONObject

/**
 * Every getString key is required and throws JSONException when missing; only childId is optional,
 * and a missing or blank value becomes null.
 */
internal fun JSONObject.toSession() = SessionDto(
    userId = getString("userId"),
    role = getString("role"),
    displayName = getString("displayName"),
    familyId = getString("familyId"),
    childId = optString("childId").takeUnless { it.isBlank() },
    token = getString("token"),
)

internal fun JSONObject.toChildLogin() = ChildLoginDto(
    childId = getString("childId"),
    userId = getString("userId"),
    familyId = getString("familyId"),
    displayName = getString("displayName"),
    pin = getString("pin"),
)

/**
 * avatarKey absent or blank becomes null.
 */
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

/**
 * label is optional: absent or blank becomes null, while any missing required key throws.
 */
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
 * Money stays a Long in minor units, e.g. 2500 in a two-decimal currency is 25.00; screen-time
 * minutes and points may be null.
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
 * Both amounts are minor units of currencyCode, e.g. total 10000 and paid 4000 differ by 6000,
 * which is 60.00 in a two-decimal currency.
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
 * A missing key throws JSONException, so one bad entry fails this whole object.
 */
internal fun JSONObject.toNotification() = NotificationDto(
    id = getString("id"),
    type = getString("type"),
    title = getString("title"),
    body = getString("body"),
    isRead = getBoolean("isRead"),
    createdAt = getString("createdAt"),
)

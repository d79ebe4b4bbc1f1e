/*
 * Converts API assignment and template DTOs into the UI's FamilyTask model. Both converters use
 * the same private helpers: rewardInputTypeOf parses the reward type, colorTokenOf matches the
 * colour and rewardText builds the reward string shown to the user. Unknown API values fall back
 * to defaults instead of throwing.
 */
package no.renvenix.mobile.ui

import no.renvenix.mobile.api.TaskAssignmentDto
import no.renvenix.mobile.api.TaskTemplateDto
import no.renvenix.mobile.design.TaskColorToken

/**
 * reward holds the ready-made display text. The raw reward fields sit beside it, and rewardType
 * says which of them applies. assignmentId stays null for tasks built from a template.
 */
internal data class FamilyTask(
    val id: String,
    val title: String,
    val reward: String,
    val colorToken: TaskColorToken,
    val rewardType: RewardInputType = RewardInputType.Custom,
    val rewardAmountMinor: Long? = null,
    val rewardScreenTimeMinutes: Int? = null,
    val rewardPoints: Int? = null,
    val rewardLabel: String? = null,
    val taskTemplateId: String? = null,
    val assignmentId: String? = null,
    val registeredCount: Int = 0,
    val requiredCount: Int = 1,
    val approvalMode: String = "on_completion",
    val status: String = "not_started",
    val done: Boolean = false,
)

/**
 * id and assignmentId both get the assignment's id. done is true only for status "approved", so
 * any other status, such as "not_started", leaves done false.
 */
internal fun TaskAssignmentDto.toFamilyTask() = FamilyTask(
    id = id,
    title = title,
    reward = rewardText(rewardType, rewardAmountMinor, rewardScreenTimeMinutes, rewardPoints, rewardLabel),
    colorToken = colorTokenOf(colorToken),
    rewardType = rewardInputTypeOf(rewardType),
    rewardAmountMinor = rewardAmountMinor,
    rewardScreenTimeMinutes = rewardScreenTimeMinutes,
    rewardPoints = rewardPoints,
    rewardLabel = rewardLabel,
    taskTemplateId = taskTemplateId,
    assignmentId = id,
    registeredCount = registeredCount,
    requiredCount = requiredCount,
    approvalMode = approvalMode,
    status = status,
    done = status == "approved",
)

/**
 * A template is not assigned to anyone yet, so it keeps FamilyTask's default status and counts.
 */
internal fun TaskTemplateDto.toFamilyTask() = FamilyTask(
    id = id,
    title = title,
    reward = rewardText(rewardType, rewardAmountMinor, rewardScreenTimeMinutes, rewardPoints, rewardLabel),
    colorToken = colorTokenOf(colorToken),
    rewardType = rewardInputTypeOf(rewardType),
    rewardAmountMinor = rewardAmountMinor,
    rewardScreenTimeMinutes = rewardScreenTimeMinutes,
    rewardPoints = rewardPoints,
    rewardLabel = rewardLabel,
    taskTemplateId = id,
    requiredCount = requiredCount,
    approvalMode = approvalMode,
)

/**
 * Matches the exact apiValue string. Any unrecognised value, including one in different casing,
 * becomes Custom.
 */
private fun rewardInputTypeOf(apiValue: String) =
    RewardInputType.entries.firstOrNull { it.apiValue == apiValue } ?: RewardInputType.Custom

// An unknown colour from the server falls back to Blue instead of failing the whole list.
private fun colorTokenOf(apiToken: String) =
    TaskColorToken.entries.firstOrNull { it.getApiToken() == apiToken } ?: TaskColorToken.Blue

// Money is shown in whole kroner, like approveTask: 2000 minor units gives "20 kr".
private fun rewardText(type: String, amountMinor: Long, minutes: Int?, points: Int?, label: String?) =
    when (rewardInputTypeOf(type)) {
        // Integer division drops the remainder, so 1999 minor units shows as "19 kr".
        RewardInputType.Money -> "${amountMinor / 100} kr"
        // A missing value is shown as 0 rather than "null".
        RewardInputType.ScreenTime -> "${minutes ?: 0} min"
        RewardInputType.Points -> "${points ?: 0} poeng"
        // An unknown type also lands here and shows the label, or an empty string when there is no
        // label.
        RewardInputType.Custom -> label.orEmpty()
    }

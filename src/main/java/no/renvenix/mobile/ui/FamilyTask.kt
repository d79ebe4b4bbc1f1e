package no.renvenix.mobile.ui

import no.renvenix.mobile.design.TaskColorToken

/**
 * With only the required fields set, a task is a Custom reward needing one registration, with
 * every typed reward field null.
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

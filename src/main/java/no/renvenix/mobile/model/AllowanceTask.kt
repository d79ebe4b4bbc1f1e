/*
 * Describes one chore: its reward, progress as completedCount of requiredCount, status and colour.
 */
package no.renvenix.mobile.model

import no.renvenix.mobile.design.TaskColorToken

data class AllowanceTask(
    val id: String,
    val title: String,
    val rewardDisplay: RewardDisplay,
    val completedCount: Int,
    val requiredCount: Int,
    val status: TaskStatus,
    val colorToken: TaskColorToken,
)

/*
 * Holds a task definition tied to a family id, with its reward details, colour token, required
 * count and approval mode, and has no behaviour.
 */
package no.renvenix.mobile.api

data class TaskTemplateDto(
    val id: String,
    val familyId: String,
    val title: String,
    val rewardType: String,
    val rewardAmountMinor: Long,
    val rewardCurrencyCode: String,
    val rewardScreenTimeMinutes: Int?,
    val rewardPoints: Int?,
    val rewardLabel: String?,
    val colorToken: String,
    val requiredCount: Int,
    val approvalMode: String,
)

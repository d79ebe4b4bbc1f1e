/*
 * Holds one child's task together with its reward fields, approval mode, status and the
 * registered, approved and required counts, without any behaviour of its own.
 */
package no.renvenix.mobile.api

/**
 * Reward type, approval mode and status stay raw strings, and nothing here checks them.
 */
data class TaskAssignmentDto(
    val id: String,
    val childId: String,
    val taskTemplateId: String,
    val title: String,
    val rewardType: String,
    val rewardAmountMinor: Long,
    val rewardCurrencyCode: String,
    val rewardScreenTimeMinutes: Int?,
    val rewardPoints: Int?,
    val rewardLabel: String?,
    val colorToken: String,
    val registeredCount: Int,
    val approvedCount: Int,
    val requiredCount: Int,
    val approvalMode: String,
    val status: String,
)

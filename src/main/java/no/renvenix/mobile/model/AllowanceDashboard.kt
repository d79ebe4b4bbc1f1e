/*
 * Holds one child's weekly summary: display strings, completed and possible counts, and the task
 * list.
 */
package no.renvenix.mobile.model

data class AllowanceDashboard(
    val childName: String,
    val weekLabel: String,
    val earnedRewardDisplay: String,
    val remainingRewardDisplay: String,
    val completedRewardCount: Int,
    val possibleRewardCount: Int,
    val tasks: List<AllowanceTask>,
)

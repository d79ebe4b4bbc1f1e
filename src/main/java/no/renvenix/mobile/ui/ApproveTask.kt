/*
 * Approves a submitted task on the server, stores the returned assignment, clears the pending
 * slot, and shows the child's earned amount in kroner along with a status message.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient
import no.renvenix.mobile.api.SessionDto
import no.renvenix.mobile.api.TaskAssignmentDto

suspend fun approveTask(
    api: RenvenixApiClient,
    task: TaskAssignmentDto,
    assignment: MutableState<TaskAssignmentDto?>,
    pending: MutableState<TaskAssignmentDto?>,
    childSession: MutableState<SessionDto?>,
    earnedText: MutableState<String>,
    message: MutableState<String>,
) {
    // If approve throws, none of the states below change.
    val approved = api.approve(task.id)
    assignment.value = approved
    pending.value = null
    val childId = childSession.value?.childId
    // Falls back to the task reward when no allowance period is known
    var earned = approved.rewardAmountMinor
    // Without a child session, no allowance lookup is made and the task's own reward is shown.
    if (childId != null) {
        // Only the first allowance period returned is used, and an empty list keeps the reward.
        earned = api.getAllowancePeriods(childId).firstOrNull()?.totalAmountMinor ?: earned
    }
    // Minor units are divided by 100, so with whole-number amounts 1250 shows as "12 kr opptjent".
    earnedText.value = "${earned / 100} kr opptjent"
    message.value = "Godkjent"
}

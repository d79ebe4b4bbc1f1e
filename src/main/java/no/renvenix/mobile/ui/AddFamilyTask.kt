/*
 * Creates a task template for the adult's family, reloads the family's children and assigns the
 * template to the family only when there is at least one child. It then publishes the children,
 * the updated task list and a status message into the Compose state. Any failed call skips all
 * list updates and only sets a failure message.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.ChildDto
import no.renvenix.mobile.api.RenvenixApiClient

internal suspend fun addFamilyTask(
    api: RenvenixApiClient,
    profile: AdultProfile,
    task: FamilyTask,
    apiMessage: MutableState<String>,
    familyChildren: MutableState<List<ChildDto>>,
    familyTasks: MutableState<List<FamilyTask>>
) {
    apiMessage.value = "Legger til oppgave..."
    runCatching {
        val template = api.createTaskTemplate(
            familyId = profile.familyId,
            title = task.title,
            rewardType = task.rewardType.apiValue,
            rewardAmountMinor = task.rewardAmountMinor,
            rewardScreenTimeMinutes = task.rewardScreenTimeMinutes,
            rewardPoints = task.rewardPoints,
            rewardLabel = task.rewardLabel,
            colorToken = task.colorToken.getApiToken(),
            requiredCount = task.requiredCount,
            approvalMode = task.approvalMode
        )
        val children = api.getFamilyChildren(profile.familyId)
        // With no children, no assignment call is made, and the template itself is later added as
        // the task so it still shows.
        val assignments = if (children.isEmpty()) {
            emptyList()
        } else {
            api.assignTaskTemplateToFamily(
                familyId = profile.familyId,
                taskTemplateId = template.id
            )
        }
        // Nested pairs carry all three results out of the runCatching block to onSuccess.
        template to (children to assignments)
    }.onSuccess { (template, payload) ->
        val (children, assignments) = payload
        familyChildren.value = children
        familyTasks.value = if (assignments.isEmpty()) {
            familyTasks.value + template.toFamilyTask()
        } else {
            (familyTasks.value + assignments.map { it.toFamilyTask() }).distinctBy { it.id }
        }
        apiMessage.value = if (assignments.isEmpty()) {
            "Oppgaven er klar og kan tildeles når et familiemedlem blir med."
        } else {
            "Oppgaven er lagt til for ${assignments.size} familiemedlem."
        }
    }.onFailure {
        apiMessage.value = "Klarte ikke å lage oppgaven akkurat nå."
    }
}

/*
 * Turns a suggestion into a family task template through the API and mirrors the result into
 * Compose state. The create, children reload and assignment calls share one runCatching, so any
 * exception leaves every list untouched and only sets the failure message.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.ChildDto
import no.renvenix.mobile.api.RenvenixApiClient

internal suspend fun addSuggestion(
    apiMessage: MutableState<String>,
    api: RenvenixApiClient,
    profile: AdultProfile,
    suggestion: TaskSuggestion,
    familyChildren: MutableState<List<ChildDto>>,
    familyTasks: MutableState<List<FamilyTask>>,
    taskSuggestions: MutableState<List<TaskSuggestion>>,
) {
    apiMessage.value = "Legger til forslag..."
    runCatching {
        val template = api.createTaskTemplateFromSuggestion(profile.familyId, suggestion.id)
        val children = api.getFamilyChildren(profile.familyId)
        // Without children there is nobody to assign the new template to
        val assignments = if (children.isEmpty()) {
            emptyList()
        } else {
            api.assignTaskTemplateToFamily(profile.familyId, template.id)
        }
        Triple(template, children, assignments)
    }.onSuccess { (template, children, assignments) ->
        familyChildren.value = children
        // With no assignments, the bare template becomes one task. Otherwise only the assignment
        // tasks are added, and distinctBy keeps the first entry per id, so existing tasks win over
        // duplicates.
        val updatedTasks = if (assignments.isEmpty()) {
            familyTasks.value + template.toFamilyTask()
        } else {
            (familyTasks.value + assignments.map { it.toFamilyTask() }).distinctBy { it.id }
        }
        familyTasks.value = updatedTasks
        // Drops the used suggestion from the local list by matching its id.
        taskSuggestions.value = taskSuggestions.value.filterNot { it.id == suggestion.id }
        apiMessage.value =
            if (assignments.isEmpty()) {
                "Forslaget er lagt til."
            } else {
                "Forslaget er lagt til for ${assignments.size} familiemedlem."
            }
    }.onFailure {
        apiMessage.value = "Klarte ikke å bruke forslaget akkurat nå."
    }
}

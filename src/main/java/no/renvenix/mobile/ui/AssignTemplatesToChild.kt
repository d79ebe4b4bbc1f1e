/*
 * Creates an assignment for the child from each of the family's task templates, then replaces the
 * task list with the child's tasks as fetched afterwards.
 */
package no.renvenix.mobile.ui

import androidx.compose.runtime.MutableState
import no.renvenix.mobile.api.RenvenixApiClient

internal suspend fun assignTemplatesToChild(
    api: RenvenixApiClient,
    profile: ChildProfile,
    familyTasks: MutableState<List<FamilyTask>>,
    apiMessage: MutableState<String>
) {
    runCatching {
        val templates = api.getTaskTemplates(profile.familyId)
        // A failed call stops the loop; assignments made before it are not undone, and the task
        // list is left unchanged.
        templates.forEach { template ->
            api.createTaskAssignment(profile.childId, template.id)
        }
        api.getChildTasks(profile.childId)
    }.onSuccess { assignments ->
        familyTasks.value = assignments.map { it.toFamilyTask() }
    }.onFailure {
        apiMessage.value = "Klarte ikke å oppdatere oppgavene akkurat nå."
    }
}

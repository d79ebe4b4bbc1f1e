/*
 * A suggested task with title, body, reward text and colour token.
 */
package no.renvenix.mobile.ui

import no.renvenix.mobile.design.TaskColorToken

internal data class TaskSuggestion(
    val id: String,
    val title: String,
    val body: String,
    val reward: String,
    val colorToken: TaskColorToken,
)

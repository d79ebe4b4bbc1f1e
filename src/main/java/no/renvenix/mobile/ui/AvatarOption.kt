/*
 * Pairs an avatar key with the label, icon and color token shown for it.
 */
package no.renvenix.mobile.ui

import androidx.compose.ui.graphics.vector.ImageVector
import no.renvenix.mobile.design.TaskColorToken

internal data class AvatarOption(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val colorToken: TaskColorToken,
)

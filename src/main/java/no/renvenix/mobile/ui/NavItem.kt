/*
 * Describes one navigation tab with its label, icon and badge count.
 */
package no.renvenix.mobile.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavItem<T>(
    val tab: T,
    val label: String,
    val icon: ImageVector,
    val badgeCount: Int = 0,
)

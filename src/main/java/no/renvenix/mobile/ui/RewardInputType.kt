/*
 * Reward kinds, each with a Norwegian display label and its API string.
 */
package no.renvenix.mobile.ui

internal enum class RewardInputType(
    val label: String,
    val apiValue: String,
) {
    Money("Penger", "money"),
    ScreenTime("Skjermtid", "screen_time"),
    Points("Poeng", "points"),
    Custom("Egendefinert", "custom"),
}

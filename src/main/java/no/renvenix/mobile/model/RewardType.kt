/*
 * Enumerates six reward kinds; entry order fixes each ordinal.
 */
package no.renvenix.mobile.model

enum class RewardType {
    Money,
    ScreenTime,
    Points,
    Gift,
    Experience,
    Custom,
}

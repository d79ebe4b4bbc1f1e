/*
 * Fixed set of three tab values, whose ordinals follow declaration order.
 */
package no.renvenix.mobile.ui

internal enum class ChildYouthTab {
    Tasks,
    Rewards,
    Profile,
}

/*
 * Pairs a pending child invite code with its family's name.
 */
package no.renvenix.mobile.ui

internal data class PendingChildInvite(
    val code: String,
    val familyName: String,
)

/*
 * Carries an invite's code, link, family name, optional label and status.
 */
package no.renvenix.mobile.api

data class ChildInviteDto(
    val code: String,
    val inviteUrl: String,
    val familyName: String,
    val label: String?,
    val status: String,
)

/*
 * Invite details that carry the family's id in place of the invite link.
 */
package no.renvenix.mobile.api

data class ChildInvitePreviewDto(
    val code: String,
    val familyId: String,
    val familyName: String,
    val label: String?,
    val status: String,
)

/*
 * Holds one child's ids, display name and an optional avatar key.
 */
package no.renvenix.mobile.api

data class ChildDto(
    val id: String,
    val familyId: String,
    val displayName: String,
    val avatarKey: String?,
)

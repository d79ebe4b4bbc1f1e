/*
 * Immutable session record holding the token; childId is nullable and may be absent.
 */
package no.renvenix.mobile.api

data class SessionDto(
    val userId: String,
    val role: String,
    val displayName: String,
    val familyId: String,
    val childId: String?,
    val token: String,
)

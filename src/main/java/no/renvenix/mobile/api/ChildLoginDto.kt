package no.renvenix.mobile.api

/** Child login details, including the child's PIN. */
data class ChildLoginDto(
    val childId: String,
    val userId: String,
    val familyId: String,
    val displayName: String,
    val pin: String,
)

/*
 * Immutable value holding one child's identifiers, display names, avatar key and token.
 */
package no.renvenix.mobile.ui

internal data class ChildProfile(
    val userId: String,
    val childId: String,
    val familyId: String,
    val name: String,
    val familyName: String,
    val avatarKey: String,
    val token: String = "",
)

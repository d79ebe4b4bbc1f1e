package no.renvenix.mobile.session

/**
 * Blank childId, email, avatarKey or inviteCode come back null after saving and loading.
 */
data class StoredSession(
    val role: String,
    val userId: String,
    val displayName: String,
    val familyId: String,
    val childId: String?,
    val familyName: String,
    val email: String?,
    val avatarKey: String?,
    val preferredLanguage: String,
    val currencyCode: String,
    val token: String,
    val inviteCode: String? = null,
)

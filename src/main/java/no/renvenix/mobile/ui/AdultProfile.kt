package no.renvenix.mobile.ui

/**
 * Language and currency defaults match those RenvenixSessionStore applies when loading.
 */
internal data class AdultProfile(
    val userId: String,
    val familyId: String,
    val name: String,
    val familyName: String,
    val email: String,
    val inviteCode: String? = null,
    val preferredLanguage: String = "nb-NO",
    val currencyCode: String = "NOK",
    val token: String = "",
)

/*
 * Immutable value holder for one family's identity, preferences and child count.
 */
package no.renvenix.mobile.api

data class FamilyDto(
    val id: String,
    val name: String,
    val defaultCurrencyCode: String,
    val preferredLanguage: String,
    val childrenCount: Int,
)

/*
 * Pairs a preformatted reward text, such as "40 kr", with its RewardType.
 */
package no.renvenix.mobile.model

data class RewardDisplay(
    val value: String,
    val type: RewardType,
)

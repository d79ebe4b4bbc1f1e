/*
 * Holds the app palette as packed ARGB colour constants, all with alpha byte FF so every colour is
 * fully opaque. Most hues come in a base and Soft pair, and the last four carry status names.
 */
package no.renvenix.mobile.design

object RenvenixColors {
    /**
     * Typed as Long, not Int, because a literal whose top byte is FF exceeds Int.MAX_VALUE in
     * Kotlin.
     */
    const val Berry: Long = 0xFFC9366F
    const val BerrySoft: Long = 0xFFF9D9E6
    const val Coral: Long = 0xFFF05D4E
    const val CoralSoft: Long = 0xFFFFE0D9
    const val Sun: Long = 0xFFF6B73C
    const val SunSoft: Long = 0xFFFFE9B8
    const val Mint: Long = 0xFF27B98D
    const val MintSoft: Long = 0xFFCFF4E7
    const val Sky: Long = 0xFF46B8E8
    const val SkySoft: Long = 0xFFD4F1FC
    const val Blue: Long = 0xFF3867E8
    const val BlueSoft: Long = 0xFFDDE6FF
    const val Ink: Long = 0xFF17211F
    const val Muted: Long = 0xFF66736F
    const val Line: Long = 0xFFE8DED0
    const val Paper: Long = 0xFFFFF9EF
    const val PaperRaised: Long = 0xFFFFFFFF
    const val Pending: Long = 0xFFE4A72F
    const val Approved: Long = 0xFF1F9D6E
    const val Paid: Long = 0xFF168CA0
    const val Rejected: Long = 0xFFD94B4B
}

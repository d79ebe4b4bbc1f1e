/*
 * Gives each task colour a base hue, a soft tint and a strongText colour, all drawn from
 * RenvenixColors. Sun and Sky take dark Ink as strongText, while the other four take white
 * PaperRaised.
 */
package no.renvenix.mobile.design

enum class TaskColorToken(val base: Long, val soft: Long, val strongText: Long) {
    Berry(RenvenixColors.Berry, RenvenixColors.BerrySoft, RenvenixColors.PaperRaised),
    Coral(RenvenixColors.Coral, RenvenixColors.CoralSoft, RenvenixColors.PaperRaised),
    Sun(RenvenixColors.Sun, RenvenixColors.SunSoft, RenvenixColors.Ink),
    Mint(RenvenixColors.Mint, RenvenixColors.MintSoft, RenvenixColors.PaperRaised),
    Sky(RenvenixColors.Sky, RenvenixColors.SkySoft, RenvenixColors.Ink),
    Blue(RenvenixColors.Blue, RenvenixColors.BlueSoft, RenvenixColors.PaperRaised),
    /**
     * This lone semicolon ends the entry list, which Kotlin requires when members follow.
     */
    ;

    /** The colour as the API names it: the lower-case entry name, e.g. "sun". */
    fun getApiToken(): String = name.lowercase()
}

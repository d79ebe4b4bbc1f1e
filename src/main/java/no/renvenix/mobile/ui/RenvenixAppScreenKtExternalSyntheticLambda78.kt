package no.renvenix.mobile.ui

import androidx.compose.runtime.Composer

/**
 * Holds the values captured for one composable block and hands them, with the composer and int it
 * is called with, to ScreenContent$lambda$78.
 */
class RenvenixAppScreenKtExternalSyntheticLambda78(val profile: AdultProfile, val name: String, val changedFirst: List<*>, val changedSecond: List<*>, val changedThird: List<*>, val items: List<*>, val changed: List<*>, val changed2: List<*>, val firstHandler: (Nothing) -> Any?, val secondHandler: (Nothing) -> Any?, val thirdHandler: (Nothing) -> Any?, val fourthHandler: (Nothing) -> Any?, val fifthHandler: (Nothing) -> Any?, val sixthHandler: (Nothing) -> Any?, val seventhHandler: (Nothing) -> Any?, val eighthHandler: (Nothing) -> Any?, val firstAction: () -> Any?, val ninthHandler: (Nothing) -> Any?, val twoArgHandler: (Nothing, Nothing) -> Any?, val tenthHandler: (Nothing) -> Any?, val eleventhHandler: (Nothing) -> Any?, val secondAction: () -> Any?, val i: Int, val it: Int, val i2: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int): Unit {
        // The captured fields are passed in the same order as that function's parameters, so that
        // order must be kept in both places.
        val result = `ScreenContent$lambda$78`(profile, name, changedFirst, changedSecond, changedThird, items, changed, changed2, firstHandler, secondHandler, thirdHandler, fourthHandler, fifthHandler, sixthHandler, seventhHandler, eighthHandler, firstAction, ninthHandler, twoArgHandler, tenthHandler, eleventhHandler, secondAction, i, it, i2, p0, p1);
        return result;
    }
}

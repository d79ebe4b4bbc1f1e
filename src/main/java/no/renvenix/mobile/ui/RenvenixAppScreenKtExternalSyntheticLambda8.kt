package no.renvenix.mobile.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer

/**
 * Captures the values for another composable block, including the padding, and passes them with
 * the composer and int to ScreenContent$lambda$8 unchanged.
 */
class RenvenixAppScreenKtExternalSyntheticLambda8(val adultProfile: AdultProfile, val name: String, val itemId: List<*>, val action: () -> Any?, val firstHandler: (Nothing) -> Any?, val secondHandler: (Nothing) -> Any?, val paddingValues: PaddingValues, val i: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int): Unit {
        val result = `ScreenContent$lambda$8`(adultProfile, name, itemId, action, firstHandler, secondHandler, paddingValues, i, p0, p1);
        return result;
    }
}

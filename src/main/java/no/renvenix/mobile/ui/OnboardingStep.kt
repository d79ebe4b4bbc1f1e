/*
 * Text for one onboarding page, tinted by a task colour token.
 */
package no.renvenix.mobile.ui

import no.renvenix.mobile.design.TaskColorToken

internal data class OnboardingStep(
    val title: String,
    val body: String,
    val callout: String,
    val colorToken: TaskColorToken,
)

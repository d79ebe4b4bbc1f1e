/*
 * Roles offered during onboarding: adult, or child and youth.
 */
package no.renvenix.mobile.ui

internal enum class OnboardingRole {
    Adult,
    ChildYouth,
}

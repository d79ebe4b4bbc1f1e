/*
 * Lists the top-level modes, from role selection through onboarding to E2E.
 */
package no.renvenix.mobile.ui

internal enum class AppMode { RoleSelection, AdultSignup, ParentOnboarding, ChildInviteEntry, ChildProfileSetup, ChildOnboarding, Parent, Child, E2E }

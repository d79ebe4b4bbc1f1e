/*
 * Lists the five tabs an adult user can switch between.
 */
package no.renvenix.mobile.ui

internal enum class AdultTab { Home, Tasks, Approvals, Members, More }

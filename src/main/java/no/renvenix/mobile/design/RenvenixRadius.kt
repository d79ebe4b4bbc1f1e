/*
 * Defines corner radius sizes as plain Int constants, smallest to largest.
 */
package no.renvenix.mobile.design

object RenvenixRadius {
    const val Small: Int = 8
    const val Card: Int = 14
    const val Panel: Int = 20
    const val Pill: Int = 999
}

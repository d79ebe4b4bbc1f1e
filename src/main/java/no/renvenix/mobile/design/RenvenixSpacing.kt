/*
 * Defines a spacing scale of Int constants rising from 4 to 32.
 */
package no.renvenix.mobile.design

object RenvenixSpacing {
    const val Xs: Int = 4
    const val Sm: Int = 8
    const val Md: Int = 12
    const val Lg: Int = 16
    const val Xl: Int = 20
    const val Xxl: Int = 24
    const val Xxxl: Int = 32
}

/*
 * Enumerates five task states; declaration order sets ordinals and compareTo results.
 */
package no.renvenix.mobile.model

enum class TaskStatus {
    Empty,
    Registered,
    Pending,
    Approved,
    Rejected,
}

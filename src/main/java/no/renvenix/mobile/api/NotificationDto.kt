/*
 * Immutable value holder for one notification; createdAt is kept as an unparsed string.
 */
package no.renvenix.mobile.api

data class NotificationDto(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val isRead: Boolean,
    val createdAt: String,
)

package no.renvenix.mobile.api

/** Allowance period summary. */
data class AllowancePeriodDto(
    val id: String,
    val childId: String,
    val status: String,
    val totalAmountMinor: Long,
    val paidAmountMinor: Long,
    val currencyCode: String,
)

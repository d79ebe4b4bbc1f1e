/*
 * Reads build-time settings once, stripping every trailing slash from the API base URL.
 */
package no.renvenix.mobile.config

import no.renvenix.mobile.BuildConfig

object AppConfig {
    val apiBaseUrl: String = BuildConfig.RENVENIX_API_BASE_URL.trimEnd('/')
    val enableE2EFlow: Boolean = BuildConfig.ENABLE_E2E_FLOW
}

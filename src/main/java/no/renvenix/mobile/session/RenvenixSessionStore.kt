/*
 * Keeps one signed-in session as a JSON string in app-private shared preferences under a single
 * fixed key. save and saveAdultSession write a StoredSession into that entry, so each save
 * replaces the last one. load parses it back, and clear removes it. Optional fields that are null
 * are left out of the JSON, and load turns missing or blank values into null or into fixed
 * family-name, language and currency defaults.
 */
package no.renvenix.mobile.session

import android.content.Context
import android.content.SharedPreferences
import no.renvenix.mobile.ui.AdultProfile
import org.json.JSONObject

class RenvenixSessionStore(context: Context) {
    /**
     * Taking applicationContext means the preferences lookup does not depend on a short-lived
     * caller context.
     */
    private val prefs = context.applicationContext.getSharedPreferences("renvenix_session", Context.MODE_PRIVATE)

    fun load(): StoredSession? {
        // When nothing has been saved yet, or after clear, this returns null without parsing
        // anything.
        val raw = prefs.getString(SessionKey, null) ?: return null
        // A malformed string, or a missing role, userId, displayName, familyId or token, throws
        // inside the block. getOrNull turns that into null and leaves the bad entry stored.
        return runCatching {
            val json = JSONObject(raw)
            StoredSession(
                role = json.getString("role"),
                userId = json.getString("userId"),
                displayName = json.getString("displayName"),
                familyId = json.getString("familyId"),
                childId = json.optString("childId").takeIf { it.isNotBlank() },
                familyName = json.optString("familyName").ifBlank { "Din familie" },
                email = json.optString("email").takeIf { it.isNotBlank() },
                avatarKey = json.optString("avatarKey").takeIf { it.isNotBlank() },
                preferredLanguage = json.optString("preferredLanguage").ifBlank { "nb-NO" },
                currencyCode = json.optString("currencyCode").ifBlank { "NOK" },
                token = json.getString("token"),
                inviteCode = json.optString("inviteCode").takeIf { it.isNotBlank() },
            )
        }.getOrNull()
    }

    fun save(session: StoredSession) {
        // With org.json, putting a null value drops the key. A null email is therefore absent from
        // the JSON, and it loads back as null through optString's empty result.
        val json = JSONObject()
            .put("role", session.role)
            .put("userId", session.userId)
            .put("displayName", session.displayName)
            .put("familyId", session.familyId)
            .put("childId", session.childId)
            .put("familyName", session.familyName)
            .put("email", session.email)
            .put("avatarKey", session.avatarKey)
            .put("preferredLanguage", session.preferredLanguage)
            .put("currencyCode", session.currencyCode)
            .put("token", session.token)
            .put("inviteCode", session.inviteCode)
        prefs.edit().putString(SessionKey, json.toString()).apply()
    }

    /**
     * Stores an adult with role parent and with no child or avatar.
     */
    internal fun saveAdultSession(profile: AdultProfile) {
        save(
            StoredSession(
                role = "parent",
                userId = profile.userId,
                displayName = profile.name,
                familyId = profile.familyId,
                childId = null,
                familyName = profile.familyName,
                email = profile.email,
                avatarKey = null,
                preferredLanguage = profile.preferredLanguage,
                currencyCode = profile.currencyCode,
                token = profile.token,
                inviteCode = profile.inviteCode,
            ),
        )
    }

    fun clear() {
        prefs.edit().remove(SessionKey).apply()
    }

    private companion object {
        const val SessionKey = "active_session"
    }
}

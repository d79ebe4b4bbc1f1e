/*
 * Checks that RenvenixSessionStore persists a session in SharedPreferences under Robolectric. A
 * saved session comes back intact through a second store, blank optional fields come back as null
 * or defaults, and an entry that is not valid JSON or lacks fields loads as no session.
 */
package no.renvenix.mobile.session

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenvenixSessionStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = RenvenixSessionStore(context)
    private val parent = StoredSession(
        role = "parent",
        userId = "user-1",
        displayName = "Nora",
        familyId = "family-1",
        childId = null,
        familyName = "Hansen",
        email = "nora@example.test",
        avatarKey = null,
        preferredLanguage = "en-GB",
        currencyCode = "EUR",
        token = "token-1",
        inviteCode = "ABC123",
    )

    @Test
    fun saveLoadAndClear() {
        assertNull(store.load())
        store.save(parent)
        // Loading through a new store on the same context shows that the session is stored in
        // preferences, not just held in the instance.
        assertEquals(parent, RenvenixSessionStore(context).load())
        store.clear()
        assertNull(store.load())
    }

    @Test
    fun blankOptionalFieldsLoadAsNullOrDefaults() {
        store.save(parent.copy(childId = " ", familyName = "", email = "", avatarKey = "", preferredLanguage = "", currencyCode = "", inviteCode = ""))
        // Each blank maps its own way: childId, email and inviteCode become null, familyName
        // becomes Din familie, language becomes nb-NO and currency becomes NOK, while avatarKey
        // was null already.
        assertEquals(parent.copy(familyName = "Din familie", email = null, preferredLanguage = "nb-NO", currencyCode = "NOK", inviteCode = null), store.load())
    }

    @Test
    fun damagedEntryLoadsAsSignedOut() {
        // Writes straight to the preferences file and key that the store reads; commit makes each
        // write visible before load runs.
        val prefs = context.getSharedPreferences("renvenix_session", Context.MODE_PRIVATE)
        prefs.edit().putString("active_session", "{not json").commit()
        assertNull(store.load())
        prefs.edit().putString("active_session", """{"role":"parent","userId":"u"}""").commit()
        assertNull(store.load())
    }
}

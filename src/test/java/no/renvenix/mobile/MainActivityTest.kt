/*
 * Checks that MainActivity, built through Robolectric's full lifecycle, carries the manifest's
 * label and theme, and that its Compose content opens on the role-selection screen.
 */
package no.renvenix.mobile

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnRoleSelectionWithItsManifestAndTheme() = runComposeUiTest {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Renvenix", activity.applicationInfo.loadLabel(activity.packageManager).toString())
        assertEquals(R.style.RenvenixTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        // The activity's content lambda is rendered in the test's own composition, which makes its
        // nodes queryable; content!! fails the test if setup left it null.
        setContent { activity.content!!() }
        onNodeWithTag("role-selection").assertIsDisplayed()
    }
}

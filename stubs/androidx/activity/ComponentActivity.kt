// Stand-in for androidx.activity's ComponentActivity, which no registry here serves. It is a plain
// android.app.Activity that keeps the composable content it is given, so the host (Robolectric in
// the tests, the desktop launcher) can show it.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * Unlike androidx.activity's class, it provides no lifecycle owner, view-model store or back-press
 * dispatcher.
 */
open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}

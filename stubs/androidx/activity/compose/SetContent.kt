// Stand-in for androidx.activity.compose.setContent, which no registry here serves: it hands the
// content to the stand-in ComponentActivity, which keeps it for the host to show.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/**
 * Unlike androidx.activity's version, it composes nothing and sets no content view.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = content
}

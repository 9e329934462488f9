// Stand-in for androidx.core's toUri extension (androidx is not served by the registries here):
// only the one call that WebViewController makes.
package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)

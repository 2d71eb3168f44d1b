// Stand-in for androidx.core's ContextCompat (Maven Central doesn't serve androidx.core): hands on
// to the platform's own permission check.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}

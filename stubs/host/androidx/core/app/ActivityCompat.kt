// Stand-in for androidx.core's ActivityCompat (Maven Central doesn't serve androidx.core): hands on
// to the platform's own permission request.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}

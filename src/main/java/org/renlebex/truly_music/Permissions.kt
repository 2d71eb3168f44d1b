package org.renlebex.truly_music

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks the person for runtime permissions on behalf of [activity] and runs a
 * callback once the request has been answered.
 */
class Permissions(private val activity: Activity) {
    /**
     * Only one callback is held at a time.
     */
    internal var pending: (() -> Unit)? = null

    /**
     * Requests whichever of [wanted] are not yet granted, then runs [then]
     * once answered. If all are granted, or a request is already pending,
     * [then] runs at once.
     */
    fun withPermissions(wanted: Array<String>, then: () -> Unit) {
        val missing = wanted.filter {
            ContextCompat.checkSelfPermission(activity, it) !=
                PackageManager.PERMISSION_GRANTED
        }
        // While a request is pending, a second call runs its callback at once, even with
        // permissions missing, so callbacks must check grants themselves.
        if (missing.isNotEmpty() && pending == null) {
            pending = then
            ActivityCompat.requestPermissions(
                activity,
                missing.toTypedArray(),
                CODE,
            )
        } else {
            then()
        }
    }

    /** Called with permission request results; runs the pending callback whatever the answer. */
    fun onResult(requestCode: Int): Boolean {
        // Results for other request codes are left to other listeners.
        if (requestCode != CODE) return false
        // Cleared before the call so the callback can start a new request.
        pending.also { pending = null }?.invoke()
        return true
    }

    companion object {
        const val CODE = 7432
    }
}

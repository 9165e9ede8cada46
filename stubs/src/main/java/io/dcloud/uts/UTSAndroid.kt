/*
 * Stand-in for uni-app's UTS runtime (host): the Android side that plugins reach through
 * UTSAndroid. It keeps the page's host Activity and the listeners plugins register; whoever plays
 * the runtime's part sets the Activity and hands it the Activity's results, its destruction and the
 * system's answers to permission requests. Not the real runtime.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

object UTSAndroid {
    private class PermissionRequest(
        val activity: Activity,
        val success: (Boolean, UTSArray<String>) -> Unit,
        val fail: (Boolean, UTSArray<String>) -> Unit
    )

    private var hostActivity: Activity? = null
    private val resultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()
    private val destroyListeners = ArrayList<() -> Unit>()
    private val permissionRequests = HashMap<Int, PermissionRequest>()
    private var nextPermissionRequest = 1

    @JvmStatic
    fun getUniActivity(): Activity? = hostActivity

    /** Runtime side: the page's host Activity, or null once there is none. */
    @JvmStatic
    fun setUniActivity(activity: Activity?) {
        hostActivity = activity
    }

    fun onAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
        resultListeners.add(listener)
    }

    fun offAppActivityResult(listener: (Int, Int, Intent?) -> Unit) {
        resultListeners.remove(listener)
    }

    fun onAppActivityDestroy(listener: () -> Unit) {
        destroyListeners.add(listener)
    }

    fun offAppActivityDestroy(listener: () -> Unit) {
        destroyListeners.remove(listener)
    }

    /** Runtime side: the host Activity's onActivityResult. Listeners may remove themselves. */
    @JvmStatic
    fun deliverActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ArrayList(resultListeners).forEach { it(requestCode, resultCode, data) }
    }

    /** Runtime side: the host Activity's onDestroy. */
    @JvmStatic
    fun deliverActivityDestroy() {
        ArrayList(destroyListeners).forEach { it() }
    }

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks the system through the Activity; its answer comes back through deliverPermissionsResult.
     * success gets (all granted, granted list), fail gets (never ask again, denied list).
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        fail: (Boolean, UTSArray<String>) -> Unit
    ) {
        if (checkSystemPermissionGranted(activity, permissions)) {
            success(true, permissions)
            return
        }
        val requestCode = nextPermissionRequest++
        permissionRequests[requestCode] = PermissionRequest(activity, success, fail)
        activity.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    /** Runtime side: the host Activity's onRequestPermissionsResult. */
    @JvmStatic
    fun deliverPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val request = permissionRequests.remove(requestCode) ?: return
        val granted = UTSArray<String>()
        val denied = UTSArray<String>()
        permissions.forEachIndexed { index, permission ->
            if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) granted.push(permission) else denied.push(permission)
        }
        if (granted.length > 0 && denied.length == 0) {
            request.success(true, granted)
        } else {
            request.fail(denied.any { !request.activity.shouldShowRequestPermissionRationale(it) }, denied)
        }
    }
}

// Stand-in for the uni-app x host runtime's UTS API (io.dcloud.uts): plain, only what the UTS module and the example host use.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

open class UTSArray<E> : ArrayList<E>()

fun <T> _uA(vararg elements: T): UTSArray<T> = UTSArray<T>().apply { addAll(elements) }

open class UTSObject

open class UTSJSONObject

/**
 * A JS function handed to UTS code.
 */
abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

object UTSAndroid {
    private var uniActivity: Activity? = null

    /**
     * The host's activity sets itself here while it lives.
     */
    @JvmStatic
    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun checkSystemPermissionGranted(context: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks the system; success gets whether all were granted and the granted ones, failure the
     * refused ones.
     */
    fun requestSystemPermission(
        context: Activity, permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit, failure: (Boolean, UTSArray<String>) -> Unit
    ) {
        XXPermissions.with(context).permission(permissions).request(object : OnPermissionCallback {
            override fun onGranted(granted: List<String>, allGranted: Boolean) {
                success(allGranted, UTSArray<String>().apply { addAll(granted) })
            }

            override fun onDenied(denied: List<String>, doNotAskAgain: Boolean) {
                failure(doNotAskAgain, UTSArray<String>().apply { addAll(denied) })
            }
        })
    }
}

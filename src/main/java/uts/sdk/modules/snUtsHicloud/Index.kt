/*
 * Checks or requests the camera, microphone and, from API 31, Bluetooth-connect runtime
 * permissions for the current uni activity, and reports the outcome through an
 * SnPermissionCallback. The check functions only query the grant state. The request functions
 * query first and show the system prompt only when the query fails. Every failure path passes an
 * empty string to onError. The ByJs functions wrap a SnPermissionCallbackJSONObject's two
 * callbacks in an SnPermissionCallback and delegate to the matching Kotlin function.
 */
package uts.sdk.modules.snUtsHicloud

import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.console

// 检查所有权限 -》非阻断性的
fun checkPermission(callback: SnPermissionCallback) {
    console.log("开始请求权限 - uts")

    var permissions= _uA(
        "android.permission.CAMERA",
        "android.permission.RECORD_AUDIO",
        "android.permission.BLUETOOTH_CONNECT"
    )
    // BLUETOOTH_CONNECT is a runtime permission only from API 31, so on API 30 the list shrinks to
    // CAMERA and RECORD_AUDIO.
    if (Build.VERSION.SDK_INT < 31) {
        permissions.remove("android.permission.BLUETOOTH_CONNECT")
    }
    // The !! throws if no uni activity is available, so this must run while one is live.
    val result = UTSAndroid.checkSystemPermissionGranted(
        UTSAndroid.getUniActivity()!!,
        permissions
    )
    // onSuccess runs only when the check returns exactly true; any other result goes to onError.
    if (result === true) {
        callback.onSuccess.invoke()
    } else {
        callback.onError("")
    }
}


// 单相机检测
fun checkPermissionCAMERA(callback: SnPermissionCallback) {
    var permissions= _uA(
        "android.permission.CAMERA"
    )
    val result = UTSAndroid.checkSystemPermissionGranted(
        UTSAndroid.getUniActivity()!!,
        permissions
    )
    if (result === true) {
        callback.onSuccess.invoke()
    } else {
        callback.onError("")
    }
}

// 请求所有权限 -》非阻断性的
fun requestPermission(callback : SnPermissionCallback) {
    console.log("开始请求权限 - uts")
    val activity = UTSAndroid.getUniActivity()!!
    val permissionArray = _uA(
        "android.permission.CAMERA",
        "android.permission.RECORD_AUDIO",
        "android.permission.BLUETOOTH_CONNECT"
    )

    // Same API 31 trim as in checkPermission, so the prompt never asks for a permission the system
    // lacks.
    if (Build.VERSION.SDK_INT < 31) {
        permissionArray.remove("android.permission.BLUETOOTH_CONNECT")
    }
    val hasPermission = UTSAndroid.checkSystemPermissionGranted(activity, permissionArray)

    // When everything is already granted, the system prompt is skipped and success is reported at
    // once.
    if (hasPermission) {
        console.log("当前已具备指定权限")
        callback.onSuccess.invoke()
    } else {
        UTSAndroid.requestSystemPermission(activity, permissionArray, { allRight, grantedPermissionArray ->
            // 授权之后的回调
            console.log("开始请求权限")
            // Success is reported only when allRight is true; onError is called only from the
            // second lambda.
            if (allRight) {
                console.log("权限请求成功")
                // 具备所有权限：摄像头、录音、蓝牙
                callback.onSuccess()
            }
        }, { _, _ ->
            // 权限被禁止之后回调
            callback.onError("")
        })
    }
}

// 请求单相机权限
fun requestPermissionCAMERA(callback : SnPermissionCallback) {
    val activity = UTSAndroid.getUniActivity()!!
    val permissionArray = _uA(
        "android.permission.CAMERA"
    )

    // Same flow as requestPermission, but for the single camera permission, with no API-level
    // trimming.
    val hasPermission = UTSAndroid.checkSystemPermissionGranted(activity, permissionArray)

    if (hasPermission) {
        console.log("当前已具备指定权限")
        callback.onSuccess.invoke()
    } else {
        UTSAndroid.requestSystemPermission(activity, permissionArray, { allRight, grantedPermissionArray ->
            // 授权之后的回调
            console.log("开始请求权限")
            if (allRight) {
                console.log("权限请求成功")
                // 具备摄像头权限
                callback.onSuccess()
            }
        }, { _, _ ->
            // 权限被禁止之后回调
            callback.onError("")
        })
    }
}



// for js
fun checkPermissionByJs(callback: SnPermissionCallbackJSONObject) {
    // Forwards both outcomes unchanged, so the JS caller receives the same empty-string error.
    checkPermission(SnPermissionCallback({
        callback.onSuccess.invoke()
    }, { error ->
        callback.onError.invoke(error)
    }));
}

fun checkPermissionCAMERAByJs(callback: SnPermissionCallbackJSONObject) {
    checkPermissionCAMERA(SnPermissionCallback({
        callback.onSuccess.invoke()
    }, { error ->
        callback.onError.invoke(error)
    }));
}

fun requestPermissionByJs(callback : SnPermissionCallbackJSONObject) {
    requestPermission(SnPermissionCallback({
        callback.onSuccess()
    }, { error ->
        callback.onError(error)
    }));
}

fun requestPermissionCAMERAByJs(callback : SnPermissionCallbackJSONObject) {
    requestPermissionCAMERA(SnPermissionCallback({
        callback.onSuccess()
    }, { error ->
        callback.onError(error)
    }));
}

/*
 * Callbacks from JS callers; both are lateinit and must be set before use.
 */
package uts.sdk.modules.snUtsHicloud

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SnPermissionCallbackJSONObject : UTSJSONObject() {
    lateinit var onSuccess: UTSCallback
    lateinit var onError: UTSCallback
}

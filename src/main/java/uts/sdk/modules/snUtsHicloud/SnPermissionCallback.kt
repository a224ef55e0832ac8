/*
 * Success and error lambdas that the permission functions invoke.
 */
package uts.sdk.modules.snUtsHicloud

import io.dcloud.uts.UTSObject

open class SnPermissionCallback (
    var onSuccess: () -> Unit,
    var onError: (Any) -> Unit
) : UTSObject()

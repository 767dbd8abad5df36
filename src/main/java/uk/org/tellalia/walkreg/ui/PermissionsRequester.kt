/*
 * Runtime permission requests for one or two permissions, returning true when already granted.
 */
package uk.org.tellalia.walkreg.ui

interface PermissionsRequester {
    fun requestPermission(permissions:String,callbackCode:Int):Boolean
    fun requestPermissions(permission1: String,permission2: String,callbackCode: Int):Boolean
}

/*
 * Gson model that unwraps the array of GroupInfo entries from the response's nested objects.
 */
package uk.org.tellalia.walkreg.engine.comms.model.retrofit

import com.google.gson.annotations.SerializedName

/**
 * Matches JSON shaped as {"Tellalia": {"GroupArea": [...]}}.
 */
class WalkGroup(@SerializedName("Tellalia") val tellalia: GroupList) {

    inner class GroupList(@SerializedName("GroupArea") val groupList: Array<GroupInfo>)
}

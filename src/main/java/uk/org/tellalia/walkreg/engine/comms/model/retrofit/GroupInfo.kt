/*
 * Holds one area and group pairing, using the "@"-prefixed keys read by Gson; it is Serializable
 * so it can be passed whole.
 */
package uk.org.tellalia.walkreg.engine.comms.model.retrofit

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class GroupInfo (@SerializedName("@AREACODE") val areaCode: String,
                 @SerializedName("@AREA_NAME") val areaName: String,
                 @SerializedName("@GROUP_CODE") val groupCode: String,
                 @SerializedName("@GROUP_NAME") val groupName: String) : Serializable

/*
 * Describes one walk registration sent from the device: the walk ID, details of the device and
 * app, the participant list, an optional walk leader and an optional registrar, with Gson
 * annotations naming each JSON key.
 */
package uk.org.tellalia.walkreg.engine.comms.model.register

import com.google.gson.annotations.SerializedName

/**
 * The device operating system defaults to "Android" unless a caller passes another value, so
 * callers normally leave it out.
 */
class WalkRegister (@SerializedName("walkId") val walkId: String,
                    @SerializedName("deviceModel") val deviceModel: String,
                    @SerializedName("deviceScreen") val deviceScreen: String,
                    @SerializedName("deviceId") val deviceId: String,
                    @SerializedName("deviceOSVersion") val deviceOSVersion: String,
                    @SerializedName("appVersion") val appVersion: String,
                    @SerializedName("walkParticipants") val walkParticipants: List<Any>,
                    @SerializedName("walkLeader") val walkLeader: WalkLeader?,
                    @SerializedName("registrar") val registrar: Registrar?,
                    @SerializedName("deviceOS") val deviceOS: String = "Android")

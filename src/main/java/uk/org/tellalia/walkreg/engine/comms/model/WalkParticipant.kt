/*
 * Holds one walker on a register, mapped by Gson from mostly '@'-prefixed keys or built from a
 * retrofit Walker. The secondary constructor normalises the numbers through
 * ResponseParser.parseString and marks the walker as a current member added by LIST. getWalkerName
 * supplies the display name that both equality and hashing use, so sets and maps of participants
 * collapse entries by name. Method records how the walker was added.
 */
package uk.org.tellalia.walkreg.engine.comms.model

import com.google.gson.annotations.SerializedName

import uk.org.tellalia.walkreg.engine.comms.ResponseParser
import uk.org.tellalia.walkreg.engine.comms.model.retrofit.Walker

open class WalkParticipant(
        @SerializedName("@DRUUIID") val druuiid: String = "0000000",
        @SerializedName("@RAIN") val rainNumber: String = "0000000",
        @SerializedName("@MembershipNumber") val membershipNo: String = "0000000",
        @SerializedName("@FirstName") val firstName: String,
        @SerializedName("@LastName") val lastName: String,
        @SerializedName("@EmailAddress") val email: String = "",
        @SerializedName("postCode") val postCode: String = "",
        @SerializedName("@IsCurrentMember") val isMember: Boolean,
        @SerializedName("isOptedInForDataUsage") val isOptedInForDataUsage: Boolean = false,
        @SerializedName("isOptedInForMarketing") val isOptedInForMarketing: Boolean = false,
        @SerializedName("@GroupCode") val groupId: String = "",
        @SerializedName("areaId") val areaId: String = "",
        @SerializedName("@ExpiryDate") val strExpiryDate: String = "",
        @SerializedName("@Title") val title: String = "",
        @SerializedName("method") val method: Method) {

    /**
     * An empty group code gives an empty area; otherwise the area is the first two characters, so
     * "AB12" gives "AB".
     */
    constructor(walker: Walker) : this(druuiid = ResponseParser.parseString(walker.druuiid),
            rainNumber = ResponseParser.parseString(walker.rain), membershipNo = ResponseParser.parseString(walker.membership),
            firstName = walker.firstName, lastName = walker.lastName, email = walker.email, isMember = true, groupId = walker.groupCode,
            areaId = if (walker.groupCode.isEmpty()) "" else walker.groupCode.substring(0, 2),
            strExpiryDate = walker.expiryDate, title = walker.title, method = Method.LIST)

    /**
     * Applies parseString to membershipNo again on each read; getWalkerName uses this value.
     */
    val membership: String get() = ResponseParser.parseString(membershipNo)

    /**
     * Equality compares only the display name from getWalkerName. Two participants with the same
     * first and last name are equal whatever their numbers, and hash alike.
     */
    override fun equals(other: Any?) = if (other is WalkParticipant) getWalkerName(this) == getWalkerName(other) else false

    override fun hashCode() = getWalkerName(this).hashCode()

    /**
     * Gson reads and writes these as the strings "0" to "3"; displayName is a separate text label.
     */
    enum class Method(val displayName: String) {
        @SerializedName("0") LIST("list"),
        @SerializedName("1") SCAN("scan"),
        @SerializedName("2") MANUAL("manual"),
        @SerializedName("3") USER("auth0")
    }

    companion object {
        /**
         * A blank first name gives title plus last name, with the membership appended when
         * present, e.g. title "Mr", last name "Smith" and membership "123456" give "Mr Smith
         * (123456)". A blank last name gives the first name alone.
         */
        fun getWalkerName(walker: WalkParticipant) = when {
        walker.firstName.isBlank() ->
            if (walker.membership.isBlank()) walker.title + " " + walker.lastName
            else walker.title + " " + walker.lastName + " (" + walker.membership + ")"
        walker.lastName.isBlank() -> walker.firstName
        else -> walker.firstName + " " + walker.lastName
    }
    }
}

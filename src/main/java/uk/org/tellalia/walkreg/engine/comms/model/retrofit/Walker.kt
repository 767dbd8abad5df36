/*
 * Holds one walk-register entry as Gson reads it, each property filled from the JSON key named in
 * its @SerializedName, all of which start with "@". The member and volunteer flags stay strings.
 * druuiid, membership and rain are Any, so Gson keeps whatever JSON type arrives, and a number
 * becomes a Double.
 */
package uk.org.tellalia.walkreg.engine.comms.model.retrofit

import com.google.gson.annotations.SerializedName

class Walker(@SerializedName("@DRUUIID")
                     val druuiid: Any,
                     @SerializedName("@EmailAddress")
                     val email: String,
                     @SerializedName("@ExpiryDate")
                     val expiryDate: String,
                     @SerializedName("@FirstName")
                     val firstName: String,
                     @SerializedName("@GroupCode")
                     val groupCode: String,
                     @SerializedName("@IsCurrentMember")
                     val isMember: String,
                     @SerializedName("@IsCurrentVolunteer")
                     val isVolunteer: String,
                     @SerializedName("@LastName")
                     val lastName: String,
                     @SerializedName("@MembershipNumber")
                     val membership: Any,
                     @SerializedName("@RAIN")
                     val rain: Any,
                     @SerializedName("@Title")
                     val title: String)

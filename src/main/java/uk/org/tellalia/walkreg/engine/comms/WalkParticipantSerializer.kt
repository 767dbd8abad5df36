/*
 * Converts WalkParticipant to and from Gson's JSON tree by hand, one key per property, so the key
 * names and defaults are fixed here rather than by reflection. serialize writes every property and
 * writes the method enum as its ordinal in string form. deserialize reads each key through two
 * local helpers that treat a missing key and a JSON null alike.
 */
package uk.org.tellalia.walkreg.engine.comms

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

/**
 * Writes and reads a WalkParticipant under its @SerializedName keys, with the method as its number
 * "0".."3". A key missing or null on reading takes the constructor's default (false for
 * "@IsCurrentMember", LIST for "method").
 */
class WalkParticipantSerializer : JsonSerializer<WalkParticipant>, JsonDeserializer<WalkParticipant> {

    override fun serialize(src: WalkParticipant, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val json = JsonObject()
        json.addProperty("@DRUUIID", src.druuiid)
        json.addProperty("@RAIN", src.rainNumber)
        json.addProperty("@MembershipNumber", src.membershipNo)
        json.addProperty("@FirstName", src.firstName)
        json.addProperty("@LastName", src.lastName)
        json.addProperty("@EmailAddress", src.email)
        json.addProperty("postCode", src.postCode)
        json.addProperty("@IsCurrentMember", src.isMember)
        json.addProperty("isOptedInForDataUsage", src.isOptedInForDataUsage)
        json.addProperty("isOptedInForMarketing", src.isOptedInForMarketing)
        json.addProperty("@GroupCode", src.groupId)
        json.addProperty("areaId", src.areaId)
        json.addProperty("@ExpiryDate", src.strExpiryDate)
        json.addProperty("@Title", src.title)
        // Example: a participant whose method is the enum's third value is written as "2". Reading
        // relies on the same ordinal order, so reordering the enum constants changes what stored
        // values mean.
        json.addProperty("method", src.method.ordinal.toString())
        return json
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): WalkParticipant {
        val obj = json.asJsonObject
        // Returns the default for an absent or null key; any other primitive is turned into its
        // string form by asString, so a number 5 reads as "5".
        fun string(key: String, default: String = "") = obj.get(key)?.takeUnless { it.isJsonNull }?.asString ?: default
        // Absent or null gives false; a string "true" also reads as true through Gson's parsing.
        fun boolean(key: String) = obj.get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
        // The method key defaults to "0", the first enum value. A value that isn't an integer
        // makes toInt throw NumberFormatException, and one outside the enum's indices throws
        // ArrayIndexOutOfBoundsException.
        return WalkParticipant(
                druuiid = string("@DRUUIID", "0000000"),
                rainNumber = string("@RAIN", "0000000"),
                membershipNo = string("@MembershipNumber", "0000000"),
                firstName = string("@FirstName"),
                lastName = string("@LastName"),
                email = string("@EmailAddress"),
                postCode = string("postCode"),
                isMember = boolean("@IsCurrentMember"),
                isOptedInForDataUsage = boolean("isOptedInForDataUsage"),
                isOptedInForMarketing = boolean("isOptedInForMarketing"),
                groupId = string("@GroupCode"),
                areaId = string("areaId"),
                strExpiryDate = string("@ExpiryDate"),
                title = string("@Title"),
                method = WalkParticipant.Method.values()[string("method", "0").toInt()])
    }
}

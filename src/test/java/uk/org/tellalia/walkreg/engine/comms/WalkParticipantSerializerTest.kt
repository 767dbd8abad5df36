/*
 * Checks WalkParticipantSerializer through a real Gson instance. A member and a guest nested in a
 * map of lists round-trip, the guest's JSON carries the expected key strings, and missing or null
 * keys take the deserializer's defaults.
 */
package uk.org.tellalia.walkreg.engine.comms

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Test
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant.Method

class WalkParticipantSerializerTest {
    /**
     * A hierarchy adapter also applies to subclasses of WalkParticipant, and Gson uses it for the
     * list elements.
     */
    private val gson = GsonBuilder().registerTypeHierarchyAdapter(WalkParticipant::class.java, WalkParticipantSerializer()).create()

    /**
     * Compares participants property by property, so the test doesn't depend on how
     * WalkParticipant defines equals.
     */
    private fun fields(p: WalkParticipant) = listOf(p.druuiid, p.rainNumber, p.membershipNo, p.firstName, p.lastName, p.email, p.postCode, p.isMember,
        p.isOptedInForDataUsage, p.isOptedInForMarketing, p.groupId, p.areaId, p.strExpiryDate, p.title, p.method)

    @Test
    fun participantsRoundTripUnderTheirKeysAndMissingKeysTakeTheDefaults() {
        val member = WalkParticipant("1000002", "87654", "2345678", "Bob", "Hill", "bob.hill@example.org", "", true, false, false, "AV01", "AV", "30-06-2030", "Mr", Method.LIST)
        val guest = WalkParticipant(firstName = "Kim", lastName = "Guest", email = "kim@example.org", postCode = "BA1 1AA", isMember = false,
            isOptedInForDataUsage = true, isOptedInForMarketing = true, method = Method.MANUAL)
        val json = gson.toJsonTree(mapOf("1001" to listOf(member, guest)))
        val guestJson = json.asJsonObject["1001"].asJsonArray[1].asJsonObject
        // Booleans and the method come back as strings through asString: false becomes "false",
        // and MANUAL's ordinal 2 becomes "2".
        assertEquals(listOf("Kim", "kim@example.org", "BA1 1AA", "false", "true", "2"),
            listOf("@FirstName", "@EmailAddress", "postCode", "@IsCurrentMember", "isOptedInForMarketing", "method").map { guestJson[it].asString })

        val back: Map<String, ArrayList<WalkParticipant>> = gson.fromJson(json, object : TypeToken<Map<String, ArrayList<WalkParticipant>>>() {}.type)
        assertEquals(listOf(member, guest).map(::fields), back.getValue("1001").map(::fields))

        // The explicit null for "@RAIN" takes the default just as the absent "@DRUUIID" does.
        val bare = gson.fromJson("""{"@FirstName":"Eve","@LastName":"Moor","@RAIN":null}""", WalkParticipant::class.java)
        assertEquals(listOf("0000000", "0000000", "0000000", "Eve", "Moor", "", "", false, false, false, "", "", "", "", Method.LIST), fields(bare))
        assertEquals(Method.SCAN, gson.fromJson("""{"method":"1"}""", WalkParticipant::class.java).method)
    }
}

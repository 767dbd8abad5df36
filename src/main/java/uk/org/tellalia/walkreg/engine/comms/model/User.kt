/*
 * Builds a signed-in user's record from the claims of a JWT and turns it into a caret-separated QR
 * payload. parseData reads each claim and turns the three numeric claims into strings, using -1 or
 * 0 as sentinels. It derives the area from the group code and constructs a User. getQRCODE then
 * checks those numbers and the parsed expiry before joining the fields. accessToken is assigned
 * separately after construction.
 */
package uk.org.tellalia.walkreg.engine.comms.model

import com.auth0.android.jwt.JWT

import java.text.ParseException
import java.util.Calendar

import uk.org.tellalia.walkreg.engine.comms.ResponseParser
import uk.org.tellalia.walkreg.ui.utils.DateUtils

class User(
        val druuiid: String,
        val membershipNo: String,
        val rainNumber: String,
        val title: String,
        val firstName: String = "",
        val lastName: String = "",
        val areaId: String,
        val groupId: String,
        val email: String,
        private val strExpiryDate: String) {
    /**
     * Starts empty and is never filled by parseData, so callers must assign it after building the
     * User.
     */
    var accessToken: String = ""

    /**
     * Parsed afresh on every read, so a bad string shows up only as null here. A blank string,
     * including parseData's " " default for a missing claim, also gives null.
     */
    val expiryDate: Calendar? get() {
        if (strExpiryDate.isNotBlank()) {
                    val calendar = Calendar.getInstance()
                    try {
                        calendar.time = DateUtils.userExpiryDate.parse(strExpiryDate)
                    } catch (e: ParseException) {
                        return null
                    }
                    return calendar
                }
        return null
    }

    val druuiidNumber: Int
        get() = ResponseParser.parseInt(druuiid)

    companion object {
        fun parseData(token: String): User {
            val jwt = JWT(token)
            // a missing or blank numeric claim becomes -1, an unreadable one 0
            val DRUUIID = try {
                if(!jwt.getClaim("http://tellalia.co.uk/DRUUIID").asString().isNullOrBlank() ) {
                    jwt.getClaim("http://tellalia.co.uk/DRUUIID").asInt() ?: 0
                } else {
                    -1
                }
            } catch (e: Exception) {
                -1
            }
            val membershipNumber = try {
                if(!jwt.getClaim("http://tellalia.co.uk/MembershipNumber").asString().isNullOrBlank() ) {
                    jwt.getClaim("http://tellalia.co.uk/MembershipNumber").asInt() ?: 0
                } else {
                    -1
                }
            } catch (e: Exception) {
                -1
            }
            val RAIN = try {
                if(!jwt.getClaim("http://tellalia.co.uk/RAIN").asString().isNullOrBlank() ) {
                    jwt.getClaim("http://tellalia.co.uk/RAIN").asInt() ?: 0
                } else {
                    -1
                }
            } catch (e: Exception) {
                -1
            }

            val title = jwt.getClaim("http://tellalia.co.uk/Title").asString()?:" "
            val firstName = jwt.getClaim("http://tellalia.co.uk/FirstName").asString()?:" "
            val lastName = jwt.getClaim("http://tellalia.co.uk/LastName").asString()?:" "
            val groupCode = jwt.getClaim("http://tellalia.co.uk/GroupCode").asString()?:" "
            val email = jwt.getClaim("http://tellalia.co.uk/emailAddress").asString()?:" "
            val expiryDate = jwt.getClaim("http://tellalia.co.uk/ExpiryDate").asString()?:" "

            // Takes the first two characters of a group code at least four long, so "AB12" gives
            // "AB"; a blank or shorter code gives " ".
            val areaId = if(groupCode.isBlank() || groupCode.length < 4){
                " "
            } else{
                groupCode.substring(0, 2)
            }

            // The sentinels travel as text such as "-1", which getQRCODE's non-negative check
            // rejects.
            return User(DRUUIID.toString(), membershipNumber.toString(), RAIN.toString(), title, firstName, lastName, areaId, groupCode, email,
                    expiryDate)
        }

        // Returns a payload only when membership is non-negative with at least 6 digits, RAIN has
        // at least 5 digits and the expiry parses. Digits are counted on the Int value, so
        // "012345" counts as 5 and fails. toInt throws NumberFormatException on non-numeric text.
        fun getQRCODE(userData: User): String? {
            // Membership Number, RAIN, First Name, Last Name, GroupCode, ExpiryDate
            if (userData.membershipNo.toInt() >= 0
                    && getLength(userData.membershipNo.toInt()) >= 6
                    && userData.rainNumber.toInt() >= 0
                    && getLength(userData.rainNumber.toInt()) >= 5
                    && userData.expiryDate != null) {
                // always set the firstName if it's empty
                val firstName = if (userData.firstName.isEmpty()) " " else userData.firstName

                // always set the lastName if it's empty
                val lastName = if (userData.lastName.isEmpty()) " " else userData.lastName
                // expiryDate re-parses the stored string here, after the condition above has
                // already seen it non-null.
                val expiryDate = DateUtils.qrCodeDateFormat.format(userData.expiryDate!!.time)
                // Field order is membership, RAIN, first name, last name, group code, expiry.
                return userData.membershipNo + "^" + userData.rainNumber + "^" + firstName +
                        "^" + lastName + "^" + userData.groupId + "^" + expiryDate
            }
            return null
        }

        // Counts decimal digits by repeated division by 10: 0 gives 0, and -123 gives 3 because
        // division truncates toward zero.
        private fun getLength(number: Int): Int {
            var number = number
            var count = 0
            while (number != 0) {
                number /= 10
                ++count
            }
            return count
        }
    }
}

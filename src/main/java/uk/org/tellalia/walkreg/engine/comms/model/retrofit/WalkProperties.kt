/*
 * Gson target for the walks feed: the outer object holds a WalkList whose walkDetails array
 * becomes WalkInfo entries.
 */
package uk.org.tellalia.walkreg.engine.comms.model.retrofit

import com.google.gson.annotations.SerializedName

/**
 * Maps JSON shaped as {"Tellalia": {"walkDetails": [ ... ]}}.
 */
class WalkProperties(
        @SerializedName("Tellalia")
        val tellalia: WalkList

) {

    inner class WalkList(
            @SerializedName("walkDetails")
            val walksList: Array<WalkInfo>

    )

}

/*
 * Tracks a register's submission state and when it last changed. Assigning state refreshes
 * lastUpdated, but the constructor sets the field directly, bypassing the setter.
 */
package uk.org.tellalia.walkreg.engine.comms.model

import com.google.gson.annotations.SerializedName

import java.util.Date

class WalkRegisterState(state: State) {
    enum class State(val displayName: String) {
        @SerializedName("0") UNDEFINED(""),
        @SerializedName("1") SUBMITTED("Submitted"),
        @SerializedName("2") UNSUBMITTED("Unsubmitted"),
        @SerializedName("3") FAILED("Failed")
    }

    var state = state
        set(value) {
            field = value
            lastUpdated = Date()
        }
    var lastUpdated = Date()
}

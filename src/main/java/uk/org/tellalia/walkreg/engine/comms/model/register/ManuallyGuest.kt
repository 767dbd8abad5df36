/*
 * Holds a guest entered by hand, with a postcode, an email and opt-in flags for data usage and
 * marketing.
 */
package uk.org.tellalia.walkreg.engine.comms.model.register

import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

class ManuallyGuest(
    val postCode: String,
    val emailAddress: String,
    val isOptedInForDataUsage: Boolean,
    val isOptedInForMarketing: Boolean,
    val firstName: String,
    val lastName: String,
    val isMember: Boolean,
    val method: String
) {

        /**
         * Always records the MANUAL method, whatever method the participant carries, while
         * isMember is copied from the participant.
         */
        constructor(walkParticipant: WalkParticipant) : this(
            walkParticipant.postCode, walkParticipant.email, walkParticipant.isOptedInForDataUsage,
            walkParticipant.isOptedInForMarketing, walkParticipant.firstName, walkParticipant.lastName,
            walkParticipant.isMember, WalkParticipant.Method.MANUAL.displayName
        )
}

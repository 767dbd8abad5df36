/*
 * Holds a member entered by hand, identified only by postcode and name.
 */
package uk.org.tellalia.walkreg.engine.comms.model.register

import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

class ManuallyMember(
    val postCode: String,
    val firstName: String,
    val lastName: String,
    val isMember: Boolean,
    val method: String
) {

    /**
     * As in ManuallyGuest, the method is fixed to MANUAL and not copied from the participant.
     */
    constructor(walkParticipant: WalkParticipant) : this(
        walkParticipant.postCode, walkParticipant.firstName, walkParticipant.lastName,
        walkParticipant.isMember, WalkParticipant.Method.MANUAL.displayName
    )
}

/*
 * Holds a scanned walker. Its constructor copies identity, membership and group from a
 * WalkParticipant and, unlike the manual classes, keeps the participant's own method display name.
 */
package uk.org.tellalia.walkreg.engine.comms.model.register

import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

class ScannedWalker(
    val RAIN: String,
    val membershipNo: String,
    val firstName: String,
    val lastName: String,
    val isMember: Boolean,
    val groupId: String,
    val method: String
) {

    constructor(walkParticipant: WalkParticipant) : this(
        walkParticipant.rainNumber, walkParticipant.membershipNo,
        walkParticipant.firstName, walkParticipant.lastName,
        walkParticipant.isMember, walkParticipant.groupId,
        walkParticipant.method.displayName
    )
}

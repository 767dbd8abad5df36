/*
 * Holds a walker on the register as plain values, built either from a WalkParticipant or from a
 * User.
 */
package uk.org.tellalia.walkreg.engine.comms.model.register

import uk.org.tellalia.walkreg.engine.comms.model.User
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

class ListedWalker(
    val RAIN: String,
    val membershipNo: String,
    val firstName: String,
    val lastName: String,
    val groupId: String,
    val emailAddress: String,
    val isMember: Boolean,
    val method: String
) {
    /**
     * Copies the participant's fields, mapping rainNumber to RAIN and storing the method enum's
     * display name.
     */
    constructor(walkParticipant: WalkParticipant) : this(
        walkParticipant.rainNumber, walkParticipant.membershipNo,
        walkParticipant.firstName, walkParticipant.lastName,
        walkParticipant.groupId, walkParticipant.email,
        walkParticipant.isMember, walkParticipant.method.displayName
    )

    /**
     * A User is always recorded as a member, with the USER method.
     */
    constructor(user: User) : this(
        user.rainNumber, user.membershipNo, user.firstName,
        user.lastName, user.groupId, user.email, true, WalkParticipant.Method.USER.displayName
    )
}

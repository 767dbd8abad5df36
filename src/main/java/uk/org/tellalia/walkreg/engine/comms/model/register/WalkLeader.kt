/*
 * Holds a walk leader's identity and membership, with the method kept as a plain string.
 */
package uk.org.tellalia.walkreg.engine.comms.model.register

class WalkLeader(
    val RAIN: String,
    val membershipNo: String,
    val isMember: Boolean,
    val firstName: String,
    val lastName: String,
    val groupId: String,
    val method: String
)

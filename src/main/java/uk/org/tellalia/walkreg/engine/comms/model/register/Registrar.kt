/*
 * Holds the registrar's identity with area and group ids. isMember defaults to true and method to
 * USER; emailAddress comes after a default, so positional calls must pass isMember too.
 */
package uk.org.tellalia.walkreg.engine.comms.model.register

import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

class Registrar(
    val RAIN: String,
    val membershipNo: String,
    val firstName: String,
    val lastName: String,
    val areaId: String, val groupId: String,
    val isMember: Boolean = true,
    val emailAddress: String,
    val method: String = WalkParticipant.Method.USER.displayName
)

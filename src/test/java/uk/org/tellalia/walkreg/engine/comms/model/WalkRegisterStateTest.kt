/*
 * Walks the register of walk 1001 through its states using the data controller. Adding the first
 * participant moves it from UNDEFINED to UNSUBMITTED, and deleting the last one moves it back.
 * Editing a submitted register reopens it. areThereNotSubmittedWalks is checked alongside each
 * state and returns the walk id or null. The end of the test re-initialises the Engine to show
 * that the state and the remaining participants are read back from Prefs.
 */
package uk.org.tellalia.walkreg.engine.comms.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import uk.org.tellalia.walkreg.AppTest
import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant.Method
import uk.org.tellalia.walkreg.engine.comms.model.WalkRegisterState.State
import uk.org.tellalia.walkreg.engine.comms.model.register.ListedWalker
import uk.org.tellalia.walkreg.engine.comms.model.register.ManuallyGuest
import uk.org.tellalia.walkreg.engine.comms.model.register.ScannedWalker
import uk.org.tellalia.walkreg.engine.utils.Prefs

/** The register's state rules, as the data controller keeps them for each walk. */
class WalkRegisterStateTest : AppTest() {
    /**
     * A getter rather than a stored value, so each use reads Engine.instance at that moment,
     * including after the Engine.init call near the end.
     */
    private val tdc get() = Engine.instance.tellaliaDataController
    private fun state() = tdc.getRegisterState("1001").state

    @Test
    fun addingRemovingAndSubmittingMoveTheStateAndTheRegisterOutlivesARestart() {
        val bob = WalkParticipant(rainNumber = "87654", firstName = "Bob", lastName = "Hill", isMember = true, method = Method.LIST)
        val eve = WalkParticipant(rainNumber = "54321", membershipNo = "5678901", firstName = "Eve", lastName = "Moor", isMember = true, method = Method.SCAN)
        val kim = WalkParticipant(firstName = "Kim", lastName = "Guest", postCode = "BA1 1AA", isMember = false, method = Method.MANUAL)
        assertEquals(State.UNDEFINED, state())
        tdc.addWalkParticipant("1001", bob)
        assertEquals(State.UNSUBMITTED, state())
        assertEquals("1001", tdc.areThereNotSubmittedWalks())
        // Deleting the only participant empties the register, which returns it to UNDEFINED and
        // clears the unsubmitted walk id.
        tdc.deleteWalkParticipant("1001", bob)
        assertEquals(State.UNDEFINED, state())
        assertNull(tdc.areThereNotSubmittedWalks())

        listOf(bob, eve, kim).forEach { tdc.addWalkParticipant("1001", it) }
        // Members are matched by rainNumber: a different first name and a different method still
        // count as already present.
        assertTrue(tdc.participantInRegister("1001", WalkParticipant(rainNumber = "87654", firstName = "Robert", lastName = "Hill", isMember = true, method = Method.SCAN)))
        // Guests are matched by postcode. A different last name with the same postcode matches,
        // but the same name with another postcode does not.
        assertTrue(tdc.participantInRegister("1001", WalkParticipant(firstName = "Kim", lastName = "Other", postCode = "BA1 1AA", isMember = false, method = Method.MANUAL)))
        assertFalse(tdc.participantInRegister("1001", WalkParticipant(firstName = "Kim", lastName = "Guest", postCode = "BS1 4AA", isMember = false, method = Method.MANUAL)))
        // Each participant is turned into a submit type picked by its method, in the order added:
        // LIST gives ListedWalker, SCAN gives ScannedWalker and MANUAL gives ManuallyGuest.
        assertEquals(listOf(ListedWalker::class, ScannedWalker::class, ManuallyGuest::class), tdc.getWalkersToSubmit("1001").map { it::class })
        tdc.updateWalkRegisterState("1001", WalkRegisterState(State.SUBMITTED))
        assertNull(tdc.areThereNotSubmittedWalks())
        // A deletion after submission reopens the register, so the state becomes UNSUBMITTED
        // instead of staying SUBMITTED.
        tdc.deleteWalkParticipant("1001", kim)
        assertEquals(State.UNSUBMITTED, state())
        tdc.updateWalkRegisterState("1001", WalkRegisterState(State.FAILED))
        assertEquals("1001", tdc.areThereNotSubmittedWalks())

        // The save to Prefs is awaited because the Engine.init below reloads from Prefs, and
        // without the wait it could read back an earlier write.
        waitFor { Prefs.getString("WALK_REGISTER_STATES_KEY", "").contains("\"3\"") }
        Engine.init(RuntimeEnvironment.getApplication())
        assertEquals(State.FAILED, state())
        // Kim was deleted, so only Bob and Eve come back, in the order they were added and with
        // their methods kept.
        assertEquals(listOf("Bob Hill LIST", "Eve Moor SCAN"), tdc.getWalkParticipants("1001").map { "${it.firstName} ${it.lastName} ${it.method}" })
    }
}

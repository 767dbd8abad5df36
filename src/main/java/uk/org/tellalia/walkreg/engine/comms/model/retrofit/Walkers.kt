/*
 * Gson envelope whose two nested objects lead to the register array; TellaliaService.getWalkers
 * returns a list of these.
 */
package uk.org.tellalia.walkreg.engine.comms.model.retrofit

import com.google.gson.annotations.SerializedName

/**
 * Matches {"Tellalia": {"WalkRegister": [walker, ...]}}.
 */
class Walkers(@SerializedName("Tellalia")
              val tellalia: WalkersList) {
    inner class WalkersList(@SerializedName("WalkRegister")
                            val walkRegister: Array<Walker>)
}

/*
 * Reacts to any broadcast delivered to it by asking the Engine singleton's data controller to
 * refresh walks and participants, ignoring the intent's contents.
 */
package uk.org.tellalia.walkreg.ui.components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import uk.org.tellalia.walkreg.engine.Engine

class DataRefresher: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Engine.getInstance().tellaliaDataController.refreshWalksParticipants()
    }
}

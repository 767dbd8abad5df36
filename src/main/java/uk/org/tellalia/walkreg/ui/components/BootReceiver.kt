package uk.org.tellalia.walkreg.ui.components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // BOOT_COMPLETED starts the app's process: WalkLeadersApplication's start has already
        // created the Engine, whose TellaliaDataController sets the daily refresh alarm and the
        // reminder for unsubmitted registers again.
    }
}

/*
 * Builds the string lists for filter and sort pickers, and resolves participant names to
 * WalkParticipant objects for a single walk. Each call reads fresh data from Engine.instance
 * controllers, and walkId scopes the participant lookups. Names produced by
 * WalkParticipant.getWalkerName are used both as display text and as the key that maps a selection
 * back to an object.
 */
package uk.org.tellalia.walkreg.engine.helpers

import uk.org.tellalia.walkreg.engine.Engine
import uk.org.tellalia.walkreg.engine.comms.model.WalkParticipant

class CustomSelectionHelper(val walkId: String) {
    /**
     * A fixed list in display order, with "All" first.
     */
    fun populateFilterItems(): ArrayList<String> {
        val filterItems = ArrayList<String>()
        filterItems.add("All")
        filterItems.add("Walks")
        filterItems.add("Events")
        filterItems.add("My Group")
        filterItems.add("My Area")
        filterItems.add("Routes")
        filterItems.add("Path issues")
        return filterItems
    }

    fun populateWalksSortItems(dataType: Int): ArrayList<String> {
        // Type 1 gets six options and type 2 gets two. Any other value, including negatives, gets
        // four options that leave out date and grade.
        val sortItems = when (dataType) {
            1 -> arrayListOf<String>("Date", "Nearest to Me", "Duration", "Grade",
                    "Shortest Length", "Longest Length")
            2 -> arrayListOf("Date", "Nearest to Me")
            else -> arrayListOf("Nearest to Me", "Duration", "Shortest Length", "Longest Length")
        }
        val sortModifier = Engine.instance.tellaliaDataController.searchQuerySortType()
        // A non-empty sort label from the data controller goes first, but only for non-negative
        // dataType. It is not checked against the existing items.
        if (sortModifier.isNotEmpty() && dataType >= 0) {
            sortItems.add(0, sortModifier)
        }
        return sortItems
    }

    fun populateOffersSortItems(): ArrayList<String> {
        val sortItems = ArrayList<String>()
        sortItems.add("Newest")
        sortItems.add("Expiry Date")
        return sortItems
    }

    /**
     * Merges the walk's participants, the current user and the group's walkers, skipping names
     * already present. With participants [A, B], user C and walkers [B, D], the result is [C, A,
     * B, D]. Duplicates within the participant list itself are kept.
     */
    fun populateAllParticipants(groupCode: String, druuiid: Int, accessToken: String): ArrayList<String> {
        val participantsArrayList = ArrayList<String>()
        val walkParticipants = Engine.instance.tellaliaDataController.getWalkParticipants(walkId)
        if (!walkParticipants.isNullOrEmpty()) {
            for (walkParticipant in walkParticipants) {
                participantsArrayList.add(WalkParticipant.getWalkerName(walkParticipant))
            }
        }
        val currentWalker = Engine.instance.authController.getUserName()
        currentWalker?.let {
            // The current user goes to the top only when not already listed.
            if (participantsArrayList.none { it == currentWalker }) {
                participantsArrayList.add(0, currentWalker)
            }
        }
        val walkers = Engine.instance.tellaliaDataController.getWalkers(groupCode, druuiid, accessToken)
        for (walker in walkers) {
            if (participantsArrayList.none { it == WalkParticipant.getWalkerName(walker) }) {
                participantsArrayList.add(WalkParticipant.getWalkerName(walker))
            }
        }
        return participantsArrayList
    }

    fun populateWalkParticipants(): ArrayList<String> {
        val walkParticipants = Engine.instance.tellaliaDataController.getWalkParticipants(walkId)
        // Keeps the controller's order and any duplicate names.
        return ArrayList<String>(walkParticipants.map { WalkParticipant.getWalkerName(it) })
    }

    fun getWalkParticipant(participantFullName: String): WalkParticipant? {
        val walkParticipants = Engine.instance.tellaliaDataController.getWalkParticipants(walkId)
        // Matches on the full name string; returns the first match or null.
        return walkParticipants.firstOrNull { WalkParticipant.getWalkerName(it) == participantFullName }
    }

    fun getWalker(participantFullName: String): WalkParticipant? {
        // Searches every walker known to the controller, not just this walk's participants.
        val walkers = Engine.instance.tellaliaDataController.getAllWalkers()
        return walkers.firstOrNull { WalkParticipant.getWalkerName(it) == participantFullName }
    }
}

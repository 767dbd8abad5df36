/*
 * Callbacks for map download progress, given as a percentage string, and for completion.
 */
package uk.org.tellalia.walkreg.ui.tabs.walking.route.details

interface SaveRouteMapInterface {
    fun downloadComplete()
    fun percentageChanged(percent: String)
}

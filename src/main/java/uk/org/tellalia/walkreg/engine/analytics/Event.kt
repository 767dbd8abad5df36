package uk.org.tellalia.walkreg.engine.analytics

/**
 * Encapsulates the name and parameters of an Analytics event to be posted to analytics tracking packages
 */
class Event(
  val eventType: EventType,
  val params: HashMap<String, String>?
) {

  override fun toString(): String {
    params?.let {
      val result = params.entries.map { entry -> "${entry.key} = ${entry.value}" }
      result.joinToString(", ")
      // Gives e.g. "walk_details : [id = 7, group = x]". The order of the pairs follows the
      // HashMap and is not fixed.
      return "${eventType.eventName} : $result"
    }
    // Null params give the bare event name. An empty map still gives "name : []".
    return eventType.eventName
  }
}

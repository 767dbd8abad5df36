package uk.org.tellalia.walkreg.engine.analytics

/**
 * User property for analytics, a key with an optional value
 */
class UserProperty(val key: String, val value: Any?)

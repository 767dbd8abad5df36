/*
 * Declares how observers of any type are registered and unregistered.
 */
package uk.org.tellalia.walkreg.engine.utils.observer

interface Observable<Type> {
    fun addObserver(observer: Type)
    fun removeObserver(observer: Type)
}

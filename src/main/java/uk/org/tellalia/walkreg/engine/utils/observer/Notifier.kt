/*
 * Tracks observers, fires hooks on each add or remove and when the list fills or empties, and runs
 * a lambda for every observer now or on a Handler.
 */
package uk.org.tellalia.walkreg.engine.utils.observer

import android.os.Handler

class Notifier<Type> : Observable<Type> {
    var first: (() -> Unit)? = null
    var emptied: (() -> Unit)? = null
    var onAdd: ((type: Type) -> Unit)? = null
    var onRemove: ((type: Type) -> Unit)? = null

    private val observers = mutableListOf<Type>()

    override fun addObserver(observer: Type) {
        // Duplicates are kept, so onAdd runs on each call; first runs only when the size becomes
        // one.
        if (observers.add(observer) && observers.size == 1) first?.invoke()
        onAdd?.invoke(observer)
    }

    override fun removeObserver(observer: Type) {
        if (observers.remove(observer) && observers.isEmpty()) emptied?.invoke()
        onRemove?.invoke(observer)
    }

    fun notifyAsync(notify: (type: Type) -> Unit) {
        notifyAsync(Handler(), notify)
    }

    fun notifyAsync(handler: Handler, notify: (type: Type) -> Unit) {
        handler.post(object: Runnable {
            override fun run() {
                this@Notifier.notify(notify)
            }
        })
    }

    fun notify(notify: (type: Type) -> Unit) {
        // Iterating over a copy lets observers add or remove themselves while being notified.
        ArrayList(observers).forEach { notify(it) }
    }

}

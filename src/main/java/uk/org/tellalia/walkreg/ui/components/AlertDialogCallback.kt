/*
 * Declares a single no-argument callback that implementers supply and other code invokes.
 */
package uk.org.tellalia.walkreg.ui.components

interface AlertDialogCallback {
    fun callback()
}

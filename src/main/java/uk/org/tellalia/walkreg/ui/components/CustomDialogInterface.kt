/*
 * Declares one callback that receives an integer dialog type, so one implementer can tell several
 * dialogs apart.
 */
package uk.org.tellalia.walkreg.ui.components

interface CustomDialogInterface {
   fun dialogCallback(dialogType: Int)
}

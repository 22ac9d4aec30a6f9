/*
 * Shows alert dialogs titled "Error"; two overloads take the message from ErrorType.getLabel and
 * differ in what their button does, while displayLogout shows a fixed message with a logout
 * button.
 */
package taldarel.shared.ui

import android.app.AlertDialog
import android.content.Context

object ErrorDialog {

    fun displayError(context: Context, type: ErrorType, tryAgain: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Error")
        builder.setMessage(type.getLabel())
        builder.setPositiveButton("Try Again") { _, _ -> tryAgain() }
        // Back press or outside tap closes the dialog without calling tryAgain.
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
    }

    fun displayError(context: Context, type: ErrorType) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Error")
        builder.setMessage(type.getLabel())
        // Despite its label, this button only closes the dialog; nothing is retried.
        builder.setNeutralButton("Try Again") { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }

    fun displayLogout(context: Context, logout: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Error")
        builder.setMessage("User is not trainer or client of trainer.")
        builder.setNeutralButton("Logout") { _, _ -> logout() }
        builder.show()
    }
}

/*
 * Lists the kinds of error the dialogs report, each a singleton, and maps each one to the
 * user-facing message shown as the dialog body.
 */
package taldarel.shared.ui

sealed class ErrorType {

    object Loading : ErrorType()
    object Saving : ErrorType()
    object Delete : ErrorType()
    object Login : ErrorType()
    object LoginValidation : ErrorType()
    object General : ErrorType()
    object Video : ErrorType()

    fun getLabel(): String {
        /**
         * The when is exhaustive over the sealed subclasses, so adding a subclass without a
         * matching branch fails to compile.
         */
        return when (this) {
            is Loading -> "An error occurred while loading.\nPlease try again."
            is Saving -> "An error occurred while saving.\nPlease try again."
            is Delete -> "An error occurred while deleting.\nPlease try again."
            is Login -> "Your email or password was entered incorrectly."
            is LoginValidation -> "Please enter a valid email address & password."
            is General -> "An error occurred while processing your request.\nPlease try again."
            is Video -> "An error occurred while processing your video.\nPlease select a different video or try again."
        }
    }
}

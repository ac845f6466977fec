/*
 * Builds a VoidAuthoriser from the app's security layer and database DAO and returns its verdict
 * on the given characters and optional mobile number.
 */
package zw.co.ambassador.pos

import zw.co.ambassador.pos.domain.VoidAuthoriser
import zw.co.ambassador.pos.domain.VoidVerification

class ConfirmVoidVerification(private val viewModel: MainViewModel, private val chars: CharArray, private val mobile: String?) {
    suspend fun run(): VoidVerification {
        return VoidAuthoriser(viewModel.app.security, viewModel.app.database.dao()).verify(chars, mobile)
    }
}

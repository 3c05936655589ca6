/*
 * Ties an extension to its descriptor; the account counterpart defaults to null.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

interface ExtensionID {
    val id: ExtensionDescriptor

    val correspondingAccountExtensionID: ExtensionDescriptor?
        get() = null
}

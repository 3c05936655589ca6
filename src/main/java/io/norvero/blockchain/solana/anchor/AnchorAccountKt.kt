@file:JvmName("AnchorAccountKt")

package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.rpc.model.ProgramAccountFilter

/**
 * Builds RPC filters that match accounts of this type: the discriminator at offset 0, plus an
 * exact data length when the size is fixed.
 */
fun AnchorAccount.filterAccountTypeAndSize(): List<ProgramAccountFilter> {
    val filters = mutableListOf<ProgramAccountFilter>(
        ProgramAccountFilter.MemcmpFilter(0, discriminator.value)
    )

    (size as? TypeSize.Fixed)?.size?.let { s ->
        filters += ProgramAccountFilter.DataSizeFilter(s.toLong())
    }

    return filters
}

fun AnchorAccount.requireDiscriminatorMatch(
    name: String,
    actualDiscriminator: Discriminator
) {
    // Throws InvalidAccountTypeException when the stored discriminator differs, naming the account
    // for the error.
    if (this@requireDiscriminatorMatch.discriminator != actualDiscriminator) {
        throw InvalidAccountTypeException(name, actualDiscriminator)
    }
}

/*
 * Builds RPC filters and checks discriminators for Anchor account types; filtering matches the
 * discriminator at byte offset zero and adds a data-size filter when the size is fixed.
 */
package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.anchor.model.Discriminator
import io.norvero.blockchain.solana.rpc.model.ProgramAccountFilter

interface AnchorAccount {
    val discriminator: Discriminator
    val size: TypeSize
}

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
    if (discriminator != actualDiscriminator) {
        throw InvalidAccountTypeException(name, actualDiscriminator)
    }
}

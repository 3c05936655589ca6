/*
 * Derives an associated token account address offline, as a program-derived address of the
 * associated token account program, from the owner, mint and token program addresses.
 */
package io.norvero.blockchain.solana.spl.program.ata

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramDerivedAddress
import io.norvero.blockchain.solana.spl.program.ata.program.AssociatedTokenAccountProgram

object AssociatedTokenAccount {
    fun getAssociatedTokenAccountAddress(
        owner: Address,
        mint: Address,
        tokenProgram: Address
    ) : Address {
        // The seed order is owner, token program, mint. Reordering the seeds gives a different
        // address.
        val seeds = listOf(
            owner.toByteArray(),
            tokenProgram.toByteArray(),
            mint.toByteArray()
        )

        val address = ProgramDerivedAddress.findProgramAddress(
            seeds = seeds,
            programID = AssociatedTokenAccountProgram.programID
        )

        return address.address
    }
}

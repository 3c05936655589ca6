/*
 * Represents a Token-2022 transfer instruction, both for building one and for reading one back
 * from a raw instruction. A new instance works out its account list and its data bytes when it is
 * created. The account list is source, destination, then the authority and multisig signers added
 * through addMultisig. The companion parser reverses this from an UnknownProgramInstruction and a
 * reader whose next value is the amount.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program
import io.norvero.blockchain.solana.spl.token.Transfer

/**
 * The constructor is internal, so code outside this module gets instances only through parse.
 */
data class TransferInstruction internal constructor(
    override val from: AccountWritable,
    override val to: AccountWritable,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    override val amount: ULong
) : Token2022ProgramInstruction(), Transfer {

    override val method: Token2022Program.Methods = Token2022Program.Methods.TRANSFER

    /**
     * Source and destination must stay first and in this order, because parse takes index 0 as
     * from, index 1 as to, and hands everything after them to parseMultisig.
     */
    override val accounts: List<InstructionAccountReference> = addMultisig(
        accounts = listOf(
            from,
            to
        ),
        authority = authority,
        multisig = multisig
    )

    override val data: ByteArray = buildMethod {
        // The amount is the only payload after the method, and parse reads it back with
        // readUInt64.
        writeUInt64(amount)
    }

    companion object : ProgramMethodInvocationParser {

        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): TransferInstruction {
            // Accounts after source and destination hold the authority and any multisig signers
            val (authority, multisig) = Token2022ProgramInstruction.parseMultisig(instruction.accounts.drop(2))
            return TransferInstruction(
                from = AccountWritable(instruction.accounts[0]),
                to = AccountWritable(instruction.accounts[1]),
                authority = authority,
                multisig = multisig,
                amount = reader.readUInt64()
            )
        }
    }
}

/*
 * Represents a Token-2022 approve-checked instruction with a writable token account, a read-only
 * mint and delegate, an authority with optional multisig signers, an amount and decimals. Its
 * properties turn these into an ordered account list and data bytes. The companion parser reads
 * them back in the same order, so the two sides must change together.
 */
package io.norvero.blockchain.solana.spl.program.token2022.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program

data class ApproveCheckedInstruction internal constructor(
    val account: AccountWritable,
    val mint: AccountReadOnly,
    val delegate: AccountReadOnly,
    val authority: Address,
    val multisig: List<SignerReadOnly>,
    val amount: ULong,
    val decimals: Int,
) : Token2022ProgramInstruction() {
    override val method: Token2022Program.Methods = Token2022Program.Methods.APPROVE_CHECKED

    /**
     * Order matters here: account, mint and delegate sit at fixed positions that match indices 0
     * to 2 in parse, and addMultisig appends the authority and signers after them.
     */
    override val accounts: List<InstructionAccountReference> = addMultisig(
        listOf(account, mint, delegate),
        authority,
        multisig
    )

    override val data: ByteArray = buildMethod {
        writeUInt64(amount)
        // Decimals is written as a single byte, so only its low 8 bits are kept; for example, 6 is
        // written as 0x06.
        writeByte(decimals.toByte())
    }

    companion object : ProgramMethodInvocationParser {
        override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): ApproveCheckedInstruction {
            val account = AccountWritable(instruction.accounts[0])
            val mint = AccountReadOnly(instruction.accounts[1])
            val delegate = AccountReadOnly(instruction.accounts[2])
            // Every account after the three fixed ones goes to parseMultisig, which yields the
            // authority and the multisig signer list.
            val (authority, multisig) = parseMultisig(instruction.accounts.drop(3))
            val amount = reader.readUInt64()
            val decimals = reader.readByte().toInt()
            return ApproveCheckedInstruction(account, mint, delegate, authority, multisig, amount, decimals)
        }
    }
}

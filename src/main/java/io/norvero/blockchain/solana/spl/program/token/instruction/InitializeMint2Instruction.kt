/*
 * Decodes and encodes a token-program mint initialization whose only account is the mint. Its
 * payload carries decimals, a mint authority and an optional freeze authority. The parser reads
 * these fields in wire order, and the data builder writes them back in that same order, so the two
 * must be changed together.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.metaplex.tokenmetadata.util.OptionalFieldCodec
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class InitializeMint2Instruction(
  val mint: AccountWritable,
  val mintAuthority: Address,
  val freezeAuthority: Address?,
  val decimals: Int
) : TokenProgramInstruction() {
  companion object : ProgramMethodInvocationParser {
    override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): InitializeMint2Instruction {
      val mint = AccountWritable(instruction.accounts[0])
      // Decimals come first on the wire, even though the constructor takes them last.
      val decimals = reader.readByte().toInt()
      val mintAuthority = reader.readValue(Address)
      val freezeAuthority = reader.readValue(OptionalFieldCodec(Address))
      return InitializeMint2Instruction(mint, mintAuthority, freezeAuthority, decimals)
    }
  }

  override val method = TokenProgram.Methods.INITIALIZE_MINT2
  override val accounts: List<InstructionAccountReference> = listOf(mint)
  override val data = buildMethod {
    // Only the low eight bits survive toByte, so a decimals value of 258 would be written as 2.
    writeByte(decimals.toByte())
    writeValue(mintAuthority)
    writeValue(freezeAuthority, OptionalFieldCodec(Address))
  }
}

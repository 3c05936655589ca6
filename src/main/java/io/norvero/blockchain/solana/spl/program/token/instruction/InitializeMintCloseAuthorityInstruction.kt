/*
 * Decodes and encodes a token-program call that sets or leaves unset a mint's close authority,
 * with the mint as the only writable account. The parser reads one optional address from the
 * payload, and the builder writes it back with the same OptionalFieldCodec, so a null
 * closeAuthority is read back as null.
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

data class InitializeMintCloseAuthorityInstruction(
  val mint: AccountWritable,
  val closeAuthority: Address?
) : TokenProgramInstruction() {
  companion object : ProgramMethodInvocationParser {
    override fun parse(
      instruction: UnknownProgramInstruction,
      reader: BinaryReader
    ): InitializeMintCloseAuthorityInstruction {
      val mint = AccountWritable(instruction.accounts[0])
      // This codec must match the one used for data below, or decoding and encoding would disagree
      // about the payload layout.
      val closeAuthority = reader.readValue(OptionalFieldCodec(Address))
      return InitializeMintCloseAuthorityInstruction(mint, closeAuthority)
    }
  }

  override val method = TokenProgram.Methods.INITIALIZE_MINT_CLOSE_AUTHORITY
  override val accounts: List<InstructionAccountReference> = listOf(mint)
  override val data = buildMethod {
    writeValue(closeAuthority, OptionalFieldCodec(Address))
  }
}

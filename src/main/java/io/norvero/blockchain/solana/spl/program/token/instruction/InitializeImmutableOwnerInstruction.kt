/*
 * Represents a token-program call that marks one writable account as having an immutable owner. A
 * parser rebuilds it from an UnknownProgramInstruction, and its properties supply the method, the
 * account list and the data for encoding.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class InitializeImmutableOwnerInstruction(
  val account: AccountWritable,
) : TokenProgramInstruction() {
  companion object : ProgramMethodInvocationParser {
    override fun parse(
      instruction: UnknownProgramInstruction,
      reader: BinaryReader
    ): InitializeImmutableOwnerInstruction {
      // Only the first account reference is read, so any extra references are dropped, and an
      // empty list makes the index throw.
      val account = AccountWritable(instruction.accounts[0])
      return InitializeImmutableOwnerInstruction(account)
    }
  }

  override val method = TokenProgram.Methods.INITIALIZE_IMMUTABLE_OWNER
  override val accounts: List<InstructionAccountReference> = listOf(account)
  override val data = buildMethod { }
}

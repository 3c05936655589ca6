/*
 * Decodes and rebuilds a token-program call that initializes an account, carrying the account,
 * mint and authority references. The companion parser takes them by position from an
 * UnknownProgramInstruction. The instance then supplies the method, the ordered account list and
 * the encoded data for serializing it again.
 */
package io.norvero.blockchain.solana.spl.program.token.instruction

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.SYSVAR_RENT_PUBKEY
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram

data class InitializeAccountInstruction(
  val account: AccountWritable,
  val mint: AccountReadOnly,
  val authority: AccountReadOnly
) : TokenProgramInstruction() {
  companion object : ProgramMethodInvocationParser {
    override fun parse(instruction: UnknownProgramInstruction, reader: BinaryReader): InitializeAccountInstruction {
      // Positions 0, 1 and 2 must exist, or the indexed get throws; any later references are not
      // kept here.
      val account = AccountWritable(instruction.accounts[0])
      val mint = AccountReadOnly(instruction.accounts[1])
      val authority = AccountReadOnly(instruction.accounts[2])
      return InitializeAccountInstruction(account, mint, authority)
    }
  }

  override val method = TokenProgram.Methods.INITIALIZE_ACCOUNT
  /**
   * The rent sysvar is added from a constant as a fixed read-only fourth entry, giving the order
   * account, mint, authority, rent.
   */
  override val accounts: List<InstructionAccountReference> = listOf(
    account,
    mint,
    authority,
    AccountReadOnly(SYSVAR_RENT_PUBKEY)
  )
  override val data = buildMethod { }
}

/*
 * Maps the token program's one-byte method selectors to instruction parsers, and offers typed
 * builders that add token instructions to an InstructionBundleBuilder. Parsing starts at
 * addTokenParser, which registers the companion object. Its parseProgramInvocation hands each
 * UnknownProgramInstruction to a DispatchingProgramParser built from the Methods table. Building
 * runs the other way: each TokenProgram method wraps its Address arguments in account-role types
 * and adds one instruction object to the builder it was created with. The Methods table is the one
 * place where selector bytes and parsers are paired, so both directions depend on it.
 */
package io.norvero.blockchain.solana.spl.program.token.program

import io.norvero.blockchain.solana.bincodec.PrimitiveValueCodec
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramID
import io.norvero.blockchain.solana.core.programparser.DispatchingProgramParser
import io.norvero.blockchain.solana.core.programparser.ProgramInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethodInvocationParser
import io.norvero.blockchain.solana.core.programparser.ProgramMethods
import io.norvero.blockchain.solana.core.programparser.TransactionParserBuilder
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.AccountWritable
import io.norvero.blockchain.solana.core.transaction.InstructionBundleBuilder
import io.norvero.blockchain.solana.core.transaction.ProgramInstruction
import io.norvero.blockchain.solana.core.transaction.SignerReadOnly
import io.norvero.blockchain.solana.core.transaction.UnknownProgramInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.AmountToUIAmountInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.ApproveCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.ApproveInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.BurnCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.BurnInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.CloseAccountInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.FreezeAccountInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.GetAccountDataSizeInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.InitializeAccount2Instruction
import io.norvero.blockchain.solana.spl.program.token.instruction.InitializeAccount3Instruction
import io.norvero.blockchain.solana.spl.program.token.instruction.InitializeAccountInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.InitializeImmutableOwnerInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.InitializeMint2Instruction
import io.norvero.blockchain.solana.spl.program.token.instruction.InitializeMintCloseAuthorityInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.InitializeMintInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.InitializeMultisig2Instruction
import io.norvero.blockchain.solana.spl.program.token.instruction.InitializeMultisigInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.MintToCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.MintToInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.RevokeInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.SetAuthorityInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.SyncNativeInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.ThawAccountInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.TransferCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.TransferInstruction
import io.norvero.blockchain.solana.spl.program.token.instruction.UIAmountToAmountInstruction

/**
 * Builds a new TokenProgram around this builder on every access; it holds no state beyond the
 * builder, so `bundle.token.transfer(...)` followed by `bundle.token.burn(...)` adds both
 * instructions to the same bundle.
 */
val InstructionBundleBuilder.token get() = TokenProgram(this)

/**
 * Registers the companion object rather than an instance, since the companion is what implements
 * ProgramInvocationParser.
 */
fun TransactionParserBuilder.addTokenParser() {
    addParser(TokenProgram)
}

/**
 * Each method below adds exactly one instruction per call and returns nothing; this class checks
 * none of its arguments, so amounts, decimals and addresses reach the instruction constructors as
 * given.
 */
public class TokenProgram(private val builder: InstructionBundleBuilder) {

  /**
   * Each entry pairs a selector byte with the parser of its instruction, and instruction classes
   * name their entry as their method (UIAmountToAmountInstruction uses UI_AMOUNT_TO_AMOUNT), so
   * changing an id changes both what is parsed and what is built. The ids run from 0 to 25 without
   * gaps, in declaration order.
   */
  enum class Methods(override val id: Byte, override val parser: ProgramMethodInvocationParser) : ProgramMethods<Byte> {
    INITIALIZE_MINT(0, InitializeMintInstruction.Companion),
    INITIALIZE_ACCOUNT(1, InitializeAccountInstruction.Companion),
    INITIALIZE_MUTLISIG(2, InitializeMultisigInstruction.Companion),
    TRANSFER(3, TransferInstruction.Companion),
    APPROVE(4, ApproveInstruction.Companion),
    REVOKE(5, RevokeInstruction.Companion),
    SET_AUTHORITY(6, SetAuthorityInstruction.Companion),
    MINT_TO(7, MintToInstruction.Companion),
    BURN(8, BurnInstruction.Companion),
    CLOSE_ACCOUNT(9, CloseAccountInstruction.Companion),
    FREEZE_ACCOUNT(10, FreezeAccountInstruction.Companion),
    THAW_ACCOUNT(11, ThawAccountInstruction.Companion),
    TRANSFER_CHECKED(12, TransferCheckedInstruction.Companion),
    APPROVE_CHECKED(13, ApproveCheckedInstruction.Companion),
    MINT_TO_CHECKED(14, MintToCheckedInstruction.Companion),
    BURN_CHECKED(15, BurnCheckedInstruction.Companion),
    INITIALIZE_ACCOUNT2(16, InitializeAccount2Instruction.Companion),
    SYNC_NATIVE(17, SyncNativeInstruction.Companion),
    INITIALIZE_ACCOUNT3(18, InitializeAccount3Instruction.Companion),
    INITALIZE_MULTISIG2(19, InitializeMultisig2Instruction.Companion),
    INITIALIZE_MINT2(20, InitializeMint2Instruction.Companion),
    GET_ACCOUNT_DATA_SIZE(21, GetAccountDataSizeInstruction.Companion),
    INITIALIZE_IMMUTABLE_OWNER(22, InitializeImmutableOwnerInstruction.Companion),
    AMOUNT_TO_UI_AMOUNT(23, AmountToUIAmountInstruction.Companion),
    UI_AMOUNT_TO_AMOUNT(24, UIAmountToAmountInstruction.Companion),
    INITIALIZE_MINT_CLOSE_AUTHORITY(25, InitializeMintCloseAuthorityInstruction.Companion)
  }

  companion object : ProgramID, ProgramInvocationParser {
    /**
     * Created once with the companion and returned by programID, so every reader of
     * TokenProgram.programID gets this same Address.
     */
    private val tokenProgramId = Address("TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA")

    // Dispatches on the leading instruction byte to the matching method parser
    private val delegate = DispatchingProgramParser(PrimitiveValueCodec.ByteCodec, Methods.values().toList())

    override val programID: Address
      get() = tokenProgramId

    /**
     * Forwards the instruction unchanged; the delegate reads the selector and picks the Methods
     * entry whose parser builds the result.
     */
    override fun parseProgramInvocation(instruction: UnknownProgramInstruction): ProgramInstruction =
        delegate.parseProgramInvocation(instruction)
  }

  /**
   * freezeAuthority defaults to null and is passed through as is; decimals is an Int here and is
   * not range-checked in this class.
   */
  fun initializeMint(
          mint: Address,
          mintAuthority: Address, freezeAuthority: Address? = null,
          decimals: Int
  ) {
    // Only the mint is wrapped as a writable account; both authorities go to the instruction as
    // plain addresses, not as account references.
    builder.addInstruction(InitializeMintInstruction(AccountWritable(mint), mintAuthority, freezeAuthority, decimals))
  }

  fun initializeAccount(account: Address, mint: Address, authority: Address) {
    // The new token account is writable while mint and authority are read-only references, unlike
    // initializeAccount2 and initializeAccount3, which pass the owner as a plain address.
    builder.addInstruction(InitializeAccountInstruction(AccountWritable(account), AccountReadOnly(mint), AccountReadOnly(authority)))
  }

  fun initializeAccount3(account: Address, mint: Address, authority: Address) {
    builder.addInstruction(InitializeAccount3Instruction(AccountWritable(account), AccountReadOnly(mint), authority))
  }

  /**
   * When multisig is left empty (the default), no extra signer references are added; otherwise
   * each address becomes a SignerReadOnly, in the given order. The other methods with a multisig
   * parameter follow the same rule.
   */
  fun closeAccount(
      account: Address, destination: Address,
      authority: Address, multisig: List<Address> = emptyList()
  ) {
    // Both the closed account and the destination are writable references, while authority stays a
    // plain address.
    builder.addInstruction(CloseAccountInstruction(AccountWritable(account), AccountWritable(destination), authority, multisig.map(::SignerReadOnly)))
  }


  /**
   * Because multisig has a default and amount comes after it, a caller who skips multisig must
   * name amount, e.g. transfer(a, b, owner, amount = 1_000uL) adds one instruction with no extra
   * signers.
   */
  fun transfer(
          from: Address, to: Address,
          authority: Address, multisig: List<Address> = emptyList(),
          amount: ULong
  ) {
    // The source and destination are writable, in that order, followed by the authority and then
    // the multisig signers.
    builder.addInstruction(TransferInstruction(AccountWritable(from), AccountWritable(to), authority, multisig.map(::SignerReadOnly), amount))
  }

  /**
   * This is the same as transfer, except that the mint is added as a read-only reference between
   * source and destination and decimals travels with the amount.
   */
  fun transferChecked(
          from: Address, mint: Address,
          to: Address, authority: Address,
          multisig: List<Address> = emptyList(),
          amount: ULong, decimals: Int
  ) {
    builder.addInstruction(TransferCheckedInstruction(
        AccountWritable(from) , AccountReadOnly(mint),
        AccountWritable(to) , authority,
        multisig.map(::SignerReadOnly), amount, decimals
    ))
  }

  fun mintToChecked(
          mint: Address, account: Address,
          authority: Address, multisig: List<Address> = emptyList(),
          amount: ULong, decimals: Int
  ) {
    builder.addInstruction(MintToCheckedInstruction(AccountWritable(mint), AccountWritable(account), authority, multisig.map(::SignerReadOnly), amount, decimals))
  }

  /**
   * Unlike freeze and thawAccount, burn and burnChecked mark the mint writable along with the
   * token account.
   */
  fun burn(
          account: Address, mint: Address,
          authority: Address, multisig: List<Address> = emptyList(),
          amount: ULong
  ) {
    builder.addInstruction(BurnInstruction(AccountWritable(account), AccountWritable(mint), authority, multisig.map(::SignerReadOnly), amount))
  }

  fun burnChecked(
          account: Address, mint: Address,
          authority: Address, multisig: List<Address> = emptyList(),
          amount: ULong, decimals: Int
  ) {
    builder.addInstruction(BurnCheckedInstruction(AccountWritable(account), AccountWritable(mint), authority, multisig.map(::SignerReadOnly), amount, decimals))
  }

  /**
   * The delegate is a read-only reference, as in approve; only the token account is writable.
   */
  fun approveChecked(
          account: Address, mint: Address,
          delegate: Address, authority: Address,
          multisig: List<Address> = emptyList(),
          amount: ULong, decimals: Int
  ) {
    builder.addInstruction(ApproveCheckedInstruction(
        AccountWritable(account), AccountReadOnly(mint),
        AccountReadOnly(delegate), authority,
        multisig.map(::SignerReadOnly), amount, decimals
    ))
  }

  fun approve(
          account: Address, delegate: Address,
          authority: Address, multisig: List<Address> = emptyList(),
          amount: ULong
  ) {
    builder.addInstruction(ApproveInstruction(AccountWritable(account), AccountReadOnly(delegate), authority, multisig.map(::SignerReadOnly), amount))
  }

  /**
   * The mint is read-only here. freeze and thawAccount build the same account roles and differ
   * only in the instruction type they add.
   */
  fun freeze(
          account: Address, mint: Address,
          authority: Address, multisig: List<Address> = emptyList()
  ) {
    builder.addInstruction(FreezeAccountInstruction(AccountWritable(account), AccountReadOnly(mint), authority, multisig.map(::SignerReadOnly)))
  }

  fun initializeAccount2(account: Address, mint: Address, owner: Address) {
    builder.addInstruction(InitializeAccount2Instruction(AccountWritable(account), AccountReadOnly(mint), owner))
  }

  fun initializeMint2(
          mint: Address,
          mintAuthority: Address, freezeAuthority: Address? = null,
          decimals: Int
  ) {
    builder.addInstruction(InitializeMint2Instruction(AccountWritable(mint), mintAuthority, freezeAuthority, decimals))
  }

  /**
   * closeAuthority is nullable and is passed through unchanged.
   */
  fun initalizeMintCloseAuthority(mint: Address, closeAuthority: Address?) {
    builder.addInstruction(InitializeMintCloseAuthorityInstruction(AccountWritable(mint), closeAuthority))
  }

  /**
   * Every signer address becomes a read-only account reference rather than a SignerReadOnly, and m
   * is passed as given without being compared to signers.size.
   */
  fun initializeMultisig(account: Address, signers: List<Address>, m: Int) {
    builder.addInstruction(InitializeMultisigInstruction(AccountWritable(account), signers.map(::AccountReadOnly), m))
  }

  fun initializeMutlisig2(account: Address, signers: List<Address>, m: Int) {
    builder.addInstruction(InitializeMultisig2Instruction(AccountWritable(account), signers.map(::AccountReadOnly), m))
  }

  fun mintTo(
          mint: Address, destination: Address,
          authority: Address, multisig: List<Address> = emptyList(),
          amount: ULong
  ) {
    builder.addInstruction(MintToInstruction(AccountWritable(mint), AccountWritable(destination), authority, multisig.map(::SignerReadOnly), amount))
  }

  /**
   * Takes no delegate address; only the account (writable) and its authority, with optional
   * multisig signers, are passed.
   */
  fun revoke(
          account: Address, authority: Address,
          multisig: List<Address> = emptyList()
  ) {
    builder.addInstruction(RevokeInstruction(AccountWritable(account), authority, multisig.map(::SignerReadOnly)))
  }

  /**
   * The multisig list comes before required parameters, so a caller who skips it must name
   * authorityType and newAuthority; a null newAuthority is passed through as is.
   */
  fun setAuthority(
          account: Address, authority: Address,
          multisig: List<Address> = emptyList(),
          authorityType: SetAuthorityInstruction.AuthorityType, newAuthority: Address?
  ) {
    builder.addInstruction(SetAuthorityInstruction(AccountWritable(account), authority, multisig.map(::SignerReadOnly), authorityType, newAuthority))
  }

  /**
   * Takes only the account, wrapped as writable; no authority or signer is involved.
   */
  fun syncNative(account: Address) {
    builder.addInstruction(SyncNativeInstruction(AccountWritable(account)))
  }

  fun thawAccount(
          account: Address, mint: Address,
          authority: Address, multisig: List<Address> = emptyList()
  ) {
    builder.addInstruction(ThawAccountInstruction(AccountWritable(account), AccountReadOnly(mint), authority, multisig.map(::SignerReadOnly)))
  }
}

/*
 * Builds Token-2022 program instructions and parses raw invocations of that program back into
 * typed instructions. Each public method wraps its addresses in account roles (writable, read-only
 * or read-only signer) and appends exactly one instruction to the shared InstructionBundleBuilder,
 * so instructions appear in the bundle in call order. For parsing, the companion object hands
 * every invocation to a DispatchingProgramParser built from the MethodID codec and the Methods
 * table. A MethodID is one byte, or two when the first byte is listed in EXTENSION_METHODS. The
 * token2022 extension property gives builder access, and addToken2022Parser registers the
 * companion with a TransactionParserBuilder.
 */
package io.norvero.blockchain.solana.spl.program.token2022.program

import io.norvero.blockchain.solana.bincodec.BinaryCodec
import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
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
import io.norvero.blockchain.solana.spl.program.token2022.instruction.AmountToUIAmountInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.ApproveCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.ApproveInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.BurnCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.BurnInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.CloseAccountInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.FreezeAccountInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.GetAccountDataSizeInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.HarvestWithheldTokensToMintInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.InitializeAccount2Instruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.InitializeAccount3Instruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.InitializeAccountInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.InitializeImmutableOwnerInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.InitializeMint2Instruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.InitializeMintCloseAuthorityInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.InitializeMintInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.InitializeMultisig2Instruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.InitializeMultisigInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.MintToCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.MintToInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.RevokeInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.SetAuthorityInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.SyncNativeInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.ThawAccountInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.TransferCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.TransferInstruction
import io.norvero.blockchain.solana.spl.program.token2022.instruction.UIAmountToAmountInstruction

/**
 * Holds no state besides the builder, so several wrappers over one builder all append to the same
 * bundle.
 */
public class Token2022Program(private val builder: InstructionBundleBuilder) {

  /**
   * Serves as both the program's identity and its invocation parser, so the class itself can be
   * passed wherever either role is expected.
   */
  public companion object : ProgramID, ProgramInvocationParser {

    override val programID: Address = Address("TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb")

    /**
     * Pairs the MethodID codec with every Methods entry, in declaration order; all parsing in this
     * class goes through this object.
     */
    private val delegate =
        DispatchingProgramParser(MethodID.Companion, Methods.values().toList())

    override fun parseProgramInvocation(instruction: UnknownProgramInstruction): ProgramInstruction {
      return delegate.parseProgramInvocation(instruction)
    }
  }

  /**
   * Each entry ties a method id to the companion of its instruction type, which acts as that
   * method's ProgramMethodInvocationParser.
   */
  public enum class Methods(
      override val id: MethodID,
      override val parser: ProgramMethodInvocationParser) :
      ProgramMethods<MethodID> {

    /**
     * Ids 0 through 25 are single-byte ids, because none of these values appears in
     * EXTENSION_METHODS.
     */
    INITIALIZE_MINT(MethodID(0), InitializeMintInstruction),
    INITIALIZE_ACCOUNT(MethodID(1), InitializeAccountInstruction),
    INITIALIZE_MUTLISIG(MethodID(2), InitializeMultisigInstruction),
    TRANSFER(MethodID(3), TransferInstruction),
    APPROVE(MethodID(4), ApproveInstruction),
    REVOKE(MethodID(5), RevokeInstruction),
    SET_AUTHORITY(MethodID(6), SetAuthorityInstruction),
    MINT_TO(MethodID(7), MintToInstruction),
    BURN(MethodID(8), BurnInstruction),
    CLOSE_ACCOUNT(MethodID(9), CloseAccountInstruction),
    FREEZE_ACCOUNT(MethodID(10), FreezeAccountInstruction),
    THAW_ACCOUNT(MethodID(11), ThawAccountInstruction),
    TRANSFER_CHECKED(MethodID(12), TransferCheckedInstruction),
    APPROVE_CHECKED(MethodID(13), ApproveCheckedInstruction),
    MINT_TO_CHECKED(MethodID(14), MintToCheckedInstruction),
    BURN_CHECKED(MethodID(15), BurnCheckedInstruction),
    INITIALIZE_ACCOUNT2(MethodID(16), InitializeAccount2Instruction),
    SYNC_NATIVE(MethodID(17), SyncNativeInstruction),
    INITIALIZE_ACCOUNT3(MethodID(18), InitializeAccount3Instruction),
    INITALIZE_MULTISIG2(MethodID(19), InitializeMultisig2Instruction),
    INITIALIZE_MINT2(MethodID(20), InitializeMint2Instruction),
    GET_ACCOUNT_DATA_SIZE(MethodID(21), GetAccountDataSizeInstruction),
    INITIALIZE_IMMUTABLE_OWNER(MethodID(22), InitializeImmutableOwnerInstruction),
    AMOUNT_TO_UI_AMOUNT(MethodID(23), AmountToUIAmountInstruction),
    UI_AMOUNT_TO_AMOUNT(MethodID(24), UIAmountToAmountInstruction),
    INITIALIZE_MINT_CLOSE_AUTHORITY(MethodID(25), InitializeMintCloseAuthorityInstruction),
    /**
     * The only two-byte id in the table: it is written as bytes 26 then 4, and reading a leading
     * 26 consumes the following byte, giving MethodID(26, 4) again.
     */
    HARVEST_WITHHELD_FEES(MethodID(26, 4), HarvestWithheldTokensToMintInstruction),
    ;
  }

  /**
   * A secondaryMethod of -1 means no second byte. Data-class equality compares both fields, so
   * MethodID(26) and MethodID(26, 4) are different keys.
   */
  public data class MethodID(
      public val primaryMethod: Int,
      public val secondaryMethod: Int = -1) :
      BinaryCodec<MethodID> by Companion {
    public companion object : BinaryCodec<MethodID> {

      /**
       * First bytes that are always followed by a second id byte when read.
       */
      public val EXTENSION_METHODS: List<Int> = listOf(26, 27, 28, 30, 33, 34, 36)

      /**
       * Example: bytes [3, ...] give MethodID(3) and leave the rest unread, while [26, 4, ...]
       * give MethodID(26, 4). Kotlin bytes are signed, so a first byte above 127 becomes negative
       * and matches no list entry.
       */
      override fun readFrom(reader: BinaryReader): MethodID {
        val baseID = reader.readByte().toInt()
        return if (EXTENSION_METHODS.contains(baseID)) {
          val extensionID = reader.readByte().toInt()
          MethodID(baseID, extensionID)
        } else {
          MethodID(baseID)
        }
      }

      /**
       * Writes the second byte only when secondaryMethod is zero or more, so the -1 default writes
       * one byte. toByte keeps only the low eight bits of each field.
       */
      override fun writeTo(writer: BinaryWriter, value: MethodID) {
        writer.writeByte(value.primaryMethod.toByte())
        if (value.secondaryMethod >= 0) {
          writer.writeByte(value.secondaryMethod.toByte())
        }
      }
    }
  }

  /**
   * Only the mint is passed as an account. Both authorities go into the instruction as plain
   * addresses, and a null freezeAuthority is passed through. decimals follows a defaulted
   * parameter, so a caller who omits freezeAuthority must name it.
   */
  public fun initializeMint(mint: Address,
      mintAuthority: Address,
      freezeAuthority: Address? = null,
      decimals: Int) {
    builder.addInstruction(InitializeMintInstruction(
        mint = AccountWritable(mint),
        mintAuthority = mintAuthority,
        freezeAuthority = freezeAuthority,
        decimals = decimals))
  }

  /**
   * Unlike initializeAccount2 and initializeAccount3, the authority is passed here as a read-only
   * account, not as a plain address.
   */
  public fun initializeAccount(account: Address, mint: Address, authority: Address) {
    builder.addInstruction(InitializeAccountInstruction(
        account = AccountWritable(account),
        mint = AccountReadOnly(mint),
        authority = AccountReadOnly(authority)))
  }

  /**
   * Same inputs as initializeAccount, but the authority is passed as a plain address, not as an
   * account entry.
   */
  public fun initializeAccount3(account: Address, mint: Address, authority: Address) {
    builder.addInstruction(InitializeAccount3Instruction(
        account = AccountWritable(account),
        mint = AccountReadOnly(mint),
        authority = authority))
  }

  /**
   * Both the closed account and the destination are writable. Each multisig address becomes a
   * read-only signer, and the default empty list leaves a single authority.
   */
  public fun closeAccount(account: Address,
      destination: Address,
      authority: Address,
      multisig: List<Address> = emptyList()) {
    builder.addInstruction(CloseAccountInstruction(
        account = AccountWritable(account),
        destination = AccountWritable(destination),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) }))
  }

  /**
   * Source and destination are writable. Every multisig address becomes a read-only signer, in the
   * order given.
   */
  public fun transfer(
      from: Address,
      to: Address,
      authority: Address,
      multisig: List<Address> = emptyList(),
      amount: ULong) {
    builder.addInstruction(TransferInstruction(
        from = AccountWritable(from),
        to = AccountWritable(to),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) },
        amount = amount))
  }

  /**
   * The instruction is built with positional arguments, so this order must match
   * TransferCheckedInstruction's parameters. The mint is read-only here, and the trailing empty
   * list fills its last parameter.
   */
  public fun transferChecked(
      from: Address,
      mint: Address,
      to: Address,
      authority: Address,
      multisig: List<Address> = emptyList(),
      amount: ULong,
      decimals: Int) {
    val source = AccountWritable(from)
    val mintAccount = AccountReadOnly(mint)
    val destination = AccountWritable(to)
    val signers = multisig.map { SignerReadOnly(it) }
    builder.addInstruction(TransferCheckedInstruction(
        source, mintAccount, destination, authority, signers, amount, decimals, emptyList()))
  }

  /**
   * Unlike transferChecked, the mint is writable here, as is the receiving account.
   */
  public fun mintToChecked(mint: Address,
      account: Address,
      authority: Address,
      multisig: List<Address> = emptyList(),
      amount: ULong,
      decimals: Int) {
    builder.addInstruction(MintToCheckedInstruction(
        mint = AccountWritable(mint),
        account = AccountWritable(account),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) },
        amount = amount,
        decimals = decimals))
  }

  /**
   * Both the burned-from account and the mint are writable. amount is an unsigned 64-bit value
   * passed unchanged.
   */
  public fun burn(account: Address,
      mint: Address,
      authority: Address,
      multisig: List<Address> = emptyList(),
      amount: ULong) {
    builder.addInstruction(BurnInstruction(
        account = AccountWritable(account),
        mint = AccountWritable(mint),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) },
        amount = amount))
  }

  /**
   * Same account roles as burn, plus decimals passed through to the instruction.
   */
  public fun burnChecked(account: Address,
      mint: Address,
      authority: Address,
      multisig: List<Address> = emptyList(),
      amount: ULong,
      decimals: Int) {
    builder.addInstruction(BurnCheckedInstruction(
        account = AccountWritable(account),
        mint = AccountWritable(mint),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) },
        amount = amount,
        decimals = decimals))
  }

  /**
   * The mint and delegate are read-only accounts, while the authority stays a plain address inside
   * the instruction.
   */
  public fun approveChecked(account: Address,
      mint: Address,
      delegate: Address,
      authority: Address,
      multisig: List<Address> = emptyList(),
      amount: ULong,
      decimals: Int) {
    builder.addInstruction(ApproveCheckedInstruction(
        account = AccountWritable(account),
        mint = AccountReadOnly(mint),
        delegate = AccountReadOnly(delegate),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) },
        amount = amount,
        decimals = decimals))
  }

  /**
   * Same as approveChecked but without the mint account or decimals.
   */
  public fun approve(account: Address,
      delegate: Address,
      authority: Address,
      multisig: List<Address> = emptyList(),
      amount: ULong) {
    builder.addInstruction(ApproveInstruction(
        account = AccountWritable(account),
        delegate = AccountReadOnly(delegate),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) },
        amount = amount))
  }

  /**
   * Builds a FreezeAccountInstruction. The mint is read-only and only the token account is
   * writable.
   */
  public fun freeze(account: Address,
      mint: Address,
      authority: Address,
      multisig: List<Address> = emptyList()) {
    builder.addInstruction(FreezeAccountInstruction(
        account = AccountWritable(account),
        mint = AccountReadOnly(mint),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) }))
  }

  /**
   * The owner goes into the instruction as a plain address, not as an account entry.
   */
  public fun initializeAccount2(account: Address, mint: Address, owner: Address) {
    builder.addInstruction(InitializeAccount2Instruction(
        account = AccountWritable(account),
        mint = AccountReadOnly(mint),
        owner = owner))
  }

  /**
   * Takes the same inputs as initializeMint but builds InitializeMint2Instruction.
   */
  public fun initializeMint2(mint: Address,
      mintAuthority: Address,
      freezeAuthority: Address? = null,
      decimals: Int) {
    builder.addInstruction(InitializeMint2Instruction(
        mint = AccountWritable(mint),
        mintAuthority = mintAuthority,
        freezeAuthority = freezeAuthority,
        decimals = decimals))
  }

  /**
   * A null closeAuthority is passed through to the instruction.
   */
  public fun initalizeMintCloseAuthority(mint: Address, closeAuthority: Address?) {
    builder.addInstruction(InitializeMintCloseAuthorityInstruction(
        mint = AccountWritable(mint),
        closeAuthority = closeAuthority))
  }

  /**
   * Each signer is a read-only account, not a SignerReadOnly, and the list order is kept. m is
   * passed through unchanged.
   */
  public fun initializeMultisig(account: Address,
      signers: List<Address>,
      m: Int) {
    builder.addInstruction(InitializeMultisigInstruction(
        account = AccountWritable(account),
        signers = signers.map { AccountReadOnly(it) },
        m = m))
  }

  /**
   * Same inputs as initializeMultisig but builds InitializeMultisig2Instruction.
   */
  public fun initializeMutlisig2(account: Address,
      signers: List<Address>,
      m: Int) {
    builder.addInstruction(InitializeMultisig2Instruction(
        account = AccountWritable(account),
        signers = signers.map { AccountReadOnly(it) },
        m = m))
  }

  /**
   * Mint and destination are both writable. An empty multisig list leaves a single authority.
   */
  public fun mintTo(mint: Address,
      destination: Address,
      authority: Address,
      multisig: List<Address> = emptyList(),
      amount: ULong) {
    builder.addInstruction(MintToInstruction(
        mint = AccountWritable(mint),
        destination = AccountWritable(destination),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) },
        amount = amount))
  }

  /**
   * Only the token account is listed as an account, writable. The authority stays a plain address.
   */
  public fun revoke(account: Address,
      authority: Address,
      multisig: List<Address> = emptyList()) {
    builder.addInstruction(RevokeInstruction(
        account = AccountWritable(account),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) }
    ))
  }

  /**
   * The account may be a mint or a token account. A null newAuthority is passed through unchanged.
   */
  public fun setAuthority(account: Address,
      authority: Address,
      multisig: List<Address> = emptyList(),
      authorityType: SetAuthorityInstruction.AuthorityType,
      newAuthority: Address?) {
    // Every multisig address is wrapped as a read-only signer before the instruction is built.
    builder.addInstruction(SetAuthorityInstruction(
        account = AccountWritable(account),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) },
        authorityType = authorityType,
        newAuthority = newAuthority))
  }

  /**
   * The only account is the one given, marked writable.
   */
  public fun syncNative(account: Address) {
    builder.addInstruction(SyncNativeInstruction(AccountWritable(account)))
  }

  /**
   * Same account roles as freeze: the token account is writable and the mint is read-only.
   */
  public fun thawAccount(account: Address,
      mint: Address,
      authority: Address,
      multisig: List<Address> = emptyList()) {
    builder.addInstruction(ThawAccountInstruction(
        account = AccountWritable(account),
        mint = AccountReadOnly(mint),
        authority = authority,
        multisig = multisig.map { SignerReadOnly(it) }))
  }

  /**
   * The mint and every listed account are writable. An empty list yields an instruction whose only
   * account is the mint.
   */
  public fun harvestWithheldTokensToMint(mint: Address, accounts: List<Address>) {
    builder.addInstruction(HarvestWithheldTokensToMintInstruction(AccountWritable(mint), accounts.map { AccountWritable(it) }))
  }
}

/**
 * Creates a new wrapper on each access. Every wrapper appends to this same builder.
 */
val InstructionBundleBuilder.token2022: Token2022Program
    get() = Token2022Program(this)

/**
 * Registers the companion object, which parses invocations through the Methods table.
 */
fun TransactionParserBuilder.addToken2022Parser() = addParser(
    Token2022Program
)

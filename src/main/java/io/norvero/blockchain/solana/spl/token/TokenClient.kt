package io.norvero.blockchain.solana.spl.token

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.bincodec.BinaryWriter
import io.norvero.blockchain.solana.core.AccountNotFoundException
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.ProgramDerivedAddress
import io.norvero.blockchain.solana.core.transaction.AccountReadOnly
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference
import io.norvero.blockchain.solana.core.transaction.InstructionAccountReference.ReferenceSource.Internal
import io.norvero.blockchain.solana.metaplex.tokenmetadata.MetaplexMetadataClient
import io.norvero.blockchain.solana.rpc.RPC
import io.norvero.blockchain.solana.rpc.model.Account
import io.norvero.blockchain.solana.rpc.model.DataSlice
import io.norvero.blockchain.solana.spl.program.token.program.TokenProgram
import io.norvero.blockchain.solana.spl.program.token2022.account.Mint2022
import io.norvero.blockchain.solana.spl.program.token2022.extension.Token2022Metadata
import io.norvero.blockchain.solana.spl.program.token2022.extension.TokenMetadataPointer
import io.norvero.blockchain.solana.spl.program.token2022.extension.TransferFeeConfig
import io.norvero.blockchain.solana.spl.program.token2022.extension.TransferFeeConfig.TransferFee
import io.norvero.blockchain.solana.spl.program.token2022.extension.TransferHook
import io.norvero.blockchain.solana.spl.program.token2022.extension.TransferHookExtraMeta
import io.norvero.blockchain.solana.spl.program.token2022.extension.TransferHookExtraMeta.ExtraAccountMeta
import io.norvero.blockchain.solana.spl.program.token2022.instruction.TransferCheckedInstruction
import io.norvero.blockchain.solana.spl.program.token2022.program.Token2022Program
import io.norvero.blockchain.solana.util.toBigDecimal
import io.norvero.blockchain.solana.util.toULong

import java.math.BigDecimal
import java.math.RoundingMode

public class TokenClient(private val rpc: RPC) {
  /**
   * The transfer hook's instruction data, read by instruction-data seeds.
   */
  private var data: ByteArray = ByteArray(0)

  public suspend fun getMint(address: Address): UnifiedMint {
    val accountInfo = rpc.getAccountInfo(address)
    return decodeMint(accountInfo)
  }

  public suspend fun getMints(addresses: List<Address>): Map<Address, UnifiedMint> {
    val accounts = rpc.getMultipleAccountsInfo(addresses)
    return accounts.mapValues { decodeMint(it.value) }
  }

  public suspend fun getToken(mint: UnifiedMint): Token? = getTokens(listOf(mint))[mint.address]

  public suspend fun getTokenByAddress(mintAddress: Address): Token? = getToken(getMint(mintAddress))

  public suspend fun getTokens(mints: List<UnifiedMint>): Map<Address, Token> {
    // Mints with a metadata pointer are resolved from Token-2022 metadata; the rest are looked up
    // through Metaplex.
    val (tokensWith2022Meta, legacyTokens) = mints.partition { it.findExtension<TokenMetadataPointer>() != null }

    val tokens2022 = getTokens2022(tokensWith2022Meta)
    val tokensLegacy = getTokensLegacy(legacyTokens)
    val tokensWithMetadata = (tokens2022.keys + tokensLegacy.keys).toSet()
    // Mints whose metadata was not found get a placeholder: symbol of the first and last four
    // Base58 characters, the full address as name, and an empty URI.
    val mintsWithoutMetadata = mints.filter { !tokensWithMetadata.contains(it.address) }

    val tokensWithoutMetadata =
      mintsWithoutMetadata
        .map {
          val addressString = it.address.toBase58()
          val symbol = "${addressString.take(4)}…${addressString.takeLast(4)}"

          Token(
            it,
            symbol,
            addressString,
            "",
            null,
          )
        }
        .associateBy { it.mint.address }

    return tokens2022 + tokensLegacy + tokensWithoutMetadata
  }

  public suspend fun getTokensByAddress(mintAddresses: List<Address>): Map<Address, Token> {
    val mints = getMints(mintAddresses).values.toList()

    return getTokens(mints)
  }

  public suspend fun getTokenBalance(tokenAccount: UnifiedTokenAccount): TokenBalance? {
    val tokenBalances = getTokenBalances(listOf(tokenAccount))
    return tokenBalances[tokenAccount.address]
  }

  public suspend fun getTokenBalanceByAddress(address: Address): TokenBalance? {
    val tokenBalancesByAddress = getTokenBalancesByAddress(listOf(address))
    return tokenBalancesByAddress[address]
  }

  public suspend fun getTokenBalancesByAddress(addresses: List<Address>): Map<Address, TokenBalance> {
    val accounts = rpc.getMultipleAccountsInfo(addresses)
    val tokenAccounts = accounts.values.map { decodeTokenAccount(it) }

    return getTokenBalances(tokenAccounts)
  }

  public suspend fun getTokenBalances(tokenAccounts: List<UnifiedTokenAccount>): Map<Address, TokenBalance> {
    val mintAddresses = tokenAccounts.map { it.mint }
    val tokensByAddress = getTokensByAddress(mintAddresses)

    // An account whose mint no longer exists has no token and is left out.
    return tokenAccounts.mapNotNull { account ->
      tokensByAddress[account.mint]?.let { TokenBalance(token = it, account = account) }
    }.associateBy { it.address }
  }

  public suspend fun getTokenBalancesByOwner(owner: Address): Map<Address, TokenBalance> {
    // Token accounts may belong to either token program, so both are queried and the results
    // concatenated.
    val legacyBalances = rpc.getTokenBalancesByOwnerAndProgramID(owner, TokenProgram.programID)
    val token2022Balances = rpc.getTokenBalancesByOwnerAndProgramID(owner, Token2022Program.programID)

    val allBalances = legacyBalances + token2022Balances
    return getTokenBalances(allBalances)
  }

  /**
   * Resolves external accounts in a Transfer Checked (2022) instruction
   * for a token mint with the Transfer Hook extension
   */
  public suspend fun resolveTransferHookAccounts(
    instruction: TransferCheckedInstruction,
    mintAccount: Account<UnifiedMint>,
  ): TransferCheckedInstruction {
    // The instruction must reference the same mint whose extensions are read.
    if (instruction.mint.address != mintAccount.address) {
      throw IllegalArgumentException("Wrong mint for address")
    }

    val mint = mintAccount.data
    val mintAddress = mintAccount.address

    // Mints without a transfer hook need no extra accounts.
    val extension = mint.findExtension<TransferHook>() ?: return instruction

    // Resolve metadata account address, derived from the mint under the hook program
    val seeds = listOf(
      "extra-account-metas".toByteArray(),
      mintAddress.toByteArray(),
    )

    // The extra-meta list lives at the address derived from "extra-account-metas" and the mint
    // under the hook program.
    val metadataAccountAddress = ProgramDerivedAddress.findProgramAddress(
      seeds,
      extension.hookProgramID,
    ).address

    // Look up metadata account
    val account = try {
      rpc.getAccount(metadataAccountAddress, TransferHookExtraMeta)
    } catch (_: AccountNotFoundException) {
      // A hook mint without this account needs no extra accounts, so the instruction is returned
      // unchanged.
      return instruction
    }

    val metadata = account.data

    // Position matters: extra metas refer to earlier entries by index, so the source, mint,
    // destination and authority come first (as in the hook's execute call, without multisig
    // signers), then the metadata account, then each resolved extra in order.
    val accounts: MutableList<InstructionAccountReference> =
      instruction.accounts.take(4).map { AccountReadOnly(it) }.toMutableList()
    accounts.add(AccountReadOnly(metadataAccountAddress))

    // Resolve extra meta accounts and build instruction data
    if (metadata.count !in 0..metadata.extraAccounts.size) {
      throw IllegalArgumentException("Invalid extra account meta count ${metadata.count}")
    }
    val extraMetas = metadata.extraAccounts.slice(0..<metadata.count)

    // Hook instruction data: an 8-byte discriminator followed by the amount as a u64, 16 bytes in
    // all; instruction-data seeds read from this buffer, so the amount starts at offset 8.
    val data = BinaryWriter.buildData {
      // Instruction discriminator
      writeBytes(byteArrayOf(105, 37, 101, -59, 75, -5, 102, 26))
      writeUInt64(instruction.amount)
    }

    for (extraMeta in extraMetas) {
      // Resolve account reference
      val hookProgramID = extension.hookProgramID
      val resolved = resolveExtraMeta(extraMeta, accounts, data, hookProgramID)

      // De-escalate account privileges if necessary
      val deEscalatedAccount = deEscalateAccountReference(resolved, accounts)

      // Add resolved account to instruction
      accounts.add(deEscalatedAccount)
    }

    accounts.add(AccountReadOnly(extension.hookProgramID))
    accounts.add(AccountReadOnly(metadataAccountAddress))

    // Drops the first five entries, the four transfer accounts and the metadata account added for
    // index lookups, leaving the resolved extras, the hook program and the metadata account.
    val extraAccounts = accounts.drop(5)

    return instruction.copy(extraAccounts = extraAccounts)
  }

  public suspend fun calculateTokenAmountForTransferAccountingForFee(
    mint: Mint2022,
    requestedAmount: ULong,
    availableAmount: ULong,
  ): Pair<ULong, ULong> {
    // No transfer-fee extension means the requested amount is sent with zero fee.
    val feeConfig = getTokenTransferConfig(mint) ?: return requestedAmount to 0UL

    // Returns (amount to send, fee). At 100 bps, requesting 9900 gives 9900 * 10000 / 9900 = 10000
    // to send and a fee of 100.
    return when {
      /** Zero fee charged */
      feeConfig.feeBasisPoints == 0 -> requestedAmount to 0UL

      /** All other transfer configurations */
      feeConfig.feeBasisPoints != MAX_BASIS_POINTS && requestedAmount != 0UL ->
        run {
          /** Calculate raw pre-fee amount, rounded up to a whole base unit */
          val rawPreFeeAmount =
            (requestedAmount.toBigDecimal() * BigDecimal.valueOf(MAX_BASIS_POINTS.toLong()))
              .divide(
                BigDecimal.valueOf((MAX_BASIS_POINTS - feeConfig.feeBasisPoints).toLong()),
                0,
                RoundingMode.CEILING,
              )

          /** Check if pre-fee amount would charge fee greater than maximum */
          val remaining = rawPreFeeAmount - requestedAmount.toBigDecimal()

          val (preFeeAmount, feeAmount) = when {
            // When the grossed-up fee would exceed the maximum, the fee is pinned at the maximum
            // and added to the requested amount.
            remaining > feeConfig.maximumFee.toBigDecimal() -> (requestedAmount + feeConfig.maximumFee) to (feeConfig.maximumFee)
            else -> rawPreFeeAmount.toULong() to (rawPreFeeAmount.toULong() - requestedAmount)
          }

          when {
            // If the pre-fee amount exceeds what is available, everything available is sent and
            // the fee is recomputed on that total.
            preFeeAmount > availableAmount -> availableAmount to calculateFeeForTotalAmount(feeConfig, availableAmount, mint.decimals)
            else -> preFeeAmount to feeAmount
          }
        }

      /** Full fee rate or zero amount sent */
      else -> requestedAmount to requestedAmount
    }
  }

  public suspend fun getTokenTransferConfig(mint: Mint2022): TransferFee? {
    val extension = mint.findExtension<TransferFeeConfig>() ?: return null

    val epoch = rpc.getEpochInfo()

    return when {
      // The newer fee applies from its epoch onward; with newer epoch 500 and current epoch 499
      // the older fee still applies.
      epoch.epoch >= extension.newerTransferFee.epoch -> extension.newerTransferFee
      else -> extension.olderTransferFee
    }
  }

  /**
   * Fee is amount * bps / 10000, rounded up to a whole base unit as Token-2022 does, and capped at
   * the maximum; 1001 at 100 bps gives 10.01, rounded up to 11. `decimals` plays no part.
   */
  public fun calculateFeeForTotalAmount(
    feeConfig: TransferFee,
    amount: ULong,
    decimals: Int,
  ): ULong {
    val numerator = amount.toBigDecimal() * BigDecimal(feeConfig.feeBasisPoints)
    val rawFee = numerator.divide(BigDecimal(MAX_BASIS_POINTS), 0, RoundingMode.CEILING)
    val fee = minOf(rawFee, feeConfig.maximumFee.toBigDecimal())
    return fee.toULong()
  }

  /**
   * Merges all earlier entries with this address by OR-ing their flags, then clears each flag the
   * merged entry lacks. An earlier read-only entry turns a new writable one read-only; an unseen
   * address is returned unchanged.
   */
  private fun deEscalateAccountReference(
    account: InstructionAccountReference,
    previous: List<InstructionAccountReference>,
  ): InstructionAccountReference {
    // Find previous instances of this address
    val seenAccount = previous
      .filter {
        // Find instances of this address in previous instruction accounts
        it.address == account.address
      }
      .takeIf { it.isNotEmpty() }
      ?.reduce { currentAccount: InstructionAccountReference, accountToMerge: InstructionAccountReference ->
        // Merge accounts with the same address, combining their signer and writable flags
        InstructionAccountReference(
          address = currentAccount.address,
          isSigner = currentAccount.isSigner || accountToMerge.isSigner,
          isWritable = currentAccount.isWritable || accountToMerge.isWritable,
          isFeePayer = currentAccount.isFeePayer,
          source = currentAccount.source,
        )
      }

    // De-escalate account privileges
    return seenAccount?.let {
      InstructionAccountReference(
        address = account.address,
        isSigner = if (!it.isSigner && account.isSigner) false else account.isSigner,
        isWritable = if (!it.isWritable && account.isWritable) false else account.isWritable,
        isFeePayer = account.isFeePayer,
        source = account.source,
      )
    } ?: account
  }

  /**
   * Resolve an extra meta account
   */
  private suspend fun resolveExtraMeta(
    meta: ExtraAccountMeta,
    accounts: List<InstructionAccountReference>,
    data: ByteArray,
    hookProgramID: Address,
  ): InstructionAccountReference {
    // Discriminator 0 means `addressConfig` holds the address bytes directly.
    if (meta.discriminator == 0) {
      // Fixed address
      return InstructionAccountReference(
        address = Address(meta.addressConfig),
        isSigner = meta.isSigner,
        isWritable = meta.isWritable,
        isFeePayer = false,
        source = Internal,
      )
    } else {
      // Discriminator 1 derives under the hook program; otherwise discriminator - 128 indexes
      // `accounts`, so 130 selects entry 2, and values from 2 to 127 give a negative index and
      // throw.
      val programID = when (meta.discriminator) {
        // Resolve program ID for account resolution:
        // - If the discriminator is `1`, use the hook program ID.
        // - Otherwise `meta.discriminator - 128` is the index of the program in `accounts`.
        1 -> hookProgramID
        else -> accountAt(accounts, meta.discriminator - 128).address
      }

      // PDA by seeds
      val seeds = unpackSeeds(meta.addressConfig, accounts, data)
      val address = ProgramDerivedAddress.findProgramAddress(seeds, programID).address

      return InstructionAccountReference(
        address = address,
        isSigner = meta.isSigner,
        isWritable = meta.isWritable,
        isFeePayer = false,
        source = Internal,
      )
    }
  }

  /**
   * Unpack seed configuration
   */
  @Suppress("NestedBlockDepth")
  private suspend fun unpackSeeds(
    config: ByteArray,
    accounts: List<InstructionAccountReference>,
    data: ByteArray,
  ): List<ByteArray> {
    val seeds = mutableListOf<ByteArray>()
    val configReader = BinaryReader(config)
    val dataReader = BinaryReader(data)
    this.data = data

    // Seeds are read until a zero discriminator ends the configuration or its 32 bytes run out.
    while (configReader.remainingBytesCount > 0) {
      // Read seed
      val seed = readSeed(configReader, accounts, dataReader) ?: break
      seeds.add(seed)
    }

    return seeds
  }

  /**
   * Read and resolve a seed from seed configuration
   */
  @Suppress("ThrowsCount")
  private suspend fun readSeed(
    reader: BinaryReader,
    accounts: List<InstructionAccountReference>,
    dataReader: BinaryReader,
  ): ByteArray? {
    val discriminator = reader.readByte()

    return when (discriminator.toInt()) {
      // Discriminator has exhausted all seeds
      0 -> null

      // buffer - literal seed
      1 -> {
        val length = reader.readByte()
        // The length is a signed byte, so a literal seed is at most 127 bytes.
        if (length < 0) throw IllegalArgumentException("Invalid seed length $length")
        reader.readBytes(length.toInt())
      }

      // buffer - instruction data
      2 -> {
        val offset = reader.readByte()
        val length = reader.readByte()
        // The range must lie within the instruction data; offset 8 with length 8 selects the
        // amount.
        if (offset < 0 || length < 0 || offset.toInt() + length.toInt() > data.size) {
          throw IllegalArgumentException("Invalid instruction data range $offset, $length")
        }
        dataReader.decodeBytesAt(offset.toInt(), length.toInt())
      }

      // buffer - account key
      3 -> {
        val idx = reader.readByte()
        accountAt(accounts, idx.toInt()).address.toByteArray()
      }

      // buffer - account data
      4 -> {
        val idx = reader.readByte()
        // Offset and length are unsigned bytes, so offsets up to 255 reach past the first 128.
        val offset = reader.readUByte().toLong()
        val length = reader.readUByte().toLong()
        val accountAddress = accountAt(accounts, idx.toInt()).address

        // Each account-data seed costs one RPC call, fetching only the requested slice.
        rpc.getAccountInfo(accountAddress, DataSlice(offset = offset, length = length)).data
      }

      else -> throw Exception("Invalid seed type $discriminator")
    }
  }

  private fun accountAt(
    accounts: List<InstructionAccountReference>,
    index: Int,
  ): InstructionAccountReference =
    accounts.getOrNull(index) ?: throw IllegalArgumentException("Invalid account index $index")

  private suspend fun getTokens2022(mints: List<UnifiedMint>): Map<Address, Token> {
    val externalMints =
      mints
        .mapNotNull {
          val pointer = it.findExtension<TokenMetadataPointer>()

          when {
            // A pointer to another address means the metadata lives in a separate account; a
            // missing pointer yields null and is dropped.
            pointer?.metadataAddress != it.address -> pointer?.metadataAddress
            else -> null
          }
        }

    val externalTokens: Map<Address, Token> =
      if (externalMints.isNotEmpty()) {
        TODO("external account parsing is not implemented yet")
      } else {
        emptyMap()
      }

    val internalTokens =
      mints
        .filter { mint ->
          val pointer = mint.findExtension<TokenMetadataPointer>()
          val metadata = mint.findExtension<Token2022Metadata>()

          // Metadata is taken from the mint only when the pointer refers to the mint itself and
          // the metadata extension is present; otherwise the mint falls back to a placeholder.
          pointer?.metadataAddress == mint.address && metadata != null
        }
        .map {
          val metadata = it.findExtension<Token2022Metadata>()!!

          Token(
            mint = it,
            symbol = metadata.symbol,
            name = metadata.name,
            uri = metadata.uri,
            underlying = metadata,
          )
        }
        .associateBy { it.mint.address }

    return externalTokens + internalTokens
  }

  private suspend fun getTokensLegacy(mints: List<UnifiedMint>): Map<Address, Token> {
    val metaplexClient = MetaplexMetadataClient(rpc)

    val mintAddresses = mints.map { it.address }
    val mintsByAddress = mints.associateBy { it.address }
    val metas = metaplexClient.getMetadataForMints(mintAddresses)

    return metas
      .map { (key, meta) ->
        val mint = mintsByAddress[meta.mint]!!

        key to
          Token(
            mint,
            meta.symbol,
            meta.name,
            meta.uri,
            meta,
          )
      }
      .toMap()
  }

  public companion object {
    public const val MAX_BASIS_POINTS: Int = 10_000
  }
}

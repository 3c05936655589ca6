/*
 * Collects instructions, signers, a fee payer, lookup tables, an optional durable nonce and status
 * callbacks through mutating calls, then turns them into a PreparedInstructionBundle in build.
 * build gathers every account the instructions reference, plus each program ID and the fee payer,
 * and merges duplicates by address. It then sorts them and moves eligible accounts into the
 * supplied address lookup tables. bundleInstructions runs a suspending configuration block on a
 * fresh builder and calls build last, so all configuration happens before build reads the state.
 */
package io.norvero.blockchain.solana.core.transaction

import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.core.program.addresslookuptable.account.AddressLookupTableAccount
import io.norvero.blockchain.solana.core.program.computebudget.program.computeBudget
import io.norvero.blockchain.solana.core.program.system.account.NonceAccount
import io.norvero.blockchain.solana.core.program.system.instruction.AdvanceNonceAccountInstruction
import io.norvero.blockchain.solana.core.signer.Signer
import io.norvero.blockchain.solana.rpc.model.BlockHash
import io.norvero.blockchain.solana.rpc.model.SignatureStatus

class InstructionBundleBuilder {
    private val instructions = ArrayList<ProgramInstruction>()
    private var feePayer: Address? = null
    private val addressTableAccounts = ArrayList<AddressLookupTableAccount>()
    /**
     * Addresses that must stay in the transaction's own account list even when a lookup table
     * holds them; build adds every instruction's program ID to a copy of this list.
     */
    private val excludedAccountsFromOffload = ArrayList<Address>()
    private val signers = ArrayList<Signer>()

    /**
     * onSuccess and onFailure register filtered wrappers here too, so all three share this one
     * list in registration order.
     */
    private val onCompletionCallbacks = ArrayList<suspend (SignatureStatus) -> Unit>()
    private val onProgressCallbacks = ArrayList<suspend (SignatureStatus) -> Unit>()

    /**
     * Set only by useDurableNonceAccount and null otherwise; it is passed unchanged into the built
     * bundle.
     */
    private var durableNonce: BlockHash? = null

    fun addInstruction(transactionInstruction: ProgramInstruction) {
        this.instructions.add(transactionInstruction)
    }

    fun createInstruction(handler: TransactionInstructionBuilder.() -> Unit) {
        val instruction = TransactionInstructionBuilder.buildInstruction(handler)
        this.addInstruction(instruction)
    }

    fun addSigner(signer: Signer) {
        this.signers.add(signer)
    }

    fun feePayer(address: Address) {
        this.feePayer = address
    }

    /**
     * Calling feePayer(Address) afterwards replaces the payer address but leaves this signer
     * registered.
     */
    fun feePayer(signer: Signer) {
        this.feePayer = signer.publicKey
        this.addSigner(signer)
    }

    fun onCompletion(callback: suspend (SignatureStatus) -> Unit) {
        this.onCompletionCallbacks.add(callback)
    }

    fun onSuccess(callback: suspend (SignatureStatus) -> Unit) {
        this.onCompletion {
            if (it.isSuccessful) {
                callback(it)
            }
        }
    }

    fun onFailure(callback: suspend (SignatureStatus) -> Unit) {
        this.onCompletion {
            if (!it.isSuccessful) {
                callback(it)
            }
        }
    }

    fun onProgress(callback: suspend (SignatureStatus) -> Unit) {
        this.onProgressCallbacks.add(callback)
    }

    fun setPriorityFees(microLamports: Long, maxUnits: Int? = null) {
        computeBudget.setComputeUnitPrice(microLamports)
        if (maxUnits != null) {
            computeBudget.setComputeUnitLimit(maxUnits)
        }
    }

    fun useAddressTableAccounts(tables: List<AddressLookupTableAccount>) {
        this.addressTableAccounts.addAll(tables)
    }

    fun useAddressTableAccount(table: AddressLookupTableAccount) {
        this.addressTableAccounts.add(table)
    }

    fun excludeAccountsFromAddressTables(accounts: List<Address>) {
        this.excludedAccountsFromOffload.addAll(accounts)
    }

    fun excludeAccountFromAddressTables(account: Address) {
        this.excludedAccountsFromOffload.add(account)
    }

    fun useDurableNonceAccount(durableNonceAccount: NonceAccount) {
        // Throws IllegalArgumentException for a nonce account in any other state.
        require(durableNonceAccount.state == NonceAccount.NonceState.INITIALIZED) {
            "Durable nonce account must be initialized before use"
        }
        // The advance instruction is appended at the current end of the list, so it follows any
        // instructions added earlier and precedes later ones; the nonce account is writable and
        // its authority must sign.
        this.addInstruction(
            AdvanceNonceAccountInstruction(
                AccountWritable(durableNonceAccount.address),
                SignerReadOnly(durableNonceAccount.authority)
            )
        )
        // Calling this twice appends two advance instructions and keeps only the second account's
        // blockhash.
        this.durableNonce = durableNonceAccount.blockHash
    }

    fun build(): PreparedInstructionBundle {
        // Throws if neither feePayer overload was called.
        val feePayer = this.feePayer
            ?: throw IllegalArgumentException("feePayer is required")

        val allDataAccounts = this.instructions.flatMap { it.accounts }
        val allProgramAccounts = this.instructions.map { AccountReadOnly(it.programID) }
        val feePayerAccount = FeePayer(feePayer)
        // Duplicates are merged per address, e.g. an account read-only in one instruction and
        // writable signer in another becomes one writable signer entry; sorted() relies on the
        // reference type's own ordering.
        val allAccounts = (allDataAccounts + allProgramAccounts + listOf(feePayerAccount))
            .groupBy { it.address }
            .values.map { mergeAccountsForTransaction(it) }
            .sorted() // Keep consistent ordering

        // Program IDs are excluded so they always stay in the internal account list rather than
        // being resolved through a table.
        val excludedAccountsFromOffloading = this.excludedAccountsFromOffload.toMutableSet()
        this.instructions.forEach {
            excludedAccountsFromOffloading.add(it.programID)
        }

        val (processedAccounts, accountTables) = this.offloadTransactionAddressesIntoAddressTables(
            allAccounts,
            this.addressTableAccounts,
            excludedAccountsFromOffloading
        )

        val preparedInstructions =
            ProgramInstructionBundle(processedAccounts, instructions, accountTables)
        return PreparedInstructionBundle(
            preparedInstructions,
            this.signers,
            this.durableNonce,
            this.onCompletionCallbacks,
            this.onProgressCallbacks
        )
    }

    /**
     * groupBy never yields an empty group, so reduce always has at least one element; the first
     * reference's address and source are kept.
     */
    private fun mergeAccountsForTransaction(accounts: List<InstructionAccountReference>) =
        accounts.reduce { current, next ->
            require(current.source !is InstructionAccountReference.ReferenceSource.ExternalTableReference
                    || next.source !is InstructionAccountReference.ReferenceSource.Internal
            ) {
                "Account must be specified in either internal or external table"
            }
            // Together with the previous check this rejects an Internal and an
            // ExternalTableReference source for the same address in either order; other source
            // combinations pass.
            require(current.source !is InstructionAccountReference.ReferenceSource.Internal
                    || next.source !is InstructionAccountReference.ReferenceSource.ExternalTableReference
            ) {
                "Account must be specified in either internal or external table"
            }
            // Flags are OR-ed, so any reference that is a signer, writable or fee payer makes the
            // merged entry so.
            InstructionAccountReference(
                current.address,
                current.isSigner || next.isSigner,
                current.isWritable || next.isWritable,
                current.isFeePayer || next.isFeePayer,
                current.source
            )
        }

    private fun offloadTransactionAddressesIntoAddressTables(
        accounts: List<InstructionAccountReference>,
        tables: List<AddressLookupTableAccount>,
        excludedAddresses: Set<Address>
    ): Pair<List<InstructionAccountReference>, List<AddressTableAccount>> {
        // Each table entry records its position, which is the index later stored in
        // ExternalTableReference.
        val allTableAddresses =
            tables.flatMap { table ->
                table.addresses.mapIndexed { index, address ->
                    TableAddress(
                        address,
                        table.address,
                        index
                    )
                }
            }

        // associateBy keeps the last entry per key, so an address listed in two tables resolves to
        // the later table and index.
        val preparedTables = allTableAddresses.associateBy { it.address }

        // Signers, addresses found in no table and excluded addresses stay internal; every other
        // account becomes a table candidate.
        val (internal, externalCandidates) = accounts.partition {
            it.isSigner
                    || preparedTables[it.address] == null
                    || excludedAddresses.contains(it.address)
        }

        val foundWritable = HashMap<Address, ArrayList<TableAddress>>()
        val foundReadonly = HashMap<Address, ArrayList<TableAddress>>()

        externalCandidates.forEach {
            // Non-null because a candidate only lands here after passing the table-lookup check in
            // the partition.
            val fromTable = preparedTables[it.address]!!
            if (it.isWritable) {
                foundWritable.computeIfAbsent(fromTable.table) { ArrayList() }.add(fromTable)
            } else {
                foundReadonly.computeIfAbsent(fromTable.table) { ArrayList() }.add(fromTable)
            }
        }

        // Walking the tables in their given order groups writable table accounts by table, in the
        // same order the table list is built below.
        val externalWritable = tables.flatMap { table ->
            foundWritable[table.address]?.map {
                AccountWritable(
                    it.address,
                    InstructionAccountReference.ReferenceSource
                        .ExternalTableReference(it.table, it.index)
                )
            } ?: emptyList()
        }

        val externalReadable = tables.flatMap { table ->
            foundReadonly[table.address]?.map {
                AccountReadOnly(
                    it.address,
                    InstructionAccountReference.ReferenceSource
                        .ExternalTableReference(it.table, it.index)
                )
            } ?: emptyList()
        }

        // Tables that supply no account are dropped, so only tables actually referenced appear in
        // the result.
        val externalTables = tables.mapNotNull { table ->
            val preparedTableWritableAccounts = foundWritable[table.address]?.map { it.index } ?: emptyList()
            val preparedTableReadOnlyAccounts = foundReadonly[table.address]?.map { it.index }  ?: emptyList()
            if (preparedTableWritableAccounts.isEmpty() && preparedTableReadOnlyAccounts.isEmpty()) {
                null
            } else {
                AddressTableAccount(
                    table.address,
                    preparedTableWritableAccounts,
                    preparedTableReadOnlyAccounts
                )
            }
        }

        // The result order is the sorted internal accounts, then all table-writable accounts, then
        // all table-read-only accounts.
        return Pair(
            internal + externalWritable + externalReadable,
            externalTables
        )
    }

    /**
     * Links an address to the lookup table that holds it and its position in that table.
     */
    private data class TableAddress(
        val address: Address,
        val table: Address,
        val index: Int
    )

    companion object {
        /**
         * Exceptions from the handler or from build, such as a missing fee payer, propagate to the
         * caller.
         */
        suspend fun bundleInstructions(handler: suspend InstructionBundleBuilder.() -> Unit): PreparedInstructionBundle {
            val builder = InstructionBundleBuilder()
            handler(builder)
            return builder.build()
        }
    }
}

package io.norvero.blockchain.solana.spl.program.token.account

import io.norvero.blockchain.solana.bincodec.BinaryReader
import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.ChainTimestampable

/**
 * ## Account Type: `Multisig`
 * 
 * A piece of on-chain account data which specifies a collection of
 * Multi-Signature signatories for a program.
 * 
 * A `Multisig` stores the following fields:
 *  - `m`: The required number of valid signers
 *  - `n`: The total number of known signers
 *  - `isInitialized`: A `Boolean` which flags whether the account
 *    is populated with data.
 *  - `signers`: A list of addresses of valid signers
 * 
 */
data class Multisig(val address: Address,
                    override val timestamp: ChainTimestamp,
                    val m: Int,
                    val n: Int,
                    val isInitialized: Boolean,
                    val signers: List<Address>) : ChainTimestampable, AccountDecoder<Multisig> by Companion {

    init {
        // Decoding always produces exactly 11 signers, and this check makes hand-built instances
        // match that fixed layout.
        require(signers.size == 11) { "Mutlisig account holds exactly 11 signers" }
    }

    companion object : AccountDecoder<Multisig> {

        override fun decodeAccount(account: AccountInfo): Multisig {
            val reader: BinaryReader = account.reader()
            // The m and n values are single bytes read before the initialized flag, in that order.
            val m = reader.readByte().toInt()
            val n = reader.readByte().toInt()
            val isInitialized = reader.readBoolean()
            // All 11 signer slots are read in order, even when n is smaller, so the reader always
            // moves past the full fixed signer area.
            val signers = (1..11).map { reader.readValue(Address) }

            return Multisig(account.address, account.timestamp, m, n, isInitialized, signers)
        }
    }
}

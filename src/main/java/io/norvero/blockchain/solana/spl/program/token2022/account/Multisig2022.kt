package io.norvero.blockchain.solana.spl.program.token2022.account

import io.norvero.blockchain.solana.core.AccountDecoder
import io.norvero.blockchain.solana.core.Address
import io.norvero.blockchain.solana.rpc.model.AccountInfo
import io.norvero.blockchain.solana.rpc.model.ChainTimestamp
import io.norvero.blockchain.solana.rpc.model.ChainTimestampable

data class Multisig2022(
    val address: Address,
    override val timestamp: ChainTimestamp,
    val m: Int,
    val n: Int,
    val isInitialized: Boolean,
    val signers: List<Address>
) : ChainTimestampable, AccountDecoder<Multisig2022> by Companion {

    /**
     * Signer slots are fixed at 11; n, not this list's length, gives how many are in use.
     */
    init {
        require(signers.size == 11) { "Mutlisig account holds exactly 11 signers" }
    }

    companion object : AccountDecoder<Multisig2022> {

        /**
         * Structure of a Multisig account
         *
         * m: uint8
         * n: uint8
         * isInitialized: bool
         * signers: List<Address>
         *
         */
        override fun decodeAccount(account: AccountInfo): Multisig2022 {
            val reader = account.reader()
            return Multisig2022(
                address = account.address,
                timestamp = account.timestamp,
                m = reader.readByte().toInt(),
                n = reader.readByte().toInt(),
                isInitialized = reader.readBoolean(),
                signers = (1..11).map { reader.readValue(Address.Companion) }
            )
        }
    }
}

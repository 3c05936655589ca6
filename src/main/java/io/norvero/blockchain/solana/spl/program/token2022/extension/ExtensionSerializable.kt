/*
 * Every Extension subclass's companion must implement this, since ExtensionTLVCodec casts to it.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

import io.norvero.blockchain.solana.bincodec.BinaryCodec

interface ExtensionSerializable : ExtensionID, BinaryCodec<Extension>

/*
 * This is the root of the closed extension hierarchy, and every subtype also serializes itself.
 */
package io.norvero.blockchain.solana.spl.program.token2022.extension

sealed class Extension : ExtensionSerializable

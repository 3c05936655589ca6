package io.norvero.blockchain.solana.anchor

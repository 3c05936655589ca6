package io.norvero.blockchain.solana.anchor

import io.norvero.blockchain.solana.core.Address
import kotlin.Pair

// Orders entries by the first element of their second component.
class PdaAccountOrderComparator<T> : Comparator<Pair<T, Pair<Int, Address?>>> {
    /**
     * Only the Int is compared, so entries with equal Ints but different addresses compare as
     * equal.
     */
    override fun compare(
        a: Pair<T, Pair<Int, Address?>>,
        b: Pair<T, Pair<Int, Address?>>
    ): Int = compareValues(a.second.first, b.second.first)
}

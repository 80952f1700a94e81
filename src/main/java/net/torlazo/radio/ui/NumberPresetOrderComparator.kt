/*
 * Orders number-preset map entries by key alone, treating key 0 as 10.
 */
package net.torlazo.radio.ui

internal class NumberPresetOrderComparator : Comparator<Map.Entry<Int, String>> {
    override fun compare(a: Map.Entry<Int, String>, b: Map.Entry<Int, String>): Int {
        // Key 0 ranks as 10, so keys 0, 1, 9 sort as 1, 9, 0.
        val rankA = if (a.key == 0) 10 else a.key
        val rankB = if (b.key == 0) 10 else b.key
        // Values never affect the order; a key of 10 ties with key 0.
        return compareValues(rankA, rankB)
    }
}

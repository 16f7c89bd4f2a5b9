/*
 * Sorts owner seats ahead of all others; nothing else is compared.
 */
package com.jalroza.stream.jalroza

// Owner seat first, always.
internal class OwnerFirstComparator :
    java.util.Comparator<JalrozaProfiles.Seat> {
    /**
     * An owner ranks 0 and any other seat 1; equal ranks yield 0.
     */
    override fun compare(
        o1: JalrozaProfiles.Seat,
        o2: JalrozaProfiles.Seat
    ) =
        compareValues(
            if (o1.owner) 0 else 1,
            if (o2.owner) 0 else 1
        )
}

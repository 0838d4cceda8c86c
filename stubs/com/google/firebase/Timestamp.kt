// Stand-in for com.google.firebase.Timestamp (Firebase's common library, which no registry here serves):
// a point in time as seconds and nanoseconds since the epoch, ordered as Firestore orders it.
package com.google.firebase

data class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {
    override fun compareTo(other: Timestamp) = compareValuesBy(this, other, { it.seconds }, { it.nanoseconds })
}

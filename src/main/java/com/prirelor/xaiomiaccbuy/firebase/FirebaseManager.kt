package com.prirelor.xaiomiaccbuy.firebase

import android.content.Context

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The app's one Firestore and Auth; initialize runs once at start, before either is used.
 */
object FirebaseManager {
    lateinit var db: FirebaseFirestore
        private set
    lateinit var auth: FirebaseAuth
        private set

    fun initialize(context: Context) {
        db = FirebaseFirestore.getInstance()
        auth = FirebaseAuth.getInstance()
    }
}

package com.prirelor.xaiomiaccbuy.models

/**
 * A signed-in user's profile from users/{uid}; a banned user is signed out again at login.
 */
data class User(
    val uid: String = "",
    val email: String = "",
    val isBanned: Boolean = false
)

/*
 * Holds one ranked role entry, and only power can change after construction.
 */
package com.valraren.gamesdk.models

class BXH(
        val position: Int,
        val serverName: String,
        val roleName: String,
        var power: Long,
        val level: Int,
        val vip: Int)

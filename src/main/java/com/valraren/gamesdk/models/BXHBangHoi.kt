/*
 * Holds one ranked named entry with its ceo, and only power is mutable.
 */
package com.valraren.gamesdk.models

class BXHBangHoi(
        val position: Int,
        val serverName: String,
        val name: String,
        var power: Long,
        val level: Int,
        val ceo: String)

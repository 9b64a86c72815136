/*
 * Pairs a server's numeric id with its display name, both immutable.
 */
package com.valraren.gamesdk.models

class Server(val serverId: Int, val serverName: String)

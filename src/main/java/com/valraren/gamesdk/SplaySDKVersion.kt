package com.valraren.gamesdk

/**
 * Support your game to get the version of SDK
 */
object SplaySDKVersion {
    /**
     * A const is inlined into callers, so they see a change only after recompiling.
     */
    const val build = "4.1.7"
}

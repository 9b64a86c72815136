/*
 * Compile-time action strings for login, logout and purchase outcomes.
 */
package com.valraren.gamesdk.common

object SplayAction {

    const val LOGIN_SUCCESS_ACTION = "com.splay.login.success"
    const val LOGIN_ERROR_ACTION = "com.splay.login.error"
    const val LOGIN_CANCEL_ACTION = "com.splay.login.cancel"

    const val LOGOUT_SUCCESS_ACTION = "com.splay.logout.success"
    const val LOGOUT_ERROR_ACTION = "com.splay.logout.error"

    /**
     * Purchases have one finished action, while login and logout have separate actions for each
     * outcome.
     */
    const val PURCHASE_FINISHED_ACTION = "com.splay.purchase.finished"
}

/*
 * With response 3 and message "Busy" the text is "Busy (response: 3)"; a null or blank message
 * gives "response: 3".
 */
package com.valraren.gamesdk.billingv3import

/**
 * The outcome of an in-app billing v3 operation: a response code and a message that names it.
 * IabException uses the message as its own.
 */
class IabResult(response: Int, message: String?) {
    val message: String = if (message.isNullOrBlank()) "response: $response" else "$message (response: $response)"
}

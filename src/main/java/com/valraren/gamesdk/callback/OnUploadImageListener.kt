/*
 * Reports an image upload outcome: a nullable URL, or a bare error.
 */
package com.valraren.gamesdk.callback

interface OnUploadImageListener {
    fun onSuccess(imageUrl: String?)
    fun onError()
}

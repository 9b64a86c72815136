/*
 * Builds a Volley request in one of two body modes, chosen by the constructor and fixed for its
 * life: form fields from formParams, or a JSON body with an optional api_key header. Volley calls
 * getHeaders, getBody and getBodyContentType when sending. It calls parseNetworkResponse on its
 * network thread, then deliverResponse with the parsed object.
 */
package com.valraren.gamesdk.core

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.Charset

/**
 * A Volley request whose answer is one JSON object. The parameter-map constructor sends the map as
 * form fields (Volley sends a body only for POST, PUT and PATCH); the constructor that also takes
 * apiKey sends the map as a JSON object body, with the key in the "api_key" header. A body that is
 * not a JSON object reaches the error listener as a ParseError.
 */
class SplayJsonRequest : Request<JSONObject> {
    private val listener: Response.Listener<JSONObject>
    /**
     * Set only by the form constructor, while jsonBody is set only by the JSON one, so exactly one
     * of the two is non-null.
     */
    private val formParams: Map<String, String?>?
    private val jsonBody: JSONObject?
    private val apiKey: String?

    constructor(method: Int, url: String, params: Map<String, String?>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) : super(method, url, errorListener) {
        this.listener = listener
        this.formParams = params
        this.jsonBody = null
        this.apiKey = null
    }

    /**
     * Null values are sent as JSON null; Booleans and nested JSONObjects keep their type.
     */
    constructor(method: Int, url: String, params: Map<String, Any?>, apiKey: String?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) : super(method, url, errorListener) {
        this.listener = listener
        this.formParams = null
        this.jsonBody = JSONObject(params)
        this.apiKey = apiKey
    }

    /**
     * Volley refuses to encode a null value, so fields whose value is null are left out.
     */
    override fun getParams(): MutableMap<String, String>? {
        val params = HashMap<String, String>()
        // With {"a" to "1", "b" to null} the form body is just "a=1". In JSON mode formParams is
        // null and this map is empty, but getBody then returns the JSON text without asking for
        // it.
        formParams?.forEach { (name, value) -> if (value != null) params[name] = value }
        return params
    }

    override fun getBody(): ByteArray? {
        // In form mode super.getBody encodes getParams with Volley's default params encoding.
        return jsonBody?.toString()?.toByteArray(Charsets.UTF_8) ?: super.getBody()
    }

    override fun getBodyContentType(): String {
        return if (jsonBody != null) "application/json; charset=utf-8" else super.getBodyContentType()
    }

    override fun getHeaders(): MutableMap<String, String> {
        // Copied into a HashMap because the map the base returns may not accept new entries.
        val headers = HashMap(super.getHeaders())
        if (apiKey != null) headers["api_key"] = apiKey
        return headers
    }

    /**
     * The charset comes from the Content-Type header, UTF-8 when it names none.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        return try {
            // parseCacheHeaders lets Volley cache the answer as far as the response's cache
            // headers allow.
            val text = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")))
            Response.success(JSONObject(text), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        } catch (e: IllegalArgumentException) {
            // An unknown or malformed charset name.
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: JSONObject) {
        listener.onResponse(response)
    }
}

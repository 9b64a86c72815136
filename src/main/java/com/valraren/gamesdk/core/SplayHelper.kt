/*
 * Turns server JSON responses into model lists for news, events, banners, rankings and servers,
 * and stores remote SDK configuration in preferences. Every parser follows one path: read the
 * payload under the data key, map each entry's fields into a model, and append it to a list
 * created before the try block. Any JSONException or other failure is logged and swallowed, so
 * callers get whatever was appended before the failing entry rather than an exception. The methods
 * keep no state between calls and share only the log tag and the payload key, so they can be
 * called in any order.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.util.Log
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.BXH
import com.valraren.gamesdk.models.BXHBangHoi
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.models.DetailTinTuc
import com.valraren.gamesdk.models.Server
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import org.json.JSONObject

class SplayHelper {

    companion object {
        private val TAG = SplayHelper.javaClass.simpleName

        /**
         * Payload key read by every parser here except the config parser, which uses the same
         * literal directly.
         */
        private val KEY_DATA = "data"


        /**
         * Returns non-event news items from the data array. The cap of 15 applies to array
         * positions before the isEvent filter, so the result can hold fewer than 15 even when more
         * news exists: with 20 entries whose first 15 include 4 events, 11 items come back. A
         * missing or mistyped field stops the loop at that entry and keeps the earlier items. An
         * empty array gives an empty list because 0..-1 is an empty range.
         */
        fun parseJsonObjectTinTuc(jsonObject: JSONObject): ArrayList<Tintuc> {
            Log.i(TAG, "parseJsonObjectTinTuc")

            val listTinTuc = ArrayList<Tintuc>()
            try {
                val items = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0..items.length() - 1) {
                    // only the first 15 entries are read
                    if(i<15) {
                        val item = items.getJSONObject(i)
                        val IsEvent = item.getBoolean("isEvent")
                        // isEvent must be present on every inspected entry, even one that ends up
                        // skipped, because getBoolean throws otherwise and ends the whole parse.
                        if(IsEvent == false) {
                            val NewsID = item.getInt("id")
                            val Title = item.getString("title")
                            val PublishDate = item.getString("publishDate")
                            val ImgURL = item.getString("imageUrl")
                            val publishDateInt = item.getLong("publishDateInt")
                            val EventEndDate = item.getLong("eventEndTimeInt")

                            val tintuc = Tintuc(NewsID, Title, PublishDate, ImgURL, publishDateInt, EventEndDate)
                            listTinTuc.add(tintuc)
                        }
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectTinTuc#JSONException: " + e.message)
            }

            Log.i(TAG, "listTinTuc = " + listTinTuc.size)
            return listTinTuc
        }

        /**
         * Works like parseJsonObjectTinTuc with the filter inverted: it keeps only entries whose
         * isEvent is true, still among the first 15 positions only.
         */
        fun parseJsonObjectSukien(jsonObject: JSONObject): ArrayList<Tintuc> {
            Log.i(TAG, "parseJsonObjectTinTuc")

            val listTinTuc = ArrayList<Tintuc>()
            try {
                val items = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0..items.length() - 1) {
                    if(i<15) {
                        val item = items.getJSONObject(i)
                        val IsEvent = item.getBoolean("isEvent")
                        if(IsEvent == true) {
                            val NewsID = item.getInt("id")
                            val Title = item.getString("title")
                            val PublishDate = item.getString("publishDate")
                            val ImgURL = item.getString("imageUrl")
                            val publishDateInt = item.getLong("publishDateInt")
                            val EventEndDate = item.getLong("eventEndTimeInt")

                            val tintuc = Tintuc(NewsID, Title, PublishDate, ImgURL, publishDateInt, EventEndDate)
                            listTinTuc.add(tintuc)
                        }
                    }

                }

            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectSukien#JSONException: " + e.message)
            }

            Log.i(TAG, "listTinTuc = " + listTinTuc.size)
            return listTinTuc
        }

        /**
         * Reads data as a single object, not an array, so the list holds at most one item and is
         * empty when any of the five fields is missing.
         */
        fun parseJsonObjectDetailTinTuc(jsonObject: JSONObject): ArrayList<DetailTinTuc> {
            Log.i(TAG, "parseJsonObjectDetailTinTuc")

            val listDetail = ArrayList<DetailTinTuc>()
            try {
                val item = jsonObject.getJSONObject(KEY_DATA)
                Log.d(TAG, "item = " + item.length())

                // The detail text is read before the other fields. A failure on any later key
                // discards it, because the model is built only after all reads succeed.
                val Content = item.getString("detail")
                Log.d(TAG, "Content = " + Content)
                val Title = item.getString("title")
                Log.d(TAG, "Title = " + Title)
                val publishDateInt = item.getLong("publishDateInt")
                Log.d(TAG, "PublishDate = " + publishDateInt)
                val isEvent = item.getBoolean("isEvent")
                Log.d(TAG, "isEvent = " + isEvent)
                val EventEndDate = item.getLong("eventEndTimeInt")
                Log.d(TAG, "EventEndDate = " + EventEndDate)

                val detailTinTuc = DetailTinTuc(Title, Content, publishDateInt, isEvent, EventEndDate)
                listDetail.add(detailTinTuc)
            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectDetailTinTuc#JSONException: " + e.message)
            }

            Log.d(TAG, "listDetail = " + listDetail.size)
            return listDetail
        }

        /**
         * Keeps only data entries whose type string equals type_popup exactly, case-sensitive,
         * with no count cap, in array order. The sort field is copied but not used to reorder. A
         * non-matching entry only needs a type field, while a matching one needs all six fields. A
         * failure on any read drops that entry and every later one.
         */
        fun parseJsonObjectListUrlThongBao(type_popup:String,jsonObject: JSONObject): ArrayList<Banner> {
            Log.i(TAG, "parseJsonObjectListUrlShowImage")

            val listUrl = ArrayList<Banner>()

            try {
                val items = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    var type = item.getString("type")
                    if(type_popup.equals(type)) {
                        val id = item.getInt("id")
                        val title = item.getString("title")
                        val Url = item.getString("image_url")
                        val Link = item.getString("destination_url")
                        val sort = item.getInt("sort")
                        val url_open_type = item.getString("url_open_type")


                        val banner = Banner(id, title, Url, Link, sort, url_open_type)
                        listUrl.add(banner)
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectListUrlShowImage#JSONException: " + e.message)
            }

            Log.i(TAG, "listUrl = " + listUrl.size)
            return listUrl
        }


        /**
         * Filters and parses the same way as parseJsonObjectListUrlThongBao: entries matching
         * type_popup are returned in array order with all six fields.
         */
        fun parseJsonObjectListUrlShowImage(type_popup:String,jsonObject: JSONObject): ArrayList<Banner> {
            Log.i(TAG, "parseJsonObjectListUrlShowImage")

            val listUrl = ArrayList<Banner>()

            try {
                val items = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    var type = item.getString("type")
                    if(type_popup.equals(type)) {
                        val id = item.getInt("id")
                        val title = item.getString("title")
                        val Url = item.getString("image_url")
                        val Link = item.getString("destination_url")
                        val sort = item.getInt("sort")
                        val url_open_type = item.getString("url_open_type")


                        val banner = Banner(id, title, Url, Link, sort, url_open_type)
                        listUrl.add(banner)
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectListUrlShowImage#JSONException: " + e.message)
            }

            Log.i(TAG, "listUrl = " + listUrl.size)
            return listUrl
        }



        /**
         * Returns at most the first 10 ranking rows in server order, with no filtering, so a
         * 25-row array gives 10 items and a 3-row array gives 3.
         */
        fun parseJsonObjectBXH(jsonObject: JSONObject): ArrayList<BXH> {
            Log.i(TAG, "parseJsonObjectBXH")

            val listBXH = ArrayList<BXH>()
            try {
                val items = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0..items.length() - 1) {
                    if(i<10){
                        val item = items.getJSONObject(i)
                        val position = item.getInt("position")
                        val serverName = item.getString("serverName")
                        val roleName = item.getString("roleName")
                        // power is read as a long, so values beyond Int range are kept intact.
                        val power = item.getLong("power")
                        val level = item.getInt("level")
                        val vip = item.getInt("vip")

                        var bxh = BXH(position,serverName,roleName,power,level,vip)
                        listBXH.add(bxh)
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectBXH#JSONException: " + e.message)
            }

            Log.i(TAG, "listTinTuc = " + listBXH.size)
            return listBXH
        }


        /**
         * Guild ranking counterpart of parseJsonObjectBXH with the same 10-row cap. Each entry
         * supplies name and ceo strings in place of roleName and vip.
         */
        fun parseJsonObjectBXHBangHoi(jsonObject: JSONObject): ArrayList<BXHBangHoi> {
            Log.i(TAG, "parseJsonObjectBXHBangHoi")

            val listBXHBangHoi = ArrayList<BXHBangHoi>()
            try {
                val items = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0..items.length() - 1) {
                    if(i<10){
                        val item = items.getJSONObject(i)
                        val position = item.getInt("position")
                        val serverName = item.getString("serverName")
                        val name = item.getString("name")
                        val power = item.getLong("power")
                        val level = item.getInt("level")
                        val ceo = item.getString("ceo")

                        var bxhBangHoi = BXHBangHoi(position,serverName,name,power,level,ceo)
                        listBXHBangHoi.add(bxhBangHoi)
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectBXHBangHoi#JSONException: " + e.message)
            }

            Log.i(TAG, "listTinTuc = " + listBXHBangHoi.size)
            return listBXHBangHoi
        }


        /**
         * The result always starts with a placeholder server of id 0. It is added before the try
         * block, so it survives a failed parse, and the list size is one more than the parsed
         * servers and at least 1. For data [{serverId:3},{serverId:7}] the result holds ids 0, 3
         * and 7.
         */
        fun parseJsonObjectBXHServer(jsonObject: JSONObject): ArrayList<Server> {
            Log.i(TAG, "parseJsonObjectBXHServer")

            val listServer = ArrayList<Server>()
            // first entry stands for all servers
            val serverFirst = Server(0,"Tất cả server")
            listServer.add(serverFirst)
            try {
                val items = jsonObject.getJSONArray(KEY_DATA)
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val serverId = item.getInt("serverId")
                    val serverName = item.getString("serverName")

                    var server = Server(serverId,serverName)
                    listServer.add(server)
                }

            } catch (e: Exception) {
                Log.e(TAG, "parseJsonObjectBXHServer#JSONException: " + e.message)
            }

            Log.i(TAG, "listServer = " + listServer.size)
            return listServer
        }


        /**
         * Returns the sdkStatus flag and stores the other config values as a side effect.
         * statusSDK starts as true, so a missing data object or sdkStatus field yields true.
         * sdkStatus is read first, so a failure on any later key still returns the server's value.
         * Preferences written before the failing key keep their new values, while later ones keep
         * their old ones.
         */
        fun parseJsonGetConfig(context: Context, jsonObject: JSONObject): Boolean {
            Log.i(TAG, "parseJsonObjectBXHServer")
            var statusSDK = true
            try {
                // Shadows the parameter, so every read below comes from the inner data object.
                val jsonObject = jsonObject.getJSONObject("data")
                statusSDK = jsonObject.getBoolean("sdkStatus")
                val sdkReviewUrl = jsonObject.getString("sdkReviewUrl")
                SharedPrefHelper.writeString(context, "sdkReviewUrl", sdkReviewUrl)
                Log.i(TAG, "sdkReviewUrl = " + sdkReviewUrl)
                val statusIngameButton = jsonObject.getBoolean("butonAdroid")
                // The !! throws if no instance is returned. That exception is caught below, which
                // leaves the website, fanpage, group, messenger, mobile and ranking values
                // unwritten.
                val instance = SplayPrefHelper.getInstance(context)
                instance!!.ingameButton = statusIngameButton
                Log.i(TAG, "statusIngameButton = " + statusIngameButton)
                val websiteUrl = jsonObject.getString("websiteUrl")
                SharedPrefHelper.writeString(context, "websiteUrl", websiteUrl)
                Log.i(TAG, "websiteUrl = " + websiteUrl)
                val fanpageUrl = jsonObject.getString("fanpageUrl")
                SharedPrefHelper.writeString(context, "fanpageUrl", fanpageUrl)
                Log.i(TAG, "fanpageUrl = " + fanpageUrl)
                val groupUrl = jsonObject.getString("groupUrl")
                SharedPrefHelper.writeString(context, "groupUrl", groupUrl)
                Log.i(TAG, "groupUrl = " + groupUrl)
                val messagerUrl = jsonObject.getString("messagerUrl")
                SharedPrefHelper.writeString(context, "messagerUrl", messagerUrl)
                Log.i(TAG, "messagerUrl = " + messagerUrl)
                val mobile = jsonObject.getString("mobile")
                SharedPrefHelper.writeString(context, "mobile", mobile)
                Log.i(TAG, "mobile = " + mobile)
                val hasRanking = jsonObject.getBoolean("hasRanking")
                // The four ranking flags are stored under preference keys identical to their JSON
                // names.
                SharedPrefHelper.writeBoolean(context, "hasRanking", hasRanking)
                val rankGroup = jsonObject.getBoolean("rankGroup")
                SharedPrefHelper.writeBoolean(context, "rankGroup", rankGroup)
                val rankPower = jsonObject.getBoolean("rankPower")
                SharedPrefHelper.writeBoolean(context, "rankPower", rankPower)
                val rankLevel = jsonObject.getBoolean("rankLevel")
                SharedPrefHelper.writeBoolean(context, "rankLevel", rankLevel)

            } catch (e: Exception) {
                Log.e(TAG, "parseJsonGetConfig#JSONException: " + e.message)
            }

            return statusSDK
        }

    }
}

/*
 * Collects static helpers for a game SDK: device and app identity, image decoding and scaling,
 * password-based AES/GCM encryption of small files, login and analytics reporting, date and money
 * formatting, and opening SMS or Facebook links. Everything public lives in the companion object,
 * so callers use Utils.name with no instance. The only state held in memory here is the cached
 * FirebaseAnalytics instance; lasting state goes through SplayPrefHelper, SharedPrefHelper,
 * app-private files and files under external storage. Login reporting runs through
 * showWelcomeMessage, which records the login method first, then fans the event out to several
 * analytics libraries and updates retention and visit timestamps. The device id is looked up in a
 * file first, then in preferences, and is generated only when both are empty.
 */
package com.valraren.gamesdk.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Telephony
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal
import com.valraren.gamesdk.IngameButtonDialog
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.widgets.DetailTinTucDialog
import com.valraren.splay.R
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The helpers keep no instance state. The only instance member is changeLanguage; every other
 * helper sits in the companion object.
 */
class Utils {

    /**
     * Switches the JVM default locale and this context's resources to the given language code, so
     * strings loaded afterwards through ctx resolve against that locale.
     */
    private fun changeLanguage(lang: String, ctx: Context) {
        val myLocale = Locale(lang)
        val res = ctx.resources
        val dm = res.displayMetrics
        val conf = Configuration()
        Locale.setDefault(myLocale)
        conf.locale = myLocale
        res.updateConfiguration(conf, dm)
    }

    companion object {

        /**
         * Log tag for every helper in this companion; it resolves to the simple class name, Utils.
         */
        internal val TAG = Utils::class.java.simpleName

        /**
         * Event name shared by all login reports in showWelcomeMessage. The same string goes to
         * AppsFlyer, the Facebook logger, Firebase and sendDataToVTCServer, so the events match
         * across them.
         */
        private val VTC_LOGIN_GAME = "vtc_loginGame"

        /**
         * Sent only as the orignalUrl parameter in getBundelAppsFlyer; no helper in this file
         * sends a request to it directly.
         */
        private val URL_VTC_SCOIN = "https://tracking.example/ads/v1/log"


        val AF_ID = "af_id"
        val DEV_KEY = "dev_key"
        val PIXEL_ID = "pixel_id"
        val EVENT_NAME = "event_name"

        ////key encrypt
        private val KEY_SIZE = 32
        private val IV_SIZE = 16
        private val CIPHER_ALGORITHM = "AES/GCM/NoPadding"
        val PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1"
        /**
         * PBKDF2 work factor and output size: deriveKeyPbkdf2 runs 1000 HMAC-SHA1 iterations and
         * asks for a 256-bit key, which gives an AES-256 key.
         */
        private val ITERATION_COUNT = 1000
        private val KEY_LENGTH = 256
        /**
         * Separates the Base64 fields of a stored ciphertext. It works as a separator because ']'
         * is not in the Base64 alphabet, so decryptPbkdf2 can split on it without cutting a field.
         */
        private val DELIMITER = "]"
        /**
         * Salt size in bytes for generateSalt; 8 bytes encode to 12 Base64 characters in the
         * stored string.
         */
        private val PKCS5_SALT_LENGTH = 8

        /**
         * Assigned at the start of every showWelcomeMessage call and dereferenced with !! later in
         * that call; no other helper sets it.
         */
        private var mFirebaseAnalytics: FirebaseAnalytics? = null


        /**
         * Builds a new 32-hex-character id by hashing a random UUID joined with the package name.
         * Each call gives a different value; getDeviceId calls it only when no stored id exists.
         */
        fun generateRandomString(context: Context): String {
            val string = UUID.randomUUID().toString() + context.packageName
            return generateHashMD5(string)
        }


        /**
         * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits. A null argument fails at
         * the !! before hashing. If MD5 is unavailable, the input string itself is returned
         * unchanged.
         */
        fun generateHashMD5(data: String?): String {
            var hashext = StringBuilder(data!!)
            try {
                val digest = MessageDigest
                        .getInstance("MD5")
                digest.update(data.toByteArray(charset("utf8")))
                val hash = digest.digest()
                // Signum 1 makes the 128-bit digest read as a positive number, so toString(16)
                // never yields a minus sign.
                val bigInt = BigInteger(1, hash)
                hashext = StringBuilder(bigInt.toString(16))
                // toString(16) drops leading zeros. A digest whose first byte is 0x0a gives 31
                // digits and gets one '0' prepended, which restores the fixed width of 32.
                while (hashext.length < 32) {
                    hashext.insert(0, "0")
                }
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            return hashext.toString()
        }

        /**
         * Reads the Facebook app id from the manifest meta-data entry
         * com.facebook.sdk.ApplicationId. It returns an empty string when the app has no meta-data
         * bundle or the lookup of its own package fails. It returns null when the bundle exists
         * but lacks that key.
         */
        fun getFacebookAppId(context: Context): String? {
            var FB_APP_ID: String? = ""
            try {
                val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val bundle = ai.metaData
                FB_APP_ID = if (bundle == null) "" else bundle.getString("com.facebook.sdk.ApplicationId")
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return FB_APP_ID

        }

        /**
         * Converts density-independent pixels to physical pixels, rounding half up for positive
         * values. At density 2.75, 10 dp gives 27.5; adding 0.5 gives 28.0, which truncates to 28.
         */
        fun convertDPToPixels(context: Context, dp: Int): Int {
            val resources = context.resources
            val metrics = resources.displayMetrics
            val fpixels = metrics.density * dp
            return (fpixels + 0.5f).toInt()
        }

        /**
         * Returns this app's integer versionCode. A failed lookup of its own package becomes an
         * unchecked RuntimeException rather than a default value.
         */
        fun getAppVersionCode(context: Context): Int {
            try {
                val packageInfo = context.packageManager
                        .getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: $e")
            }

        }

        /**
         * Returns this app's versionName, or an empty string for a null context. versionName
         * itself may be null, hence the String? result. A failed lookup of its own package throws
         * RuntimeException.
         */
        fun getAppVersionName(context: Context?): String? {
            try {
                return if (context != null && context.packageManager != null) {
                    val packageInfo = context.packageManager
                            .getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
                    packageInfo.versionName
                } else {
                    ""
                }
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: $e")
            }

        }

        /**
         * Returns the name of the network operator the phone is registered on, from
         * TelephonyManager. A null context yields an empty string rather than an exception.
         */
        fun getCarrier(context: Context?): String? {
            var carrierName: String? = ""
            if (context != null) {
                val tMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                carrierName = tMgr.networkOperatorName
            }
            return carrierName
        }

        /**
         * Unlike getCarrier, this reads the SIM provider's name and fails at the !! on a null
         * context. getBundelAppsFlyer sends both values.
         */
        fun getOperatorName(context: Context?): String {
            val mTelephonyManager = context!!
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return mTelephonyManager.simOperatorName

        }

        /**
         * Resolves the agency id. A non-empty agency.txt under external storage wins; it lives in
         * the folder named valraren followed by the SplayPrefHelper package name. Otherwise the
         * bundled raw resource R.raw.agency is read whole. Errors reading the resource are logged
         * and leave the result empty.
         */
        fun getAgencyId(context: Context?): String {
            var agencyId = ""
            // readFileFromSDCard trims its result, so a file holding only whitespace counts as
            // empty here, and the raw resource is used instead.
            if (!TextUtils.isEmpty(readFileFromSDCard("/valraren" + SplayPrefHelper.getInstance(context)!!.packageName + "/" + "agency" + ".txt"))) {
                Log.i(TAG, "get agencyid from file in sdcard")
                agencyId = readFileFromSDCard("/valraren" + SplayPrefHelper.getInstance(context)!!.packageName + "/" + "agency" + ".txt")
            } else {
                try {
                    val input = context!!.resources.openRawResource(R.raw.agency)
                    val b = ByteArray(input.available())
                    input.read(b)
                    input.close()
                    agencyId = String(b)
                } catch (e: Exception) {
                    Log.e(TAG, "Exception " + e.message)
                }

            }
            Log.i(TAG, "agencyId =$agencyId")
            return agencyId
        }


        /**
         * Reads a text file whose path is relative to the external storage root, joins its lines
         * with '\n' and trims the result. A missing or unreadable file gives an empty string, so
         * callers test for emptiness instead of catching exceptions.
         */
        private fun readFileFromSDCard(pathFile: String): String {
            Log.i(TAG, "readFileFromSDCard")
            val file = File(Environment.getExternalStorageDirectory().path, pathFile)
            val text = StringBuilder()
            if (file.exists()) {
                try {
                    val br = BufferedReader(FileReader(file))
                    var line: String? = null
                    while (br.readLine().also { line = it } != null) {
                        text.append(line)
                        text.append('\n')
                    }
                    br.close()
                } catch (ex: FileNotFoundException) {
                    Log.e(TAG, "FileNotFoundException " + ex.message)
                } catch (e: IOException) {
                    Log.e(TAG, "IOException " + e.message)
                }

            } else {
                Log.i(TAG, "file not exist")
            }
            // Both files hold one id; the line break appended above is not part of it.
            return text.toString().trim()
        }


        /**
         * Formats with German number conventions, which group thousands with '.' and mark decimals
         * with ','. For example, 1234567.0 becomes 1.234.567 and 1234.5 becomes 1.234,5.
         */
        fun formatMoney(money: Double): String {
            val formatter = NumberFormat.getInstance(Locale.GERMAN) as DecimalFormat
            val symbols = formatter.decimalFormatSymbols

            symbols.groupingSeparator = '.'
            return formatter.format(money)
        }

        /**
         * Applies one EXIF orientation value (1 to 8) to the bitmap. Normal or unknown values
         * return the same bitmap. Every other value builds a matrix and returns a new bitmap while
         * recycling the input, so callers must stop using the bitmap they passed in. Running out
         * of memory returns null.
         */
        fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap? {

            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL ->
                    // 1
                    return bitmap
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                    // 2
                    matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 ->
                    // 3
                    matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    // 4
                    matrix.setRotate(180f)
                    // Rotating 180 degrees and then mirroring horizontally adds up to a vertical
                    // flip.
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    // 5
                    matrix.setRotate(90f)
                    // Transpose mirrors across the main diagonal, built as a 90-degree turn
                    // followed by a horizontal mirror.
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 ->
                    // 6
                    matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    // 7
                    matrix.setRotate(-90f)
                    // Transverse mirrors across the other diagonal, built as a -90-degree turn
                    // followed by a horizontal mirror.
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 ->
                    // 8
                    matrix.setRotate(-90f)
                else -> return bitmap
            }


            try {
                // createBitmap may hand back the source itself when the matrix changes nothing,
                // which is why the input is recycled only when the result is a different object.
                // For the 90 and 270 degree cases, width and height swap.
                val bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                if (bitmap != bmRotated) {
                    bitmap.recycle()
                }
                return bmRotated
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                return null
            }

        }

        /**
         * Decodes the image behind fileUri, scaled down by a power of two toward reqWidth x
         * reqHeight, and returns it re-encoded as JPEG at quality 80. It returns null when
         * external storage is not mounted, when fileUri is null, when the stream cannot be
         * decoded, or on any exception, which is only logged.
         */
        @Throws(IOException::class)
        fun getImageAsBytes(ctx: Context, fileUri: Uri?, reqWidth: Int, reqHeight: Int): ByteArray? {

            val state = Environment.getExternalStorageState()
            if (Environment.MEDIA_MOUNTED != state) {
                return null
            }

            var fileData: ByteArray? = null

            try {
                val r = ctx.contentResolver
                var input = r.openInputStream(fileUri!!)

                // First decode with inJustDecodeBounds=true to check dimensions
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                // This first pass fills only outWidth and outHeight and allocates no pixels, which
                // is all calculateInSampleSize needs.
                BitmapFactory.decodeStream(input, null, options)

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

                options.inJustDecodeBounds = false
                // The bounds pass has consumed the stream and it cannot be rewound, so the stream
                // is closed and the URI reopened for the real decode.
                input?.close()
                input = ctx.contentResolver.openInputStream(fileUri)
                var bitmap: Bitmap? = BitmapFactory.decodeStream(input, null, options)
                input!!.close()
                val bot = ByteArrayOutputStream()
                var imageBytes: ByteArray? = null

                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bot)
                    imageBytes = bot.toByteArray()
                }
                fileData = imageBytes
            } catch (e: Exception) {
                Log.e(TAG, "getImageAsBytes - Exception " + e.message)
            }

            return fileData
        }


        /**
         * Uses the same two-pass decode as getImageAsBytes but returns the sampled Bitmap itself.
         * It returns null under the same conditions.
         */
        @Throws(IOException::class)
        fun getImageFromUri(ctx: Context, fileUri: Uri?, reqWidth: Int, reqHeight: Int): Bitmap? {

            val state = Environment.getExternalStorageState()
            if (Environment.MEDIA_MOUNTED != state) {
                return null
            }

            var bitmap: Bitmap? = null

            try {
                val r = ctx.contentResolver
                var input = r.openInputStream(fileUri!!)

                // First decode with inJustDecodeBounds=true to check dimensions
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(input, null, options)

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

                options.inJustDecodeBounds = false
                input?.close()
                input = ctx.contentResolver.openInputStream(fileUri)
                bitmap = BitmapFactory.decodeStream(input, null, options)
                input!!.close()
                val bot = ByteArrayOutputStream()

                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bot)
                }
            } catch (e: Exception) {
                Log.e(TAG, "getImageFromUri - Exception " + e.message)
            }

            return bitmap
        }


        /**
         * Returns 1 when neither side exceeds the request. Otherwise it doubles the size while
         * both halved sides, divided by the current size, stay above the request. For a 4000 x
         * 3000 image asked for at 1000 x 750, the halves are 2000 and 1500. Since 1500/1 > 750 the
         * size becomes 2; then 1500/2 = 750 is not greater, so 2 is returned and the decode is
         * 2000 x 1500.
         */
        fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {

                val halfHeight = height / 2
                val halfWidth = width / 2

                // Largest power of two that keeps both halved dimensions above the requested size
                while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }


        /**
         * Decodes the image at full resolution, re-encodes it as JPEG at quality 50 and returns
         * single-line Base64. An undecodable image or an IOException yields an empty string. A
         * null fileUri throws from the !!, because only IOException is caught.
         */
        fun getBase64ImageString(fileUri: Uri?, ctx: Context): String {
            var imgString = ""
            try {
                //convert image to base64
                val contentResolver = ctx.contentResolver
                val imageStream = contentResolver.openInputStream(fileUri!!)
                val selectedImage = BitmapFactory.decodeStream(imageStream)
                imageStream?.close()
                val baos = ByteArrayOutputStream()
                if (selectedImage != null) {
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, baos)
                    val b = baos.toByteArray()
                    imgString = Base64.encodeToString(b, Base64.NO_WRAP)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return imgString
        }

        /**
         * Returns a stable device id, looking in three places in order. First comes the trimmed
         * content of a file under external storage, then the DEVICE_ID preference. If both are
         * empty, a new random MD5 id is created and saved to the preference and to that same file,
         * so later calls return it. A null context returns an empty string.
         */
        fun getDeviceId(context: Context?): String? {
            var deviceId = ""
            if (context != null) {
                if (!TextUtils.isEmpty(readFileFromSDCard("/valraren" + SplayPrefHelper.getInstance(context)!!.packageName + "/" + "c6a84842b" + ".txt"))) {
                    Log.i(TAG, "get deviceId from file in sdcard")
                    deviceId = readFileFromSDCard("/valraren" + SplayPrefHelper.getInstance(context)!!.packageName + "/" + "c6a84842b" + ".txt")
                } else {
                    deviceId = SharedPrefHelper.readString(context, "DEVICE_ID", "")
                }
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = generateRandomString(context)
                    SharedPrefHelper.writeString(context, "DEVICE_ID", deviceId)
                    writeToFile(context, deviceId)
                }
            }
            return deviceId
        }

        /**
         * Text under 100 characters is returned as is, whitespace included. Longer text has every
         * whitespace character removed and is then cut to at most 100 characters: a 150-character
         * text with 20 spaces becomes 130 characters, of which the first 100 remain. A null
         * argument throws at the !!.
         */
        fun standardizeLog(log: String?): String? {
            var log = log
            if (log!!.length < 100) return log
            log = "\\s".toRegex().replace(log, "")
            return log.substring(0, Math.min(log.length, 100))
        }

        //function to check whether the file is already existed or not
        private fun fileExists(fileName: String?, context: Context?): Boolean {
            // Looks only in the app-private files directory, the same place the byte-array
            // writeToFile and getStringFromFile use. A null context throws.
            val file = File(context!!.filesDir, fileName)
            return file.exists()
        }

        //function to write to the file
        //if the file is not exist then it will automatically create the file
        private fun writeToFile(fileName: String, bytes: ByteArray, context: Context?) {
            // MODE_PRIVATE replaces any existing content, so the file holds only the latest bytes.
            // Write failures become an unchecked RuntimeException carrying the file name.
            try {
                val fos = context!!.openFileOutput(fileName, Context.MODE_PRIVATE)
                fos.write(bytes)
                fos.close()
                return
            } catch (e: IOException) {
                throw RuntimeException("Couldn't write to $fileName", e)
            }

        }


        /**
         * Derives a key from the password literal and a new 8-byte salt, then writes the
         * salt]iv]ciphertext string to the app-private file fileName and returns an encrypted
         * string. The salt and IV are random, so encrypting the same text gives different output
         * each time.
         */
        fun encrypt(plaintext: String, fileName: String, context: Context?): String {
            val salt = Utils.generateSalt()
            val key = Utils.deriveKeyPbkdf2(salt, "ENCRYPTION_PASSWORD_PLACEHOLDER")
            writeToFile(fileName, encrypt(plaintext, key, salt).toByteArray(charset("UTF-8")), context)

            return encrypt(plaintext, key, salt)
        }

        fun decrypt(fileName: String?, context: Context?): String {
            // Reads the file written by encrypt and decrypts it with the same password literal. An
            // absent or empty file gives an empty string. A truncated or altered file fails GCM
            // authentication and surfaces as a RuntimeException.
            return if (TextUtils.isEmpty(getStringFromFile(fileName, context))) "" else decryptPbkdf2(getStringFromFile(fileName, context), "ENCRYPTION_PASSWORD_PLACEHOLDER")
        }


        /**
         * Returns a new random 8-byte salt from SecureRandom. A new salt on every encryption means
         * the same password derives a different key each time.
         */
        fun generateSalt(): ByteArray {
            val b = ByteArray(PKCS5_SALT_LENGTH)
            val r = SecureRandom()
            r.nextBytes(b)
            return b
        }

        /**
         * Derives a 256-bit key from the password and salt with PBKDF2-HMAC-SHA1 at 1000
         * iterations. The same password and salt always give the same key, which is how
         * decryptPbkdf2 rebuilds it from the stored salt. Provider failures are rethrown
         * unchecked.
         */
        fun deriveKeyPbkdf2(salt: ByteArray?, password: String): SecretKey {
            return try {
                /* Derive the key, given password and salt. */
                val factory = SecretKeyFactory
                        .getInstance(PBKDF2_DERIVATION_ALGORITHM)
                val spec = PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH)

                SecretKeySpec(factory.generateSecret(spec)
                        .getEncoded(), CIPHER_ALGORITHM)
            } catch (e: GeneralSecurityException) {
                throw RuntimeException(e)
            }

        }

        /**
         * Encrypts with AES/GCM under a new IV and returns Base64 fields joined by ']':
         * salt]iv]ciphertext when a salt is given, and iv]ciphertext otherwise. Java's GCM appends
         * a 16-byte authentication tag, so 12 bytes of text give 28 ciphertext bytes.
         * decryptPbkdf2 accepts only the three-field form.
         */
        fun encrypt(plaintext: String, key: SecretKey?, salt: ByteArray?): String {
            return try {
                val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
                val iv: ByteArray = generateIv(12) // AES/GCM takes a 12-byte IV, not a block
                val ivParams = IvParameterSpec(iv)
                cipher!!.init(Cipher.ENCRYPT_MODE, key, ivParams)
                val cipherText = cipher.doFinal(plaintext.toByteArray(Charset.forName("UTF-8")))
                if (salt != null) {
                    String.format("%s%s%s%s%s", toBase64(salt), DELIMITER, toBase64(iv), DELIMITER, toBase64(cipherText))
                } else {
                    String.format("%s%s%s", toBase64(iv), DELIMITER, toBase64(cipherText))
                }
            } catch (e: GeneralSecurityException) {
                throw RuntimeException(e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e)
            }

        }

        /**
         * Returns random bytes of the requested length from SecureRandom. A GCM IV must not repeat
         * under one key, and random 12-byte values make a repeat unlikely.
         */
        fun generateIv(length: Int): ByteArray {
            val b = ByteArray(length)
            val r = SecureRandom()
            r.nextBytes(b)
            return b
        }

        /**
         * Produces single-line Base64 (NO_WRAP), matching fromBase64, so each field survives the
         * round trip through the ']'-joined string.
         */
        fun toBase64(bytes: ByteArray?): String {
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        fun fromBase64(base64: String?): ByteArray {
            return Base64.decode(base64, Base64.NO_WRAP)
        } /* *********** *
     *  Decrypt   *
     * *********** */


        fun decryptPbkdf2(ciphertext: String, password: String): String {
            // Expects the salt]iv]ciphertext string written by encrypt; splitting on ']' gives
            // exactly three fields. A string written without a salt has two fields and is rejected
            // here before any decoding.
            val fields = ciphertext.split(DELIMITER).toTypedArray()
            if (fields.size != 3) {
                throw IllegalArgumentException("Invalid encypted text format")
            }
            val salt = fromBase64(fields[0])
            val iv = fromBase64(fields[1])
            val cipherBytes = fromBase64(fields[2])
            // Rebuilds the encryption key from the stored salt, so only the password has to be
            // known at decryption.
            val key: SecretKey = Utils.deriveKeyPbkdf2(salt, password)
            return decrypt(cipherBytes, key, iv)
        }

        /**
         * Decrypts with AES/GCM, which checks the authentication tag inside cipherBytes before
         * returning the UTF-8 text. A wrong key, a wrong IV or altered data throws
         * AEADBadTagException, which is rethrown as a RuntimeException.
         */
        fun decrypt(cipherBytes: ByteArray?, key: SecretKey?, iv: ByteArray?): String {

            try {
                val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
                val ivParams = IvParameterSpec(iv)
                cipher!!.init(Cipher.DECRYPT_MODE, key, ivParams)
                val plaintext = cipher.doFinal(cipherBytes)
                return String(plaintext, Charsets.UTF_8)
            } catch (e: GeneralSecurityException) {
                throw  RuntimeException(e)
            } catch (e: UnsupportedEncodingException) {
                throw  RuntimeException(e)
            }

        }

        //function to read the String from a particular file
        fun getStringFromFile(fileName: String?, context: Context?): String {
            // Reads the whole app-private file into one UTF-8 string, using a buffer sized by the
            // file's length. A missing file or a read error leaves the result empty; errors are
            // only printed, and the finally block always closes the stream.
            var content = ""
            if (fileExists(fileName, context)) {
                var fin: FileInputStream? = null

                try {
                    val file = File(context!!.filesDir, fileName)
                    fin = FileInputStream(file)
                    val fileContent = ByteArray(file.length().toInt())
                    fin.read(fileContent)
                    content = String(fileContent, Charsets.UTF_8)

                } catch (e: FileNotFoundException) {
                    println("File not found" + e)
                } catch (ioe: IOException) {
                    println("Exception while reading file $ioe")
                } finally {
                    try {
                        fin?.close()
                    } catch (ioe: IOException) {
                        println("Error while closing stream: $ioe")
                    }

                }
            }
            return content
        }

        @SuppressLint("MissingPermission")
        fun showWelcomeMessage(context: Context?, username: String?) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
            // Get the layout inflater
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.login_msg, null)
            val text = layout.findViewById<TextView>(R.id.message)
            text.text = String.format(context.getString(R.string.welcome_back_msg), username)
            val toast = Toast(context)
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.duration = Toast.LENGTH_SHORT
            toast.view = layout
            toast.show()

            if (SplayPrefHelper.getInstance(context)!!.ingameButton) {
                SplayGameSDK.getInstance().showImageActivityWhenLogin()

            }
            // Must run before the event maps are built, because it stores the login method that
            // the AppsFlyer and Facebook parameters below read.
            getLoginMethod(context, username!!)
            // Export log login to AppsFlyer
            val eventValue = HashMap<String, Any?>()
            eventValue["method"] = SplayPrefHelper.getInstance(context)!!.login_method
            AppsFlyerLib.getInstance().logEvent(context, VTC_LOGIN_GAME, eventValue)
            // Export log login to FaceBook
            val params = Bundle()
            params.putString("method", SplayPrefHelper.getInstance(context)!!.login_method)
            val logger = AppEventsLogger.newLogger(context)
            logger.logEvent(VTC_LOGIN_GAME, params)


            // A second, parameterless af_login event is logged alongside the custom login event.
            AppsFlyerLib.getInstance().logEvent(context, "af_login", null)
            //Firebase analytic login game
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LOGIN, null)
            // With useGTM on, the custom event goes only to Firebase, carrying the full
            // getBundelAppsFlyer bundle. Otherwise Firebase gets just the method, and the same
            // event also goes through SplayNetworkHelper with the AppsFlyer value map.
            if (SplayPrefHelper.getInstance(context)!!.useGTM) {
                Log.i(TAG, "mFirebaseAnalytics!!.logEvent")
                mFirebaseAnalytics!!.logEvent(Utils.VTC_LOGIN_GAME, getBundelAppsFlyer(context, Utils.VTC_LOGIN_GAME, ""))
            } else {
                Log.i(TAG, "sendDataToVTCServer")
                mFirebaseAnalytics!!.logEvent(Utils.VTC_LOGIN_GAME, params)
                SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(Utils.VTC_LOGIN_GAME, onSendDataToVTCSuccess(), onSendDataToVTCError(), false, eventValue)
            }

            // Passing 0 days measures the gap from the recorded first date to today, and the call
            // may log one retention event.
            check_user_retention(context, 0)
            // Stored after the retention check, so the _idts value that getBundelAppsFlyer later
            // sends is this login time, in getLocalTime's shifted milliseconds.
            SplayPrefHelper.getInstance(context)!!.timeOpenApp = getLocalTime()
            OneSignal.setExternalUserId(SplayPrefHelper.getInstance(context)!!.userId, null, ShowWelcomeMessageHandler(context))
        }

        /**
         * Builds the Volley listener for the account-info response. It accepts only status true
         * with error_code 0; optInt defaults to 0, so a response without error_code also passes.
         * It then stores, under keys prefixed with the user id, the current time in seconds and
         * whether email and mobile are non-empty, and starts RequestOneSignalForEmailTask with
         * those flags as 1 or 0. Any exception, including a null from deserialize at the !!, is
         * printed and swallowed.
         */
        internal fun onCheckInfoSuccess(context: Context): Response.Listener<JSONObject> {
            return Response.Listener { response ->
                Log.i(TAG, response.toString())
                try {
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")
                    if (status && errorCode == 0) {
                        val user = SplayUserInfo.deserialize(response)!!

                        // get thời gian hiện tại
                        val time = getLocalTime() / 1000
                        val key_user_time = user.userId + Constants.KEY_TIME
                        val key_user_email = user.userId + Constants.KEY_EMAIL
                        val key_user_phone = user.userId + Constants.KEY_PHONE
                        Log.i(TAG, "key_user_time = $key_user_time")
                        var email = false
                        var phone = false
                        //write thời gian vào shared
                        SharedPrefHelper.writeLong(context, key_user_time, time)
                        if (!TextUtils.isEmpty(user.email)) {
                            email = true
                        }
                        //write có phone email
                        SharedPrefHelper.writeBoolean(context, key_user_email, email)
                        if (!TextUtils.isEmpty(user.mobile)) {
                            phone = true
                        }
                        SharedPrefHelper.writeBoolean(context, key_user_phone, phone)
                        RequestOneSignalForEmailTask(context, if (email) 1 else 0, if (phone) 1 else 0).execute()

                    } else {
                        Log.e(TAG, "onCheckInfoSuccess - error")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }


        internal fun requestAccessToken(context: Context) {
            object : AsyncTask<Void, Void, Void?>() {
                override fun doInBackground(vararg params: Void?): Void? {
                    Log.i(TAG, "requestAccessToken")
                    return null
                }
            }.execute()
        }

        private fun requestOneSignalForEmail(context: Context, hasEmail: Int, hasPhone: Int) {
            object : AsyncTask<Void, Void, Void?>() {
                override fun doInBackground(vararg params: Void?): Void? {
                    Log.i(TAG, "requestOneSignalForEmail - hasEmail = $hasEmail hasPhone = $hasPhone")
                    return null
                }
            }.execute()
        }

        /**
         * Maps the username prefix to the login_method preference. The prefixes are tested in
         * order, so _fastlogin_ is checked first. Any name without a known prefix, including an
         * empty one, is recorded as splay_account.
         */
        private fun getLoginMethod(context: Context?, username: String) {
            if (username.startsWith("_fastlogin_")) {
                SplayPrefHelper.getInstance(context)!!.login_method = "guest_account"

            } else if (username.startsWith("_gg")) {
                SplayPrefHelper.getInstance(context)!!.login_method = "google"

            } else if (username.startsWith("_fb")) {
                SplayPrefHelper.getInstance(context)!!.login_method = "facebook"
            } else {
                SplayPrefHelper.getInstance(context)!!.login_method = "splay_account"
            }

        }


        /**
         * Logs code, message and data from the server reply. getInt and getString throw when a key
         * is missing, so a reply missing any of the three keys logs nothing but the JSONException.
         */
        private fun onSendDataToVTCSuccess(): Response.Listener<JSONObject> =
                Response.Listener {
                    try {
                        val code = it.getInt("code")
                        val message = it.getString("message")
                        val data = it.getString("data")
                        Log.i(TAG, "code = " + code)
                        Log.i(TAG, "message = " + message)
                        Log.i(TAG, "data = " + data)
                        Log.i(TAG, "onResponse")
                    } catch (e: JSONException) {
                        Log.e(TAG, "JSONException " + e.message)
                    }
                }

        private fun onSendDataToVTCError(): Response.ErrorListener =
                Response.ErrorListener {
                    // Handle error here
                    Log.i(TAG, "onErrorResponse")
                }


        internal fun onGetInfoError(): Response.ErrorListener =
                Response.ErrorListener {
                    // Handle error here
                    Log.i(TAG, "onGetInfoError")
                }


        private fun onSendDataOneSignalSuccess(): Response.Listener<JSONObject> =
                Response.Listener {
                    try {
                        Log.i(TAG, "onSendDataOneSignalSuccess")
                    } catch (e: Exception) {
                        Log.e(TAG, "JSONException " + e.message)
                    }
                }

        private fun onSendDataOneSignalError(): Response.ErrorListener =
                Response.ErrorListener {
                    // Handle error here
                    Log.i(TAG, "onSendDataOneSignalError")
                }


        /**
         * Returns the Google advertising id, or an empty string when Play services is missing,
         * unreachable or repairable, or when the id is null. The client call blocks and throws
         * IllegalStateException when made on the main thread. That exception is not caught here,
         * so callers must run this in the background.
         */
        fun getAdvertiserId(context: Context?): String {
            var info: AdvertisingIdClient.Info? = null
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(context!!)
            } catch (e: IOException) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).

            } catch (e: GooglePlayServicesNotAvailableException) {
                // Google Play services is not available entirely.

            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            }

            return info?.id ?: ""
        }

        /**
         * Returns true only when a network is active and connected. A null context, or no active
         * network as in airplane mode, gives false.
         */
        fun isNetworkAvailable(context: Context?): Boolean {
            Log.i(TAG, "#isNetworkAvailable")
            if (context != null) {
                val connMgr = context
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connMgr.activeNetworkInfo
                return networkInfo != null && networkInfo.isConnected
            }
            return false
        }


        /**
         * Writes the device id into the file that getDeviceId reads first, creating the
         * external-storage folder named valraren followed by the package name when needed.
         * FileOutputStream truncates the file, so it holds only the latest id. I/O failures are
         * only logged, so the id then exists only in the preference.
         */
        private fun writeToFile(context: Context?, body: String) {
            var fos: FileOutputStream? = null
            try {
                val dir = File(
                        Environment.getExternalStorageDirectory().toString() + "/valraren" + SplayPrefHelper.getInstance(context)!!.packageName)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                Log.i(TAG, "path = " + dir.path)
                val myFile = File(dir, "c6a84842b" + ".txt")
                if (!myFile.exists()) {
                    myFile.createNewFile()
                }

                fos = FileOutputStream(myFile)
                fos.write(body.toByteArray())
                fos.close()
            } catch (e: IOException) {
                Log.i(TAG, "#writeToFile#IOException" + e.message)
            }

        }


        /**
         * Opens an SMS composer addressed to phoneNumberSendSms, with the body messageSendSms
         * followed by value. This code does not send the message: the chosen app shows it for the
         * user to send. A null value is appended as the text null by Kotlin string concatenation.
         */
        fun sendSMS(context: Context, value: String?) {
            val phoneNumberSendSms = "8030"
            val messageSendSms = "MID OTP "

            val packageManager = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.i(TAG, "send by application default")
                // On KitKat and later, the intent is pinned to the default SMS app when one is
                // set. With no default it stays unpinned, so any app that handles text/plain sends
                // can take it.
                val defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context)
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra("address", phoneNumberSendSms)
                sendIntent.putExtra("sms_body", messageSendSms + value)
                if (defaultSmsPackageName != null) {
                    // Can be null in case that there is no default, then the user would be able to choose any
                    // any message sending application
                    sendIntent.`package` = defaultSmsPackageName
                }
                // resolveActivity guards startActivity, which would throw
                // ActivityNotFoundException when no app matches; that case is only logged.
                if (sendIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(sendIntent)
                } else {
                    Log.d(TAG, "Please check sms application")
                }
            } else {
                Log.i(TAG, "send sms")
                try {
                    // Before KitKat, ACTION_VIEW with the mms-sms content type opens the messaging
                    // screen with the address and body prefilled.
                    val smsIntent = Intent(Intent.ACTION_VIEW)
                    smsIntent.type = "vnd.android-dir/mms-sms"
                    smsIntent.putExtra("address", phoneNumberSendSms)
                    smsIntent.putExtra("sms_body", messageSendSms + value)
                    if (smsIntent.resolveActivity(packageManager) != null) {
                        context.startActivity(smsIntent)
                    } else {
                        Log.d(TAG, "Please check sms application")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "sendSMS - Exception" + e.message)
                }

            }
        }

        /**
         * Returns true only when the active network is Wi-Fi. A null context throws at the !!, and
         * no active network gives false.
         */
        fun isWifiConnected(context: Context?): Boolean {
            val cm = context!!
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val ni = cm.activeNetworkInfo
            return ni != null && ni.type == ConnectivityManager.TYPE_WIFI
        }


        /**
         * Inserts separatorString every three digits from the right. For 1234567 the string has 7
         * characters, so (7 - 1) / 3 = 2 separators. The first pass inserts at 7 - 3 = 4, giving
         * 1234.567; the second inserts at 8 - 6 - 1 = 1, giving 1.234.567. The - i term counts one
         * character per separator already inserted. Numbers of up to three digits loop zero times.
         */
        fun convertMoneyToString(money: Long, separatorString: String): String {
            var moneyString = "" + money
            Log.i(TAG, "moneyString = $moneyString")
            val numberLoop = (moneyString.length - 1) / 3
            for (i in 0 until numberLoop) {
                moneyString = insert(moneyString, separatorString, moneyString.length - 3 * (i + 1) - i)
            }
            return moneyString
        }

        /**
         * Returns source with insertedString placed before the character at index; index must lie
         * between 0 and source.length.
         */
        private fun insert(source: String, insertedString: String, index: Int): String {
            Log.i(TAG, "insert - source = $source insertedString = $insertedString index = $index")
            Log.i(TAG, "source.substring(index) = " + source.substring(0, index) + " source.substring(source.length - index) = " + source.substring(source.length - index))
            return source.substring(0, index) + insertedString + source.substring(index)
        }


        /**
         * Turns an epoch-millisecond time into a local dd/MM/yyyy date. The time is formatted with
         * hours and AM/PM in the device time zone, parsed back, then formatted again without the
         * time, so only the local calendar day remains. For time 0 on a device at UTC+7 the result
         * is 01/01/1970. A parse failure is logged and returns an empty string.
         */
        fun getDate(time: Long): String {

            val cal = Calendar.getInstance()
            val tz = cal.timeZone

            /* date formatter in local timezone */
            val sdf = SimpleDateFormat("dd/MM/yyyy hh:mm a")
            sdf.timeZone = tz

            val localTime = sdf.format(Date(time))
            var date = Date()
            var formattedDate = ""
            try {

                date = sdf.parse(localTime)
                val timeValueFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                formattedDate = timeValueFormat.format(date)
            } catch (e: ParseException) {
                Log.e(TAG, "ParseException = " + e.message)
            }

            Log.i(TAG, "formattedDate = " + formattedDate)
            return formattedDate
        }

        /**
         * Does the same local-day conversion as getDate but separates with dashes, so time 0 at
         * UTC+7 gives 01-01-1970.
         */
        fun getDateForDetail(time: Long): String {

            val cal = Calendar.getInstance()
            val tz = cal.timeZone

            /* date formatter in local timezone */
            val sdf = SimpleDateFormat("dd/MM/yyyy hh:mm a")
            sdf.timeZone = tz

            val localTime = sdf.format(Date(time))
            var date = Date()
            var formattedDate = ""
            try {

                date = sdf.parse(localTime)
                val timeValueFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                formattedDate = timeValueFormat.format(date)
            } catch (e: ParseException) {
                Log.e(TAG, "ParseException = " + e.message)
            }

            Log.i(TAG, "formattedDate = $formattedDate")
            return formattedDate
        }

        fun getLocalTime(): Long {
            // Current time shifted by the default time zone offset
            val currentDate = Calendar.getInstance()
            // At UTC+7 the offset adds 25,200,000 ms, so the result reads as local wall-clock time
            // taken as if it were UTC rather than a true epoch value. getVisit, timeVisit and
            // timeOpenApp all use this shifted form.
            return currentDate.timeInMillis + TimeZone.getDefault().getOffset(currentDate.timeInMillis)
        }

        /**
         * Returns today's local midnight as true epoch milliseconds, by formatting today's date
         * without a time and parsing it back; both formatters use the device time zone. It returns
         * 0 if the parse fails.
         */
        fun getTimeForDate(): Long {
            val currentDate = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())

            val formatter = SimpleDateFormat("dd-MM-yyyy")
            var date: Date? = null
            var mills = 0L
            try {
                date = formatter.parse(currentDate)
                mills = date!!.time
            } catch (e: Exception) {
                Log.e(TAG, "getTimeForDate#Exception")
            }

            return mills

        }


        /**
         * Logs each retention milestone at most once. The first call ever, guarded by the
         * device-wide CHECK_USER_RETENTION flag, stores today's midnight under the current user
         * id. Each call then counts whole days between that stored date and today plus valueday;
         * the conversions here treat Constants.ONE_DAY as seconds. Counts of 1, 3, 7 or 30 map to
         * an event name, and its own preference flag, true until written false, lets
         * AnalyticsHelper receive it only once.
         */
        fun check_user_retention(context: Context, valueday: Int) {
            val timeset = (valueday * Constants.ONE_DAY).toLong() * 1000L

            Log.i(TAG, "timeset = $timeset")
            var time_current = getTimeForDate()
            time_current += timeset
            Log.i(TAG, "time_current = $time_current")
            if (SharedPrefHelper.readBoolean(context, Constants.CHECK_USER_RETENTION, true)) {
                Log.i(TAG, "check_user_retention")
                SharedPrefHelper.writeBoolean(context, Constants.CHECK_USER_RETENTION, false)
                SharedPrefHelper.writeLong(context, SplayPrefHelper.getInstance(context)!!.userId + "_KEY_RETENTION", getTimeForDate())
            }
            var time_retention = SharedPrefHelper.readLong(context, SplayPrefHelper.getInstance(context)!!.userId + "_KEY_RETENTION", 0)
            Log.i(TAG, "time_retention = $time_retention")

            var value = (time_current - time_retention) / 1000
            Log.i(TAG, "check_user_retention - value = $value")
            // Integer division drops partial days, so a gap of 2 days and 23 hours counts as 2.
            val number_retention = (value / Constants.ONE_DAY).toInt()
            var string_retention = getStringRetention(number_retention)

            if (!TextUtils.isEmpty(string_retention) && SharedPrefHelper.readBoolean(context, string_retention, true)) {
                SharedPrefHelper.writeBoolean(context, string_retention, false)
                AnalyticsHelper.logUserRetentionDayEvent(context, string_retention)
            }

        }


        /**
         * Only exact day counts of 1, 3, 7 and 30 name an event. Every other count gives an empty
         * string, which check_user_retention skips.
         */
        private fun getStringRetention(value: Int): String {
            var string_retention = ""
            when (value) {
                1 -> string_retention = Constants.VTC_USER_RETENTION_R1
                3 -> string_retention = Constants.VTC_USER_RETENTION_R3
                7 -> string_retention = Constants.VTC_USER_RETENTION_R7
                30 -> string_retention = Constants.VTC_USER_RETENTION_R30
                else -> string_retention = ""
            }

            return string_retention
        }


        fun getLocalTimeSecond(): Long {
            // Returns getLocalTime in whole seconds, with the same time-zone shift.
            return getLocalTime() / 1000
        }

        fun getTimeSuKien(time: Long): String {
            // Compares an end time given in seconds with the shifted current time in seconds and
            // describes what remains. Zero or negative input gets a fixed text without any
            // arithmetic. More than one day left shows months and days when at least 30 days
            // remain, and days and hours otherwise. One hour to one day shows hours and minutes;
            // under an hour and already past each have their own text.
            val time_conlai: Long
            var text = ""
            if (time <= 0) {
                text = "Vĩnh viễn"
            } else {
                time_conlai = time - getLocalTime() / 1000
                if (time_conlai > Constants.ONE_DAY) {
                    val day = time_conlai / Constants.ONE_DAY
                    // Months count as 30 days. 40 days and 5 hours left gives 1 month and 10 days,
                    // while 10 days and 3 hours left gives 10 days and 3 hours. day is at least 1
                    // here, so one of the two texts is always chosen.
                    val thang = day / 30
                    val day_conlai = day % 30

                    val gio = time_conlai % Constants.ONE_DAY
                    val gio_conlai = gio / Constants.ONE_HOUR
                    if (thang > 0) {
                        text = "Còn " + thang + " Tháng " + day_conlai + " Ngày"
                    } else if (day_conlai > 0) {
                        text = "Còn " + day + " Ngày " + gio_conlai + " Giờ"

                    }

                } else if (time_conlai <= Constants.ONE_DAY && time_conlai >= Constants.ONE_HOUR) {
                    val hour = time_conlai / Constants.ONE_HOUR
                    // Minutes come from the remainder after whole hours, so 2 hours and 390
                    // seconds left gives 2 hours and 6 minutes.
                    val phut = time_conlai % Constants.ONE_HOUR
                    val phut_conlai = phut / 60
                    text = "Còn " + hour + " Giờ " + phut_conlai + " Phút"
                } else if (time_conlai > 0 && time_conlai < Constants.ONE_HOUR) {
                    text = "Còn nhỏ hơn 1 Giờ "
                } else {
                    text = "Đã kết thúc"
                }
            }

            return text
        }

        fun getBundelAppsFlyer(context: Context?, eventname: String?, screenName: String): Bundle {

            // Assembles the Firebase event parameters used when useGTM is on: device, network,
            // identity and SplayPrefHelper values plus tracking fields. A non-empty screenName
            // becomes the action name and leaves the event category and action empty; otherwise
            // eventname fills action_name and e_a. Building the bundle also updates the stored
            // visit time through getVisit.
            val params = Bundle()
            Log.i(TAG, "appsFlyerId = " + SplayPrefHelper.getInstance(context)!!.appsFlyerId)
            Log.i(TAG, "appFlyerKey = " + SplayPrefHelper.getInstance(context)!!.appFlyerKey)
            params.putString("pixel_id", SplayPrefHelper.getInstance(context)!!.facebookApplicationId)
            params.putString("clientIp", SplayPrefHelper.getInstance(context)!!.clientIp)
            params.putString("platform", "android")
            params.putString("wifi", isWifiConnected(context).toString())
            params.putString("operatorName", getOperatorName(context))
            params.putString("carrier", getCarrier(context))
            params.putString("orignalUrl", URL_VTC_SCOIN)
            params.putString("deviceType", Build.MODEL)
            params.putString("osVersion", Build.VERSION.RELEASE)

            params.putString("userAgent", System.getProperty("http.agent"))
            params.putString("httpReferrer", "")
            params.putString("advertisingId", SplayPrefHelper.getInstance(context)!!.googleAdvertising)
            params.putString("accountId", SplayPrefHelper.getInstance(context)!!.userId)
            params.putString("accountName", "VTC_" + SplayPrefHelper.getInstance(context)!!.userId)
            params.putString("agency_id", SplayPrefHelper.getInstance(context)!!.agencyId)
            params.putString("deepLink", "")
            params.putString("eventName", eventname)
            params.putString("eventValue", screenName)
            params.putString("appflyersId", SplayPrefHelper.getInstance(context)!!.appsFlyerId)
            params.putString("packageName", SplayPrefHelper.getInstance(context)!!.packageName)
            params.putString("api_key", SplayPrefHelper.getInstance(context)!!.apiKey)
            params.putLong("idsite", SplayPrefHelper.getInstance(context)!!.serviceId)
            params.putInt("rec", 1)
            params.putInt("apiv", 1)
            // getVisit stores the current time as timeVisit before _viewts is read further down,
            // so _viewts carries this call's time rather than the previous visit.
            params.putInt("new_visit", getVisit(Utils.getLocalTime(), context))
            if (!TextUtils.isEmpty(screenName)) {
                params.putString("action_name", screenName)
            } else {
                params.putString("action_name", eventname)
            }
            params.putString("uid", SplayPrefHelper.getInstance(context)!!.userId)
            params.putString("ua", System.getProperty("http.agent"))
            if (!TextUtils.isEmpty(screenName)) {
                params.putString("e_c", "")
                params.putString("e_a", "")
            } else {
                params.putString("e_c", "VTC event in_app")
                params.putString("e_a", eventname)
            }
            params.putString("e_n", SplayPrefHelper.getInstance(context)!!.packageName)
            params.putString("dimension3", "VTC_" + SplayPrefHelper.getInstance(context)!!.userId)

            params.putString("dimension5", SplayPrefHelper.getInstance(context)!!.packageName)
            params.putLong("dimension7", SplayPrefHelper.getInstance(context)!!.serviceId)
            params.putString("dimension8", "" + SplayPrefHelper.getInstance(context)!!.userId)
            params.putString("dimension10", SplayPrefHelper.getInstance(context)!!.instanceId)
            params.putString("dimension6", SplayPrefHelper.getInstance(context)!!.appsFlyerId)
            params.putString("url", "app://" + SplayPrefHelper.getInstance(context)!!.packageName)

            Log.i(TAG, "instanceId = " + SplayPrefHelper.getInstance(context)!!.instanceId)
            params.putString("_viewts", "" + SplayPrefHelper.getInstance(context)!!.timeVisit)
            params.putString("_idts", "" + SplayPrefHelper.getInstance(context)!!.timeOpenApp)
            params.putString("cip", SplayPrefHelper.getInstance(context)!!.clientIp)
            params.putInt("send_image", 1)
            return params
        }

        private fun getVisit(timelocal: Long, context: Context?): Int {
            // Returns 1 for a new visit and 0 for a continued one, and always stores timelocal as
            // the latest visit. A stored time of 0 means there was no earlier visit, so the first
            // call returns 1. Later calls return 1 only when more than 1080 * 100 = 108,000 ms
            // have passed since the stored time, measured with getLocalTime, as the stored value
            // was.
            Log.i(TAG, "getVisit")
            val timevisit = SplayPrefHelper.getInstance(context)!!.timeVisit

            Log.i(TAG, "timevisit = $timevisit")
            Log.i(TAG, "timelocal = $timelocal")
            var timeDefault = 0L

            if (timevisit != timeDefault) {

                return if (getLocalTime() - timevisit > 1080 * 100) {
                    SplayPrefHelper.getInstance(context)!!.timeVisit = timelocal
                    1
                } else {
                    SplayPrefHelper.getInstance(context)!!.timeVisit = timelocal
                    0
                }
            } else {
                SplayPrefHelper.getInstance(context)!!.timeVisit = timelocal
                return 1
            }

        }


        fun showDialog(value: String, context: Context) {
            // Shows IngameButtonDialog with value through the activity's fragment manager. A
            // context that is not an Activity raises ClassCastException, which is only logged, and
            // nothing is shown.
            try {
                val fragmentManager = (context as Activity).fragmentManager

                val dialogFragment = IngameButtonDialog.newInstance(value)
                dialogFragment.show(fragmentManager, Constants.TAG_DIALOG)
            } catch (e: Exception) {
                Log.e(TAG, "showDialog = " + e.message)
            }

        }

        fun showDialogDetail(id_new: Int, link: String, context: Context) {
            // Works like showDialog but shows DetailTinTucDialog for the news id and link, under
            // its own tag.
            try {
                val fragmentManager = (context as Activity).fragmentManager

                val dialogFragment = DetailTinTucDialog(id_new, link, context)
                dialogFragment.show(fragmentManager, Constants.TAG_DETAIL_DIALOG)
            } catch (e: Exception) {
                Log.e(TAG, "showDialog = " + e.message)
            }

        }

        fun getScreenOrientation(activity: Activity): Int {
            // Reduces the configuration to two answers: only ORIENTATION_LANDSCAPE is reported as
            // landscape, and every other value, including undefined, as portrait.
            Log.i(TAG, "orientation = " + activity.resources.configuration.orientation)
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return Configuration.ORIENTATION_LANDSCAPE
            } else {
                return Configuration.ORIENTATION_PORTRAIT
            }
        }


        fun getFacebookPageURL(facebookUrl: String): String {
            try {
                return "fb://facewebmodal/f?href=" + facebookUrl
            } catch (e: Exception) {
                Log.e(TAG, "getFacebookPageURL - Exception = " + e.message)
            }

            return facebookUrl
        }

        fun startFBbyLink(url: String, activity: Activity) {
            // Opens a Facebook link with ACTION_VIEW, using the app-specific URL from
            // getFacebookUrl. A finishing activity gives null, and nothing opens. A missing
            // handler throws ActivityNotFoundException, which is only logged.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                val facebook_url = getFacebookUrl(activity, url)
                if (facebook_url == null || facebook_url.length == 0) {
                    Log.d(TAG, " is coming as $facebook_url")
                    return
                }

                intent.data = Uri.parse(facebook_url)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.i(TAG, "startFBbyLink - Exception " + e.message)
            }

        }

        private fun getFacebookUrl(activity: Activity?, facebook_url: String): String? {
            if (activity == null || activity.isFinishing) return null
            val packageManager = activity.packageManager
            var FACEBOOK_URL: String
            try {
                val versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode
                if (versionCode >= 3002850) { //newer versions of fb app
                    Log.d(TAG, "new version fb")
                    FACEBOOK_URL = "fb://facewebmodal/f?href=$facebook_url"
                } else { //older versions of fb app
                    Log.d(TAG, "old version fb")
                    FACEBOOK_URL = "fb://page/" + splitUrl(activity, facebook_url)
                }
            } catch (e: Exception) {
                Log.e(TAG, "getFacebookUrl - exception = " + e.message)
                FACEBOOK_URL = facebook_url
            }

            return FACEBOOK_URL
        }

        private fun splitUrl(context: Context?, url: String): String? {
            if (context == null) {
                return null
            }
            Log.d(TAG, "splitUrl - $url ")
            var pageName = url
            try {
                val parts = url.split(".com/".toRegex()).toTypedArray()
                Log.d(TAG, parts[1] + " ")
                if (parts.size == 2) {
                    pageName = parts[1]
                } else {
                    pageName = url
                }
            } catch (ex: Exception) {
                Log.e(TAG, "splitUrl - Exception " + ex.message)
                pageName = url
            }

            return pageName
        }


        fun scaleImage(view: ImageView, context: Context) {
            // Get bitmap from the the ImageView.
            val drawable = view.drawable ?: return

            val bitmap = (drawable as BitmapDrawable).bitmap

            // Get current dimensions AND the desired bounding box
            var width = bitmap.width
            var height = bitmap.height
            val xBounding = (view.parent as View).width
            val yBounding = (view.parent as View).height
            Log.i(TAG, "xBounding = $xBounding")
            Log.i(TAG, "yBounding = $yBounding")

            val xScale = xBounding.toFloat() / width
            val yScale = yBounding.toFloat() / height

            // Create a matrix for the scaling and add the scaling data
            val matrix = Matrix()
            matrix.postScale(xScale, yScale)

            // Create a new bitmap and convert it to a format understood by the ImageView
            val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
            width = scaledBitmap.width // re-use
            height = scaledBitmap.height // re-use
            val result = BitmapDrawable(context.resources, scaledBitmap)

            // Apply the scaled bitmap
            view.setImageDrawable(result)

            // Now change ImageView's dimensions to match the scaled image
            val params = view.layoutParams as LinearLayout.LayoutParams
            params.width = width
            params.height = height
            view.layoutParams = params

        }

        fun resizeBitmap(source: Bitmap, maxLength: Int): Bitmap {
            //determining the bigger side
            try {
                // Scales so the longer side equals maxLength and the other side keeps the ratio,
                // truncated: 1000 wide by 500 high with maxLength 200 gives 200 x 100. It also
                // upscales when maxLength exceeds the longer side. filter=false uses
                // nearest-neighbour sampling. Any exception, such as a zero-length side from a
                // very thin image, returns the source unchanged.
                Log.i(TAG, "source.height = " + source.height)
                Log.i(TAG, "source.width = " + source.width)
                Log.i(TAG, "maxLength = $maxLength")
                if (source.height >= source.width) {
                    val aspectRatio = source.width.toDouble() / source.height.toDouble()
                    val targetWidth = (maxLength * aspectRatio).toInt()
                    return Bitmap.createScaledBitmap(source, targetWidth, maxLength, false)
                } else {
                    val aspectRatio = source.height.toDouble() / source.width.toDouble()
                    val targetHeight = (maxLength * aspectRatio).toInt()
                    return Bitmap.createScaledBitmap(source, maxLength, targetHeight, false)
                }
            } catch (e: Exception) {
                return source
            }

        }

        fun resizeBitmap(source: Bitmap, width: Int, height: Int): Bitmap {
            //determining the bigger side
            try {
                // Reshapes the source to the target ratio width:height. The side that is larger
                // relative to the target keeps its original length, and the other side is
                // stretched. For a 1000 x 2000 source and a 500 x 500 target, 2000/500 = 4 is at
                // least 1000/500 = 2, so the width becomes 500 * 4 = 2000 and the result is 2000 x
                // 2000. Exceptions return the source unchanged.
                Log.i(TAG, "source.height = " + source.height)
                Log.i(TAG, "source.width = " + source.width)
                Log.i(TAG, "width = $width")
                Log.i(TAG, "height = $height")
                if (source.height.toDouble() / height >= source.width.toDouble() / width) {
                    var aspectRatio = source.height.toDouble() / height.toDouble()
                    Log.i(TAG, "1 = $aspectRatio")
                    val targetWidth = (width * aspectRatio).toInt()
                    Log.i(TAG, "targetWidth = $targetWidth")
                    return Bitmap.createScaledBitmap(source, targetWidth, source.height, false)
                } else {
                    val aspectRatio = source.width.toDouble() / width.toDouble()
                    Log.i(TAG, "2 = $aspectRatio")
                    val targetHeight = (height * aspectRatio).toInt()
                    Log.i(TAG, "targetHeight = $targetHeight")
                    return Bitmap.createScaledBitmap(source, source.width, targetHeight, false)
                }
            } catch (e: Exception) {
                return source
            }

        }


    }
}

/*
 * Stateless helpers, reached through the companion object, for colours, preferences, ads, views,
 * dates, reflection and intents. Station and line codes are turned into colour resources, and
 * typed values are stored in and read from private SharedPreferences. Other helpers load an AdMob
 * banner, convert dp to pixels, slide views in or out, reformat dates, and build map, Street View
 * and share intents. The two reflection helpers form a pair: obj2JsonString writes parallel
 * fieldNames and fieldValues arrays, and obj2TextString expands a field named Data1 holding that
 * same shape into readable lines.
 */
package com.mivalix.trainsity.singapore.utils

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.mivalix.trainsity.singapore.R
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import java.lang.reflect.Field
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class Utils {
    /**
     * Any attempt to construct Utils fails here, so the helpers can only be reached through the
     * companion object.
     */
    init {
        throw AssertionError()
    }

    companion object {
        private const val TAG = "Utils"

        /**
         * Matches the code by prefix, so "NS1" and "ns12" both give the north-south colour. Both
         * CG and EW give the east-west colour, and both CE and CC give the circle colour. Anything
         * unmatched keeps lrt_color; for example, "CE2" gives circle_line_color.
         */
        fun getStationColor(context: Context, code: String): Int {
            var color = ContextCompat.getColor(context, R.color.lrt_color)
            // Locale.US keeps the lowercasing independent of the device locale; under a Turkish
            // locale, "I" would not become "i".
            val codeLowerCase = code.lowercase(Locale.US)
            if (codeLowerCase.startsWith("ns")) {
                color = ContextCompat.getColor(context, R.color.north_south_line_color)
            } else if (codeLowerCase.startsWith("ew")) {
                color = ContextCompat.getColor(context, R.color.east_west_line_color)
            } else if (codeLowerCase.startsWith("ne")) {
                color = ContextCompat.getColor(context, R.color.north_east_line_color)
            } else if (codeLowerCase.startsWith("cc")) {
                color = ContextCompat.getColor(context, R.color.circle_line_color)
            } else if (codeLowerCase.startsWith("cg")) {
                color = ContextCompat.getColor(context, R.color.east_west_line_color)
            } else if (codeLowerCase.startsWith("ce")) {
                color = ContextCompat.getColor(context, R.color.circle_line_color)
            } else if (codeLowerCase.startsWith("dt")) {
                color = ContextCompat.getColor(context, R.color.downtown_line_color)
            } else if (codeLowerCase.startsWith("te")) {
                color = ContextCompat.getColor(context, R.color.thomson_east_coast_line_color)
            }
            return color
        }

        /**
         * Unlike getStationColor, this needs an exact case-insensitive match, so "NS" matches but
         * "NS1" keeps the LRT default.
         */
        fun getTrainLineColor(context: Context, lineCode: String): Int {
            // Default colour for codes that match no line.
            var color = ContextCompat.getColor(context, R.color.lrt_color)
            if (lineCode.compareTo("ns", true) == 0) {
                color = ContextCompat.getColor(context, R.color.north_south_line_color)
            } else if (lineCode.compareTo("ew", true) == 0) {
                color = ContextCompat.getColor(context, R.color.east_west_line_color)
            } else if (lineCode.compareTo("ne", true) == 0) {
                color = ContextCompat.getColor(context, R.color.north_east_line_color)
            } else if (lineCode.compareTo("cc", true) == 0) {
                color = ContextCompat.getColor(context, R.color.circle_line_color)
            } else if (lineCode.compareTo("cg", true) == 0) {
                color = ContextCompat.getColor(context, R.color.east_west_line_color)
            } else if (lineCode.compareTo("ce", true) == 0) {
                color = ContextCompat.getColor(context, R.color.circle_line_color)
            } else if (lineCode.compareTo("dt", true) == 0) {
                color = ContextCompat.getColor(context, R.color.downtown_line_color)
            } else if (lineCode.compareTo("te", true) == 0) {
                color = ContextCompat.getColor(context, R.color.thomson_east_coast_line_color)
            } else if (lineCode.isEmpty()) {
                // An empty code gives 0, which is a fully transparent ARGB colour int.
                color = 0
            } else if (lineCode.compareTo("transfer", true) == 0) {
                color = Color.LTGRAY
            }
            return color
        }

        /**
         * Only String, Double, Int and Long values are written; for any other type, nothing is
         * stored under the key.
         */
        fun savePreference(context: Context, preferenceFile: String, key: String, value: Any) {
            val sharedPref = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()

            if (value is String) {
                editor.putString(key, value)
            } else if (value is Double) {
                // A Double is narrowed to a float, so 1.23456789012 reads back through
                // getPreference's Double branch as about 1.2345679.
                editor.putFloat(key, value.toFloat())
            } else if (value is Int) {
                editor.putInt(key, value)
            } else if (value is Long) {
                editor.putLong(key, value)
            } else {
                if (LoggerConfig.ON) {
                    Log.d(TAG, "Not implemented")
                }
            }

            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply()
        }

        /**
         * The runtime type of defValue picks which getter runs, and the caller must cast the
         * result. If the stored value has a different type, the SharedPreferences getter throws
         * ClassCastException.
         */
        fun getPreference(
            context: Context,
            preferenceFile: String,
            key: String,
            defValue: Any
        ): Any {
            val sharedPref = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE)

            var value: Any
            when (defValue) {
                is Float -> {
                    value = sharedPref.getFloat(key, defValue)
                }
                is Double -> {
                    // Doubles are stored as floats by savePreference, so they are read back as a
                    // float and widened.
                    value = sharedPref.getFloat(key, defValue.toFloat()).toDouble()
                }
                is Int -> {
                    value = sharedPref.getInt(key, defValue)
                }
                is String -> {
                    value = sharedPref.getString(key, defValue.toString()) as String
                }
                is Long -> {
                    value = sharedPref.getLong(key, defValue)
                }
                else -> {
                    // For an unsupported default type, the default is returned without reading the
                    // file.
                    value = defValue
                }
            }

            return value
        }

        /**
         * Build and request a Google Ad using specified context and AdView.
         *
         * @param context        Context used to read the test device list.
         * @param adView         AdView object to use to show ads.
         * @param isPersonalized Whether personalized ads may be requested.
         */
        fun requestGoogleAd(context: Context, adView: AdView, isPersonalized: Boolean = true) {
            // Register the test devices with Mobile Ads.
            val testDeviceIds: List<String> =
                context.resources.getStringArray(R.array.test_devices).asList()
            // The test device list is set globally before each request, so it also applies to
            // later ad requests from any AdView.
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            MobileAds.setRequestConfiguration(configuration)

            // Create the ad request and load it into the adView.
            val adRequestBuilder = AdRequest.Builder()
            // The "npa" = "1" network extra asks AdMob for non-personalized ads.
            if (!isPersonalized) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }

            adView.loadAd(adRequestBuilder.build())
        }

        /**
         * Keeps only the pairs whose key is not empty, matching keys and values by index. values
         * must be at least as long as keys, or the lookup throws. Given keys ["a","","b"] and
         * values ["1","2","3"], the result is {a=1, b=3}; with a repeated key, the later value
         * wins.
         */
        fun mapKeyValues(keys: Array<String>, values: Array<String>): Map<String, String> {
            val processedKeys: MutableList<String> = ArrayList()
            val processedValues: MutableList<String> = ArrayList()

            for (i in keys.indices) {
                val key = keys[i]
                if (key.isNotEmpty()) {
                    processedKeys.add(key)
                    processedValues.add(values[i])
                }
            }

            return processedKeys.zip(processedValues).toMap()
        }

        /**
         * Scales by the screen density and truncates toward zero: 10 dp at density 2.75 is 27.5,
         * which becomes 27.
         */
        fun dpToPx(context: Context, dp: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        }

        fun findFragmentByTag(activity: FragmentActivity, tag: String): Fragment? {
            return activity.supportFragmentManager.findFragmentByTag(tag)
        }

        /**
         * The view's current height is the slide distance. If the view has not been laid out yet,
         * that height is 0 and it does not move.
         */
        fun viewExpandOrCollapse(v: View, expand: Boolean) {
            val expandAnim: TranslateAnimation
            if (expand) {
                expandAnim = TranslateAnimation(
                    0f, 0f, -v.height.toFloat(), 0f
                )
                // The view is made visible before the animation starts, so it can be seen sliding
                // down from above its place.
                v.visibility = View.VISIBLE
            } else {
                expandAnim = TranslateAnimation(
                    0f, 0f, 0f, -v.height.toFloat()
                )
                // When collapsing, the view is hidden only once the slide ends; otherwise it would
                // vanish before the animation could be seen.
                expandAnim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {
                        v.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }
                })
            }

            // The slide lasts 300 ms and speeds up gently, with an acceleration factor of 0.5.
            expandAnim.duration = 300
            expandAnim.interpolator = AccelerateInterpolator(0.5f)
            v.startAnimation(expandAnim)
        }

        /**
         * Parses dateString with origFormat in the US locale and returns Date.toString(), which
         * uses the default time zone. A null or unparseable input gives an empty string.
         */
        fun formatDateStringToCurrent(dateString: String?, origFormat: String): String {
            val sdf = SimpleDateFormat(origFormat, Locale.US)
            return if (dateString != null) {
                try {
                    val date = sdf.parse(dateString)
                    date.toString()
                } catch (e: ParseException) {
                    e.printStackTrace()
                    ""
                }
            } else {
                ""
            }
        }

        /**
         * Inserts a space at three kinds of boundary: an uppercase run before a capitalised word,
         * a non-uppercase character before an uppercase one, and a letter before a non-letter. It
         * then capitalises the first character. "HTTPServerError2" becomes "HTTP Server Error 2",
         * and "busStopCode" becomes "Bus Stop Code". An empty s throws at substring.
         */
        fun splitPascalCase(s: String): String {
            val regex = String.format(
                "%s|%s|%s",
                "(?<=[A-Z])(?=[A-Z][a-z])",
                "(?<=[^A-Z])(?=[A-Z])",
                "(?<=[A-Za-z])(?=[^A-Za-z])"
            ).toRegex()

            val formatted = regex.replace(s, " ")
            return "${formatted.substring(0, 1).uppercase(Locale.US)}${formatted.substring(1)}"
        }

        /**
         * Writes one "Label: value" line per declared field, with labels run through
         * splitPascalCase; null values print as empty. Fields come in declaredFields order, which
         * the JVM does not guarantee. A field named Data1, in any case, must hold JSON in the
         * obj2JsonString shape; an empty or malformed value throws JSONException.
         */
        @Throws(IllegalAccessException::class, JSONException::class)
        fun obj2TextString(obj: Any): String {
            val sBuild = StringBuilder()

            val fields: Array<Field> = obj.javaClass.declaredFields

            // Fields left out of the text output.
            val skips =
                "^serialVersionUID$|^id$|^lat$|^lng$|^textId$|^title$|^category$|^address$|^description$|^published$|^\\\$change$".toRegex()
            for (field in fields) {
                // This lets private fields be read; without it, field.get throws
                // IllegalAccessException.
                field.isAccessible = true
                val fieldName = field.name
                val fieldValue = field.get(obj)?.toString() ?: ""
                if (!fieldName.matches(skips)) {
                    if (fieldName.equals("Data1", true)) {
                        val jsonData = JSONObject(fieldValue)
                        val jMessageNames = jsonData.getJSONArray("fieldNames")
                        val jMessageValues = jsonData.getJSONArray("fieldValues")
                        // Names and values are paired by index, so a fieldValues array shorter
                        // than fieldNames throws JSONException.
                        for (i in 0 until jMessageNames.length()) {
                            sBuild.append(
                                splitPascalCase(jMessageNames.get(i).toString()) + ": " +
                                        jMessageValues.get(i).toString()
                            )
                            sBuild.append('\n')
                        }
                    } else {
                        sBuild.append(splitPascalCase(fieldName) + ": " + fieldValue)
                        sBuild.append('\n')
                    }
                }
            }

            return sBuild.toString()
        }

        /**
         * Every value is written as a JSON string via JSONObject.quote, while names are written as
         * they are. An object with name = "A" and count = 3 gives {
         * "fieldNames":["name","count"],"fieldValues":["A","3"]}.
         */
        @Throws(IllegalAccessException::class)
        fun obj2JsonString(obj: Any): String {
            val sBuild = StringBuilder("{ \"fieldNames\":[")
            val vBuild = StringBuilder("\"fieldValues\":[")

            val fields: Array<Field> = obj.javaClass.declaredFields

            val skips = "^serialVersionUID$|^\\\$change$".toRegex()
            // The separator starts empty, so no comma comes before the first entry of either
            // array.
            var separator = ""
            for (field in fields) {
                field.isAccessible = true
                val fieldName = field.name
                if (!fieldName.matches(skips)) {
                    val fieldValue = field.get(obj)?.toString() ?: ""
                    sBuild.append(separator)
                    vBuild.append(separator)
                    sBuild.append("\"$fieldName\"")
                    vBuild.append(JSONObject.quote(fieldValue))
                    separator = ","
                }
            }

            return sBuild.append("],").append(vBuild.toString()).append("]}").toString()
        }

        fun makeShowGMapIntent(
            label: String = "Label",
            latString: String = "0.0",
            lngString: String = "0.0"
        ): Intent {
            // Should search a place:
            // "geo:0,0?q=my+street+address"
            // "geo:0,0?q=latitude,longitude(placeTitle)"
            val moreRefined = "geo:$latString,$lngString"
            // The q part is encoded, so a comma becomes %2C while parentheses stay. Label "Home"
            // at 1.3,103.8 gives "geo:1.3,103.8?q=1.3%2C103.8(Home)", which lets the map app show
            // a labelled pin.
            val geoIntentUri = "$moreRefined?q=" + Uri.encode("$latString,$lngString($label)")
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
            // Activity.
            return Intent(Intent.ACTION_VIEW, Uri.parse(geoIntentUri)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        fun makeShowStreetViewIntent(
            latString: String = "0.0",
            lngString: String = "0.0"
        ): Intent {
            // cbll sets the panorama position, while the cbp and mz values are fixed.
            val streetViewIntentUri =
                "google.streetview:cbll=$latString,$lngString&cbp=0,0.0,0,1.0,0.0&mz=16"
            return Intent(Intent.ACTION_VIEW, Uri.parse(streetViewIntentUri)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        fun makeShareTextIntent(
            content: String,
            subject: String = "Subject"
        ): Intent {
            // Builds a plain-text send intent that carries the subject and body as standard
            // extras.
            return Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, content)
        }
    }
}

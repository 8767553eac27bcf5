/*
 * Keeps the SDK's shared state and helpers: a weak reference to the current Context, one Logger
 * tagged MADS_SDK_TAG, and small pure calculations for versions, timing, retry delays and revenue.
 * Code calls setContext first, and the getters that depend on it then read the Context on demand.
 * Once the Context is collected or was never set, they return null or an empty string. setLogLevel
 * changes both this logger and NetworkLoggerConfig, so the two always share one level.
 */
package com.velsavio.madsandroidsdk.utils

import android.app.Activity
import android.content.Context
import com.velsavio.madsandroidsdk.config.LogMessages
import com.velsavio.madsandroidsdk.events.helper.i
import com.velsavio.madsandroidsdk.events.helper.r
import com.velsavio.oneringandroid.logger.LogLevel
import com.velsavio.oneringandroid.logger.Logger
import com.velsavio.oneringandroid.network.NetworkLoggerConfig
import com.velsavio.oneringandroid.utils.Utils
import java.lang.ref.WeakReference
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object MediationUtils {

    const val MEDIATION_PACKAGE_NAME =
        "com.velsavio.madsandroidsdk.mediations"
    const val MADS_SDK_TAG = "MAdsSDK"

    /**
     * A weak reference, so holding the Context here does not keep an Activity alive. After
     * collection, getContext returns null.
     */
    private var contextReference: WeakReference<Context>? = null

    private val logger = Logger()

    /**
     * Runs on first access to the object, so logging starts at INFO until setLogLevel is called.
     */
    init {
        logger.setDefaultTag(MADS_SDK_TAG)
        setLogLevel(LogLevel.INFO)
    }

    fun getActivity(): Activity? {
        // Returns null both when no Context is held and when it is not an Activity, for example an
        // application Context.
        return getContext() as? Activity
    }

    fun getContext(): Context? {
        return contextReference?.get()
    }

    internal fun setContext(context: Context) {
        contextReference = WeakReference(context)
    }

    internal fun getAppVersion(): String {
        return getContext()?.let { context ->
            Utils.getAppVersion(context)
        }.orEmpty()
    }

    internal fun getBundleId(): String {
        return getContext()?.let { context ->
            Utils.getBundleId(context)
        }.orEmpty()
    }

    internal fun getSDKVersion(): String {
        val result = arrayOf("0", "0", "0")

        "4.1.2".split(".").forEachIndexed { index, s ->
            if (index < 3) {
                result[index] = s
            }
        }

        return "${result[0]}.${result[1]}.${result[2]}"
    }

    internal fun getPlatform(): String {
        return "android"
    }

    internal fun timeIntervalInSeconds(startTimeInMillis: Long): Double {
        // A start 1500 ms in the past gives 1.5. A start time in the future gives a negative
        // value.
        return (System.currentTimeMillis() - startTimeInMillis).toDouble() / 1000
    }

    internal fun setLogLevel(logLevel: LogLevel) {
        logger.setLogLevel(logLevel)
        NetworkLoggerConfig.setLogLevel(logLevel)
    }

    fun log(logLevel: LogLevel, message: String) =
        logger.log(logLevel, message)

    fun logFromMessages(logLevel: LogLevel, message: LogMessages, vararg params: String) {
        // Checked before formatting, so a disabled level skips the String.format work entirely.
        if (!logger.isLogEnabled(logLevel)) return
        logger.log(logLevel, String.format(message.message, *params))
    }

    internal fun getAppId() = "madssdk"

    internal fun calculateExponentialBackoffDelay(numRetries: Int): Long {
        // Computes 100 ms times 2^numRetries: 0 gives 100, 3 gives 800. Huge counts clamp to
        // Long.MAX_VALUE through Double.toLong.
        return (2.0.pow(numRetries.toDouble()) * 100).toLong()
    }

    /**
     * Multiplies by 1000, so 0.002 becomes 2.0.
     */
    fun convertRevenueToECPM(revenue: Double) = revenue * 1000

    fun reportImpressionRegisteredLost() {
        if (!r.b()) return
        // Runs the events helper's impression-lost report on its coroutine scope
        @Suppress("UNCHECKED_CAST")
        (r.a.value as CoroutineScope).launch(block = i(null) as suspend CoroutineScope.() -> Unit)
    }
}

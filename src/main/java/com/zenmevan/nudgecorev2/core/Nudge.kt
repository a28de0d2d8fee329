/*
 * Provides the SDK's single entry point: a singleton whose constructor registers the crash
 * handler, sets up FontRepository with the api key, stores session settings and starts campaign
 * routing on the main thread. User identification is debounced: userIdentifier gathers fields and
 * properties under a lock, and a job 100 ms later sends the latest values through
 * userIdentifierInternal, which compares them with stored user details to decide whether identify
 * is called. track runs on IO, drops blacklisted events, may forward UI-trigger data to the static
 * track callback, then sends the event with the stored uid or hands it to retry helpers. Every
 * outgoing property map has its keys lower-cased and is split into text, number and boolean
 * groups.
 */
package com.zenmevan.nudgecorev2.core

import android.graphics.Typeface
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelCategory
import com.zenmevan.nudgecorev2.Sentinel.category.SentinelSubCategory
import com.zenmevan.nudgecorev2.Sentinel.core.NudgeCrashHandler
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCoreCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.nudges.core.NudgeFlowManager
import com.zenmevan.nudgecorev2.experiences.survey.core.SurveyExperienceHandler
import com.zenmevan.nudgecorev2.models.ComposeViewData
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UITriggerData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.FontRepository
import com.zenmevan.nudgecorev2.utility.DebugLogger
import com.zenmevan.nudgecorev2.utility.IdGenerator
import com.zenmevan.nudgecorev2.utility.MapUtils
import com.zenmevan.nudgecorev2.utility.PropertyClassifier
import com.zenmevan.nudgecorev2.utility.SdkVersions
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * Only getInstance() and initialize() can build an instance, and each construction runs every init
 * step again, including wrapping the current default exception handler.
 */
class Nudge private constructor(
    apiKey: String,
    debugMode: Boolean,
    getDeviceInfo: Boolean,
    getLifecycleInfo: Boolean,
    private val typeface: HashMap<String, Typeface>?,
    private val themeColors: HashMap<String, String>?
) {
    /**
     * Holds a property map split by value type: strings, ints, doubles and booleans, each keyed by
     * property name.
     */
    data class CategorizedProperties(
        val textProperties: Map<String, String>,
        val intProperties: Map<String, Int>,
        val floatProperties: Map<String, Double>,
        val booleanProperties: Map<String, Boolean>
    )

    /**
     * initialize() compares configApiKey with the placeholder key to tell a real instance from one
     * built by getInstance().
     */
    private val configApiKey = apiKey
    private val configDebugMode = debugMode
    private val configGetDeviceInfo = getDeviceInfo
    private val configGetLifecycleInfo = getLifecycleInfo

    /**
     * Guards the latest* fields, collectedProperties and debounceJob, which are shared by
     * userIdentifier and the delayed job it launches.
     */
    private val lock = Any()
    private var debounceJob: Job? = null
    /**
     * In the shown code this scope launches only the debounce jobs of userIdentifier.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Gathers properties across the calls of one debounce window, and later values overwrite
     * earlier ones for the same key: {a:1} followed within 100 ms by {a:2, b:3} sends {a:2, b:3}.
     * The delayed job clears it after sending.
     */
    internal val collectedProperties = ConcurrentHashMap<String, Any>()
    /**
     * These values outlive a send: only latestExternalId is reset, so name, email, phone, referral
     * code and callback from earlier calls go out again with later identifications unless they are
     * overwritten.
     */
    internal var latestOnResult: NudgeResponse? = null
    internal var latestReferralCode: String? = null
    internal var latestEmail: String? = null
    internal var latestPhoneNumber: String? = null
    internal var latestName: String? = null
    internal var latestExternalId: String? = null

    init {
        // Registers the core version before any other setup step.
        SdkVersions.registerCoreVersion()
        // Crashes in SDK code open the error screen; the others go on to the host's own handler.
        Thread.setDefaultUncaughtExceptionHandler(NudgeCrashHandler(Thread.getDefaultUncaughtExceptionHandler()))
        // A setup failure is only logged and construction goes on, so later
        // FontRepository.current() calls may give null, and the ?. calls built on them then do
        // nothing.
        try {
            FontRepository.setup(apiKey)
        } catch (e: Exception) {
            DebugLogger.errorLog(
                "",
                "${NudgeLoggerEnum.NCR}: Initialised Failed",
                e,
                SentinelCategory.ApiValidation,
                SentinelSubCategory.TRACK
            )
        }
        // Sent as the payload of the NUDGE_INITIALISED event; a failing dispatch is logged and
        // does not stop initialisation.
        val callbackData = hashMapOf<String, Any>(
            "sdk_version" to "8.0.14"
        )
        // Dispatch event
        try {
            NudgeGlobalCallbackManager.dispatchEvent(NudgeCoreCallback(NCM.NUDGE_INITIALISED.name, callbackData))
        } catch (e: Exception) {
            DebugLogger.errorLog(
                "repo initialisation",
                "CALLBACK FAILED IN SDK INIT",
                e,
                SentinelCategory.ApiValidation,
                SentinelSubCategory.TRACK
            )
        }

        DebugLogger.infoLog(
            "",
            "${NudgeLoggerEnum.CORE}: Initialised Version: 8.0.14"
        )

        // Typeface and colours are replaced only when the arguments are non-null, so a null
        // argument keeps whatever NudgeSessionData held before.
        apiKeyStored = configApiKey
        NudgeSessionData.debugMode = configDebugMode
        typeface?.let {
            NudgeSessionData.typeface = it
        }
        themeColors?.let {
            NudgeSessionData.colors = it
        }

        // Stored user details that have no uid are passed back through the debounced
        // userIdentifier, so they are sent again about 100 ms after construction.
        val userDetails = FontRepository.current()?.userDetails()
        DebugLogger.infoLog("", "0")


        if (userDetails != null && userDetails.uid == null) {
            userIdentifier(
                externalId = userDetails.externalId,
                name = userDetails.name,
                email = userDetails.email,
                phoneNumber = userDetails.phone,
                properties = userDetails.properties
            )
        }

        DebugLogger.infoLog("", "1")
        // Runs on the main dispatcher. If applicationContext is still null, the !! throws a
        // NullPointerException, which the catch below logs instead of crashing.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                DebugLogger.infoLog("", "${NudgeLoggerEnum.PROVIDER}: Initialised")
                CampaignRouter(
                    NudgeSessionData.applicationContext!!,
                    listOf(
                        NudgeFlowManager(), SurveyExperienceHandler()
                    )
                )
            } catch (e: Exception) {
                DebugLogger.errorLog(
                    "Provider",
                    "${NudgeLoggerEnum.PROVIDER}: Initialised Failed",
                    e,
                    SentinelCategory.ApiValidation,
                    SentinelSubCategory.TRACK
                )
            }
        }
    }

    companion object {
        /**
         * Written by every construction, including the placeholder built by getInstance().
         */
        private var apiKeyStored: String? = null

        /**
         * A static hook that track() uses to forward UI-trigger data; while it is null, nothing is
         * forwarded.
         */
        var trackcall: CallbackInterface? = null

        fun setTrackCall(trackcall: CallbackInterface) {
            Companion.trackcall = trackcall
        }

        /**
         * The singleton. It starts null and is replaced by initialize() while it holds the
         * placeholder key.
         */
        private var instance: Nudge? = null

        @JvmField
        var nextCallGlobal: Function? = null

        /**
         * A placeholder still runs the full init block, so FontRepository.setup receives the
         * placeholder key and the crash handler is registered.
         */
        @JvmStatic
        fun getInstance(): Nudge {
            // If this runs before initialize(), a placeholder instance is built with a dummy key.
            // A later initialize() call replaces it.
            if (instance == null) {
                instance = Nudge(
                    apiKey = "API_KEY_NOT_SET",
                    debugMode = false,
                    getDeviceInfo = false,
                    getLifecycleInfo = false,
                    typeface = null,
                    themeColors = null
                )
                DebugLogger.errorLog(
                    "",
                    "Nudge not initialized. Please call initialize() first"
                )
            }
            return instance!!
        }

        /**
         * track() calls this without rootparameters, so implementations receive the default null
         * for it.
         */
        interface CallbackInterface {
            fun onTrackDataReceived(
                trackData: Any?, // API response data or null
                event: String, // Event name
                rewards: JSONArray?, // Rewards or null
                taskDetails: JSONObject?, // Task details or null
                eventProperty: HashMap<String, Any>?, // Event properties or null
                userDetails: UserDetails?,
                destinationRoot : String?,
                rootparameters : HashMap<String, Any>? = null)
        }

        /**
         * Replacing a placeholder builds a new instance, which reruns every init step with the
         * real key.
         */
        @JvmStatic
        fun initialize(
            apiKey: String,
            debugMode: Boolean,
            getDeviceInfo: Boolean,
            getLifecycleInfo: Boolean,
            typefaces: HashMap<String, Typeface>? = null,
            themeColors: HashMap<String, String>? = null
        ) {
            // Only the first initialize() takes effect, apart from replacing a placeholder instance.
            // Later arguments, including the api key, typefaces and colours, are discarded.
            if (instance != null && instance?.configApiKey != "API_KEY_NOT_SET") {
                println("Nudge is already initialized. Skipping re-initialization.")
            } else {
                instance =
                    Nudge(apiKey, debugMode, getDeviceInfo, getLifecycleInfo, typefaces, themeColors)
            }
        }
    }


    /**
     * Returns at once; the request goes out on IO about 100 ms after the last call of a burst.
     * Each call cancels the pending job, so calls at 0 ms and 50 ms give one send near 150 ms,
     * using the merged latest values.
     */
    fun userIdentifier(
        externalId: String,
        name: String? = null,
        email: String? = null,
        phoneNumber: String? = null,
        properties: HashMap<String, Any>? = null,
        referral_code: String? = null,
        onResult: NudgeResponse? = null
    ) {
        try {
            synchronized(lock) {
                try {
                    // Merge properties into the global map
                    DebugLogger.debugLog("External Id", externalId)
                    // Keys are stored as given. Lower-casing happens later in
                    // userIdentifierInternal, so "Plan" and "plan" both survive here and collapse
                    // into one entry only when the request is built.
                    properties?.forEach { (key, value) ->
                        collectedProperties[key] = value
                    }

                    // Update other parameters if provided
                    latestExternalId = externalId
                    // A null argument keeps the value from an earlier call, so these fields carry
                    // over across debounce windows.
                    name?.let { latestName = it } ?: latestName
                    email?.let { latestEmail = it } ?: latestEmail
                    phoneNumber?.let { latestPhoneNumber = it } ?: latestPhoneNumber
                    referral_code?.let { latestReferralCode = it } ?: latestReferralCode
                    onResult?.let { latestOnResult = it } ?: latestOnResult

                    // Cancel previous coroutine if it's still active
                    debounceJob?.cancel()

                    // The job is named after externalId. delay() can be cancelled, so a job
                    // cancelled during the wait ends there and never takes the lock.
                    debounceJob = coroutineScope.launch(CoroutineName(externalId)) {
                        delay(100)
                        // The job takes the same lock as userIdentifier, so it never reads
                        // half-updated fields. A job that was cancelled while waiting for the lock
                        // stops once it holds the lock.
                        synchronized(lock) {
                            if (!isActive) return@synchronized
                            DebugLogger.debugLog("External Id Final", latestExternalId.toString())

                            // A null externalId becomes "". The properties are copied into a new
                            // HashMap so that clear() below cannot empty the map that was passed
                            // on.
                            userIdentifierInternal(
                                externalId = latestExternalId ?: "",
                                name = latestName,
                                email = latestEmail,
                                phoneNumber = latestPhoneNumber,
                                properties = HashMap(collectedProperties),
                                referral_code = latestReferralCode,
                                onResult = latestOnResult
                            )

                            // Only externalId and the properties are reset here; the other latest*
                            // values stay in place for the next call.
                            latestExternalId = ""
                            collectedProperties.clear()
                            debounceJob = null
                        }
                    }
                } catch (e: Exception) {
                    // Logs exceptions raised inside the locked block; the outer catch covers
                    // anything thrown outside it.
                    DebugLogger.errorLog(
                        "Nudge",
                        "Exception in userIdentifier ${e.message}",
                        e,
                        SentinelCategory.ApiValidation,
                        SentinelSubCategory.TRACK
                    )
                }
            }
        } catch (e: Exception) {
            DebugLogger.errorLog(
                "Nudge",
                ExceptionFormatter.formatException(e, StringBuilder("Exception in userIdentifier ")),
                e,
                SentinelCategory.ApiValidation,
                SentinelSubCategory.TRACK
            )
        }
    }

    /**
     * Skips both the debounce and the lock and sends the given values at once; the shared latest*
     * fields and collectedProperties are left untouched.
     */
    internal fun callUserIdentifier(
        externalId: String,
        name: String?,
        email: String?,
        phoneNumber: String?,
        properties: HashMap<String, Any>?,
        referral_code: String?,
        onResult: NudgeResponse?
    ) {
        DebugLogger.debugLog("External Id Final", externalId)
        userIdentifierInternal(externalId, name, email, phoneNumber, properties, referral_code, onResult)
    }

    /**
     * Converts nested JSONObjects recursively and turns JSONObject.NULL into the string "null";
     * other values, JSONArray included, are kept as they are. For example {"a":{"b":null}} becomes
     * {a={b="null"}}.
     */
    private fun jsonToMap(jsonObject: JSONObject): Map<String, Any> {
        val map = HashMap<String, Any>()
        jsonObject.keys().forEach { key ->
            val value = jsonObject[key]
            val processedValue = when (value) {
                is JSONObject -> jsonToMap(value) // Recursively convert nested JSONObjects
                JSONObject.NULL -> "null" // Handle null values
                else -> value
            }
            map[key] = processedValue
        }
        return map
    }

    /**
     * The doubles are put in second, so a key present in both maps keeps the double: ints {x:1}
     * and floats {x:2.5} give {x:2.5}.
     */
    private fun mergeNumsAndFloatProps(
        intProps: Map<String, Int>,
        floatProps: Map<String, Double>
    ): Map<String, Any> {

        val merged = HashMap<String, Any>()
        merged.putAll(intProps)
        merged.putAll(floatProps)

        return merged
    }

    /**
     * Builds the identify request and takes one of three branches: with no stored user, it saves
     * new details and identifies. With a stored user and changes, it saves the merged details and
     * sends only the changed properties plus the uid. With no changes, it identifies only when
     * there is no uid or a referral code is given, and otherwise reports success without a
     * request. Exceptions are only logged, so onResult is not called from the catch.
     */
    private fun userIdentifierInternal(
        externalId: String,
        name: String? = null,
        email: String? = null,
        phoneNumber: String? = null,
        properties: HashMap<String, Any>? = null,
        referral_code: String? = null,
        onResult: NudgeResponse? = null
    ) {
        DebugLogger.infoLog(
            "",
            "User Identifier Called with properties: ${properties}"
        )
        DebugLogger.debugLog("Apply Referral Code", referral_code.toString())
        try {
            // Gives null when properties is null, and categorize then receives null.
            val cleanedProperties = convertKeysToLowercase(properties)

            val categorizedProps = PropertyClassifier.categorize(cleanedProperties)
            val mergedIntAndFloat =
                mergeNumsAndFloatProps(categorizedProps.intProperties, categorizedProps.floatProperties)
            var referralData = mutableMapOf<String, Any>(
                "ext_id" to externalId,
                "props_text" to categorizedProps.textProperties,
                "props_bool" to categorizedProps.booleanProperties,
                "props_num" to mergedIntAndFloat
            )
            // Add optional parameters if not null or empty
            name?.let { if (it.isNotEmpty()) referralData["name"] = it }
            // Empty strings, like nulls, are left out of the request.
            email?.let { if (it.isNotEmpty()) referralData["email"] = it }
            phoneNumber?.let { if (it.isNotEmpty()) referralData["phone"] = it }

            // session_id is added only when the repository has one.
            val sessionId = FontRepository.current()?.sessionId()
            sessionId?.let { referralData["session_id"] = it }

            val userDetails = FontRepository.current()?.userDetails()

            DebugLogger.debugLog("User Details103", userDetails.toString())
            // New user: the details are saved only when a repository state exists, and identify is
            // sent with the full property groups.
            if (userDetails == null) {
                val user =
                    UserDetails(
                        externalId = externalId,
                        uid = null,
                        name = name,
                        email = email,
                        phone = phoneNumber,
                        refCode = null,
                        properties = cleanedProperties
                    )

                // Save user details
                if (FontRepository.current() != null) {
                    FontRepository.saveUserDetails(user)


                }
                FontRepository.current()?.identify(referralData, referral_code, onResult)
                DebugLogger.infoLog(
                    "",
                    "${NudgeLoggerEnum.IDENTIFIER}: User Identifier For New User: ${externalId} Successful"
                )
                return
            } else {
                DebugLogger.infoLog("", "u identifier 1")
                // first is the merged property map that gets stored, and second holds only the
                // entries that differ from the stored properties.
                val mapResult = MapUtils.mergeMaps(cleanedProperties, userDetails.properties)
                val mergedMap = mapResult.first
                val changesMap = mapResult.second


                // Decide whether to update user data
                val needsUpdate = PropertyClassifier.needsUpdate(
                    externalId, name, email, phoneNumber, cleanedProperties, userDetails
                )

                // The updated record keeps the stored uid and refCode, and a null argument keeps
                // the stored field. toMutableMap() yields a LinkedHashMap, which passes the
                // HashMap cast.
                if (needsUpdate) {
                    DebugLogger.infoLog("", "u identifier 2 ${changesMap}")

                    // Create updated user details
                    val updatedUser = UserDetails(
                        externalId = externalId,
                        uid = userDetails.uid,
                        name = name ?: userDetails.name,
                        email = email ?: userDetails.email,
                        phone = phoneNumber ?: userDetails.phone,
                        refCode = userDetails.refCode,
                        properties = (mergedMap?.toMutableMap() as? HashMap<String, Any>)
                    )


                    // The request's property groups are swapped for the changed entries only, so
                    // unchanged properties are not sent again. All three keys were set when
                    // referralData was built, so each replacement takes place.
                    val newproperties =
                        PropertyClassifier.categorize(changesMap?.toMutableMap() as? HashMap<String, Any>)
                    val mergedNumProps =
                        mergeNumsAndFloatProps(newproperties.intProperties, newproperties.floatProperties)
                    // Add changes map after filtering

                    if (referralData.containsKey("props_text")) {
                        referralData["props_text"] = newproperties.textProperties
                    }
                    if (referralData.containsKey("props_bool")) {
                        referralData["props_bool"] = newproperties.booleanProperties
                    }
                    if (referralData.containsKey("props_num")) {
                        referralData["props_num"] = mergedNumProps
                    }
                    // Only this branch adds the uid to the identify request.
                    userDetails.uid?.let { referralData["uid"] = it }


                    // Save updated user details
                    DebugLogger.debugLog("User Details103", updatedUser.toString())
                    if (FontRepository.current() != null) {
                        FontRepository.saveUserDetails(updatedUser)
                    }
                    FontRepository.current()?.identify(referralData, referral_code, onResult)
                } else {
                    // Handle cases where no significant changes are found
                    if (userDetails.uid == null) {
                        // A stored user without a uid is sent again with its full properties, even
                        // when nothing changed.
                        DebugLogger.infoLog(
                            "",
                            "${NudgeLoggerEnum.IDENTIFIER}: UserIdentifier Internal"
                        )
                        FontRepository.current()?.identify(referralData, referral_code, onResult)
                    } else if (referral_code != null) {
                        // For a user that already has a uid, a referral code on its own is enough
                        // to trigger identify.
                        DebugLogger.infoLog(
                            "",
                            "${NudgeLoggerEnum.IDENTIFIER}: UserIdentifier With Referral Code"
                        )
                        FontRepository.current()?.identify(referralData, referral_code, onResult)
                    } else {
                        // The known user is already identified with this data, so nothing is sent.
                        onResult?.onSuccess("User Identified Successfully")
                    }
                }
            }
        } catch (e: Exception) {
            DebugLogger.errorLog(
                "",
                "${NudgeLoggerEnum.IDENTIFIER}: Failed",
                e,
                SentinelCategory.ApiValidation,
                SentinelSubCategory.TRACK
            )
        }
    }

    /**
     * An empty event is only logged, and onResult is not called. Any other event is processed on a
     * new IO coroutine, and this method returns at once.
     */
    fun track(
        event: String,
        properties: HashMap<String, Any>? = null,
        onResult: NudgeResponse? = null
    ) {
        if (event != "") {
            DebugLogger.infoLog("", "User Track Called")
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val cleanedProperties = convertKeysToLowercase(properties)
                    // optString returns the fallback "null" when the event has no entry, so any
                    // other stored value blacklists the event. A stored value that is literally
                    // "null" does not.
                    val blacklist = FontRepository.current()?.blacklist()?.optString(event, "null")
                    if (blacklist != "null" && blacklist != null) {
                        DebugLogger.infoLog(
                            "",
                            "${NudgeLoggerEnum.TRACK}: Track for Event ${event} is Blacklisted"
                        )
                    } else {
                        // shouldTrack only decides whether trigger data is forwarded to trackcall;
                        // the event itself is still sent or retried further down either way.
                        val shouldTrack = PropertyClassifier.isTrackEventValid(
                            event, cleanedProperties
                        )
                        // Reads the UI trigger for this event while holding the map's monitor;
                        // taskStatus is read the same way below.
                        val snapshot: UITriggerData? = synchronized(NudgeSessionData.uiTrigger) {
                            NudgeSessionData.uiTrigger[event]
                        }
                        val currentState = FontRepository.current()
                        val userDetails = currentState?.userDetails()

                        if (shouldTrack) {
                            if (trackcall != null) {
                                if (snapshot != null && userDetails != null) {
                                    // Forwarding needs trackcall, a trigger, a stored user and
                                    // task details for the trigger's taskId; the event name is
                                    // sent as "internal".
                                    val response = snapshot.taskId?.let {
                                        FontRepository.current()?.taskDetails(it)
                                    }
                                    response?.let { it1 ->
                                        val callback = trackcall!!
                                        val rewards = snapshot.rewards
                                        // A malformed taskStatus string makes JSONObject throw.
                                        // The outer catch logs the error, and the rest of track()
                                        // is skipped, sending included.
                                        val taskDetails = synchronized(NudgeSessionData.taskStatus) {
                                            NudgeSessionData.taskStatus[snapshot.taskId]?.let { str ->
                                                JSONObject(
                                                    str
                                                )
                                            }
                                        }
                                        callback.onTrackDataReceived(
                                            it1,
                                            "internal",
                                            rewards,
                                            taskDetails,
                                            cleanedProperties,
                                            userDetails,
                                            snapshot.rootID
                                        )
                                    }
                                }
                            }
                        }

                        // Wrapped in an IntRef so that the retry helper receives a mutable counter
                        // that starts at 30.
                        var retries = 30

                        val categorizedProps =
                            PropertyClassifier.categorize(cleanedProperties)
                        // Three cases: with no stored user, the event goes to retryTrackFirst; a
                        // user with a uid is sent now; a user without a uid goes to
                        // retryTrackSecond.
                        if (userDetails == null) {
                            DebugLogger.infoLog("", "User is null")
                            CoroutineScope(Dispatchers.IO).launch {
                                retryTrackFirst(
                                    Ref.IntRef().apply { element = retries }, this@Nudge, event, cleanedProperties, onResult
                                )
                            }
                        } else if (userDetails.uid != null) {
                            val mergedIntAndFloat =
                                mergeNumsAndFloatProps(categorizedProps.intProperties, categorizedProps.floatProperties)

                            val trackMap = mutableMapOf(
                                "uid" to userDetails.uid,
                                "name" to event,
                                "props_text" to categorizedProps.textProperties,
                                "props_bool" to categorizedProps.booleanProperties,
                                "props_num" to mergedIntAndFloat
                            )
                            // occurred_at takes its value from IdGenerator.generateId(), not from
                            // a clock read made here.
                            trackMap["occurred_at"] = IdGenerator.generateId()

                            // The response listener receives the event, the cleaned properties,
                            // the user and onResult.
                            FontRepository.current()
                                ?.track(
                                    trackMap as MutableMap<String, Any>,
                                    TrackResponseListener(event, cleanedProperties, userDetails, onResult)
                                )
                        } else {
                            CoroutineScope(Dispatchers.IO).launch {
                                retryTrackSecond(
                                    Ref.IntRef().apply { element = retries }, this@Nudge, event, cleanedProperties, onResult
                                )
                            }
                        }
                    }

                } catch (e: Exception) {
                    DebugLogger.errorLog(
                        "",
                        "${NudgeLoggerEnum.TRACK}: Failed",
                        e,
                        SentinelCategory.ApiValidation,
                        SentinelSubCategory.TRACK
                    )
                }
            }

        } else {
            DebugLogger.infoLog("", "${NudgeLoggerEnum.TRACK}: Event is Empty")
        }
    }

    /**
     * Sends an internal NUDGE_DISMISS event with empty data. There is no try/catch here, unlike
     * the dispatch in init, so a failing dispatch reaches the caller.
     */
    fun clearNudges() {
        DebugLogger.debugLog("jdoe", "clearNudges called")
        val internalCallbackData = hashMapOf<String, Any>()

        // Dispatch the event to all registered listeners
        val internalCallback = NudgeInternalCallback(
            "NUDGE_DISMISS",
            internalCallbackData
        )
        NudgeGlobalCallbackManager.dispatchEvent(internalCallback)
    }

    /**
     * Returns at once; fetchUserDetails runs on a new IO coroutine and reports through onResult.
     */
    fun getUserDetails(onResult: NudgeResponseWithData<Map<String, Any>>? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            fetchUserDetails(onResult)
        }
    }

    /**
     * The package-level userSignOut is named in full because this member has the same name; a bare
     * call would call this method again.
     */
    fun userSignOut(onResult: NudgeResponse? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            com.zenmevan.nudgecorev2.core.userSignOut(onResult)
        }
    }


    /**
     * Builds one request whose "referees" list holds a map for each lead, with properties
     * processed as in identify. Unlike userIdentifierInternal, it adds empty name, email and phone
     * strings. It runs on the caller's thread, and with no repository state nothing is sent and
     * onResult is not called.
     */
    fun addLeads(leads: List<NudgeReferralLead>, onResult: NudgeResponse? = null) {
        try {
            val requestBody = HashMap<String, Any>()
            val refereesList: MutableList<Any> = mutableListOf()

            for (lead in leads) {
                val cleanedProperties = convertKeysToLowercase(lead.properties)
                val categorizedProps = PropertyClassifier.categorize(cleanedProperties)
                val mergedIntAndFloat =
                    mergeNumsAndFloatProps(categorizedProps.intProperties, categorizedProps.floatProperties)

                val leadMap = mutableMapOf<String, Any>(
                    "ext_id" to lead.externalId,
                    "props_text" to categorizedProps.textProperties,
                    "props_bool" to categorizedProps.booleanProperties,
                    "props_num" to mergedIntAndFloat
                ).apply {
                    lead.name?.let { this["name"] = it }
                    lead.email?.let { this["email"] = it }
                    lead.phoneNumber?.let { this["phone"] = it }
                }

                refereesList.add(leadMap)
            }

            requestBody["referees"] = refereesList

          FontRepository.current()?.addLeads(
                requestBody,
                AddLeadsCallback(onResult)
            )

        } catch (e: Exception) {
            DebugLogger.errorLog(
                "",
                "Lead Addition: Failed",
                e,
                SentinelCategory.ApiValidation,
                SentinelSubCategory.TRACK
            )
        }
    }

    /**
     * Stored by label, so adding the same label again replaces the earlier bounds.
     */
    fun addComposeView(label: String, x: Float, y: Float, height: Float, width: Float) {
        var composeview = ComposeViewData(
            x = x,
            y = y,
            height = height,
            width = width
        )
        NudgeSessionData.composeViews[label] = composeview

    }

    fun removeComposeView(label: String) {
        NudgeSessionData.composeViews.remove(label)
    }

    /**
     * The callback type used by getUserDetails to deliver data or an error message.
     */
    interface NudgeResponseWithData<T> {
        fun onSuccess(data: T)
        fun onFailure(error: String)
    }

    interface NudgeResponse {
        fun onSuccess(response: String)
        fun onFailure(error: String)
    }

    /**
     * The type of nextCallGlobal, a single no-argument action.
     */
    interface Function {
        fun apply()
    }

    /**
     * Input for addLeads; a null field is left out of that lead's map.
     */
    data class NudgeReferralLead(
        val externalId: String,
        val name: String? = null,
        val email: String? = null,
        val phoneNumber: String? = null,
        val properties: HashMap<String, Any>? = null
    )

    /**
     * Kotlin's lowercase() ignores the device locale. Keys that differ only in case collapse into
     * one entry: {"Plan":"a","plan":"b"} becomes a single "plan" entry whose value depends on
     * HashMap iteration order.
     */
    fun convertKeysToLowercase(properties: HashMap<String, Any>?): HashMap<String, Any>? {
        if (properties == null) return null

        val lowercaseMap = HashMap<String, Any>()
        for ((key, value) in properties) {
            lowercaseMap[key.lowercase()] = value
        }
        return lowercaseMap
    }
}

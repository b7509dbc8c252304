/*
 * Builds the JSON body of one OpenRTB-style bid request for a single auction and starts bidding
 * units against it. bidUnit sets the floor, prepares the unit, gives it this request's auctionId
 * and calls unit.bid(this), so the unit can pull JSON fragments from the builder methods here.
 * Those methods write into a shared JSONStringer and return it. Several of them open an object or
 * array that the caller must close later, so they have to be called in nesting order. Device, app,
 * user and privacy values come from AppTargeting, CAS.targetingOptions and the ServiceContainer
 * singletons.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.os.Build
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.mediation.MediationRequestBase
import com.velvovik.internal.services.AppTargeting
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.android.CAS
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONStringer

/**
 * Each instance carries one auctionId and one floor. bidUnit overwrites the floor each time it is
 * called, so a unit sees whatever floor was set last before it reads it.
 */
internal class OpenRtbBidRequest(
    override val context: Context,
    override val adSize: AdSize?
) : MediationRequestBase(), BidRequest {

    /**
     * A random UUID is created once per instance. It is written as the request "id", as the single
     * impression "id", and copied onto every unit passed to bidUnit, which ties all of them to the
     * same auction.
     */
    override val auctionId: String = UUID.randomUUID().toString()

    override val targeting: AppTargeting = ServiceContainer.appTargeting

    /**
     * The getter has a side effect: reading a positive floor sets isFloorApplied on the unit
     * returned by getMediationUnit(). A floor of 0.0 or below leaves the flag alone. Reading the
     * value through floorStr or appendImpInfo therefore also marks the unit.
     */
    override var floor = 0.0
        private set
        get() {
            if (field > 0.0) getMediationUnit()?.let { (it as BiddingUnit).isFloorApplied = true }
            return field
        }

    /**
     * Returns an empty string instead of null when the advertising id is unknown, so callers never
     * need a null check.
     */
    override val advertId: String
        get() = targeting.advertId ?: ""

    override val floorStr: String
        get() {
            // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
            // "#.##" keeps at most two decimals and drops trailing zeros, so 2.0 gives "2" and
            // 0.456 gives "0.46". appendImpInfo rounds the same 0.456 down to 0.45.
            val formatter =
                DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
            return formatter.format(floor)
        }

    override val isValidUserIP: Boolean
        get() {
            // True when at least one of the IPv4 and IPv6 addresses is known; both being null
            // gives false.
            return (targeting.ipV4 != null) || (targeting.ipV6 != null)
        }

    /**
     * Order matters here. The floor must be set and the unit's flag cleared before unit.bid runs,
     * so that only reads made during this bid can set isFloorApplied back to true.
     */
    fun bidUnit(unit: BiddingUnit, floor: Double) {
        this.floor = floor
        unit.isFloorApplied = false
        prepareUnit(unit)
        // The unit is given the auction id after prepareUnit and before bid, so the unit has it by
        // the time it bids.
        unit.auctionId = auctionId
        unit.bid(this)
    }

    /**
     * Opens the "app" object and, when publisherId is non-empty, a nested "publisher" object that
     * is closed again right away. The "app" object itself is left open after appendAppInfo, and
     * the caller must end it.
     */
    override fun createApp(id: String, publisherId: String, source: JSONStringer): JSONStringer {
        source.key("app").`object`()
            .key("id").value(id)
            .apply {
                if (publisherId.isNotEmpty()) {
                    key("publisher").`object`()
                        .key("id").value(publisherId)
                        .endObject()
                }
            }
        return appendAppInfo(source)
    }

    /**
     * Appends to object "app".
     * - "bundle" is required in description.
     *
     * Optional:
     * - "storeurl"
     * - "privacypolicy"
     * - "name"
     * - "ver"
     */
    override fun appendAppInfo(source: JSONStringer): JSONStringer {
        // The bundle comes from the application context's package name, so it is always present
        // even when AppTargeting holds no app details.
        val packageName = context.applicationContext.packageName
        source.key("bundle").value(packageName)
        val appStoreUrl = targeting.appStoreUrl
        if (appStoreUrl != null)
            source.key("storeurl").value(appStoreUrl)
        // privacy_policy 0 = no, 1 = yes, unknown/absent = omit
        source.key("privacypolicy").value(1L)
        val appName = targeting.appName
        if (appName != null)
            source.key("name").value(appName)
        val appVersion = targeting.appVersion
        if (appVersion != null)
            source.key("ver").value(appVersion)
        return source
    }

    /**
     * Opens the "imp" array and its single object and leaves both open, so banner or native fields
     * can be added before endImp closes them. The impression id reuses auctionId.
     */
    override fun createImp(
        placementId: String,
        displayManager: String?,
        displayManagerVersion: String?,
        source: JSONStringer
    ): JSONStringer {
        source.key("imp").array().`object`()
        source.key("id").value(auctionId)
        source.key("tagid").value(placementId)
        if (displayManager != null) {
            source.key("displaymanager").value(displayManager)
        }
        if (displayManagerVersion != null) {
            source.key("displaymanagerver").value(displayManagerVersion)
        }
        // The floor fields are appended here, which reads floor and so may set isFloorApplied on
        // the current unit.
        appendImpInfo(source)
        return source
    }

    /**
     * Append to Imp object
     * - "bidfloor"
     * - "bidfloorcur"
     * - "secure"
     */
    override fun appendImpInfo(source: JSONStringer): JSONStringer {
        // Floor is rounded down to cents
        source.key("bidfloor").value(Math.floor(floor * 100.0) / 100.0)
        // The currency is fixed to USD, matching the "cur" array written by appendBodyInfo.
        // Example: a floor of 1.239 becomes 123.9, is floored to 123 and is sent as 1.23.
        source.key("bidfloorcur").value("USD")
        source.key("secure").value(targeting.secureRequest)
        return source
    }

    /**
     * Closes the object and array opened by createImp, in that order. It must be called exactly
     * once after createImp, or the JSONStringer nesting is left unbalanced.
     */
    override fun endImp(source: JSONStringer): JSONStringer {
        return source.endObject().endArray()
    }

    /**
     * Returns with the root object still open. "device" and "regs" are closed here, but the caller
     * adds imp, app and user and then closes the root.
     */
    override fun createBody(auctionType: Int): JSONStringer {
        val body = JSONStringer().`object`()
        body.key("id").value(auctionId)

        // The auction type is written only when it is positive; zero or a negative value leaves
        // "at" out.
        if (auctionType > 0) {
            body.key("at").value(auctionType)
        }

        // Appending nested object "device"
        appendDeviceInfo(body.key("device").`object`())
            .endObject()

        // Appending "regs"
        appendRegsInfo(body.key("regs").`object`())
            .endObject()

        return appendBodyInfo(body)
    }

    /**
     * Appends to body object
     * - "cur"
     * - "tmax"
     *
     * Optional:
     * - "test" Value 1 indicates that the request is a test.
     * - "bcat" Blocked advertiser categories using the IAB content categories
     * - "badv" Array of strings, domains of advertisers to block (e.g., “ford.com”)
     * - "bapp" Array of strings, apps to block by bundle or package name
     */
    override fun appendBodyInfo(source: JSONStringer): JSONStringer {
        with(source) {
            // The currency array always holds just "USD", and the timeout is a fixed 2000 ms.
            // "test" is added only while ServiceContainer reports demo mode.
            key("cur").array().value("USD").endArray()
            // Request timeout in milliseconds
            key("tmax").value(2000L)
            // Require for testing only
            if (ServiceContainer.isDemoMode()) key("test").value(1L)

            // Each block list is written only when it is non-null. An empty list still produces an
            // empty array.
            val bcat = targeting.blockedIABCategory
            if (bcat != null) {
                key("bcat").array().apply {
                    for (cat in bcat) value(cat)
                }.endArray()
            }

            val badv = targeting.blockedAdDomain
            if (badv != null) {
                key("badv").array().apply {
                    for (domain in badv) value(domain)
                }.endArray()
            }

            val bapp = targeting.blockedAdApps
            if (bapp != null) {
                key("bapp").array().apply {
                    for (domain in bapp) value(domain)
                }.endArray()
            }
        }
        return source
    }

    /**
     * Appends to base object "device"
     */
    override fun appendDeviceInfo(source: JSONStringer): JSONStringer {
        // Fills the already open "device" object and leaves closing it to createBody.
        with(source) {
            // Location type: 1 = device location services, 2 = derived from IP address
            var locationType = 0
            key("geo").`object`().apply {
                // Country code using ISO-3166-1-alpha-3.
                val country = targeting.countryIso3
                if (country != null) {
                    locationType = 2
                    key("country").value(country)
                }
                // The location is checked after the country, so when both are known the type ends
                // up as 1. A known country with no location gives type 2, and neither being known
                // leaves "type" out.
                val location = CAS.targetingOptions.location
                if (location != null) {
                    locationType = 1
                    key("lat").value(location.latitude)
                    key("lon").value(location.longitude)
                    key("accuracy").value(location.accuracy)
                }
                if (locationType > 0) {
                    key("type").value(locationType)
                }
            }.endObject()

            key("ua").value(targeting.deviceUserAgent)
            // 0 = Tracking is unrestricted, 1 = Do not track
            key("dnt").value(0L)
            // 0 = Advertising tracking is enabled, 1 = Advertising tracking is limited
            key("lmt").value(targeting.advertLimitTracking)

            // The IPv4, IPv6 and advertising id keys are written only when their values are
            // non-null.
            targeting.ipV4?.let { key("ip").value(it) }
            targeting.ipV6?.let { key("ipv6").value(it) }
            targeting.advertId?.let { key("ifa").value(it) }
            key("devicetype").value(targeting.deviceType)
            key("make").value(Build.MANUFACTURER)
            key("model").value(Build.MODEL)
            key("os").value("Android")
            key("osv").value(Build.VERSION.RELEASE)
            key("language").value(Locale.getDefault().language)
            key("carrier").value(targeting.carrierName)
            key("connectiontype").value(ServiceContainer.network.connectionType)

            // The MD5 device id is sent only when the privacy device-id mode is anything other
            // than 1, and only when that id is known.
            if (ServiceContainer.privacy.deviceIdMode != 1) {
                targeting.deviceIdMD5?.let {
                    key("dpidmd5").value(it)
                }
            }

            // Sizes here are raw pixels from the context's display metrics, with density and
            // densityDpi passed alongside.
            val dm = context.resources.displayMetrics
            key("w").value(dm.widthPixels)
            key("h").value(dm.heightPixels)
            key("pxratio").value(dm.density)
            key("ppi").value(dm.densityDpi)

            // Include extensions
            key("ext").`object`().apply {
                // The "ext" object is always written, but it may stay empty when no app set id is
                // known.
                targeting.appSetId?.let {
                    key("ifv").value(it)
                }
            }.endObject()
        }
        return source
    }

    /**
     * Uses the AdSize given to the constructor; a null size writes nothing.
     */
    override fun appendBanner(content: JSONStringer): JSONStringer {
        return appendBanner(adSize, content)
    }

    override fun appendBanner(size: AdSize?, content: JSONStringer): JSONStringer {
        if (size != null) {
            val height = size.height
            // Only the height picks one of three fixed sizes. A height of 250 or more gives
            // 300x250, 90 to 249 gives 728x90, and anything lower gives 320x50. For example, a
            // height of 100 gives 728x90.
            if (height > 249) {
                content.key("w").value(300L).key("h").value(250L)
            } else if (height > 89) {
                content.key("w").value(728L).key("h").value(90L)
            } else {
                content.key("w").value(320L).key("h").value(50L)
            }
        }
        return content
    }

    /**
     * The native request is built in a separate JSONStringer and written as a string value under
     * "request", not as a nested object, followed by "ver".
     */
    override fun appendNativeAd(withVideo: Boolean, source: JSONStringer): JSONStringer {
        return source.key("request").value(
            JSONStringer().`object`().run {
                key("native").`object`().run {
                    key("ver").value("1.2")
                    key("context").value(2)
                    key("contextsubtype").value(20)
                    key("plcmttype").value(11)
                    key("plcmtcnt").value(1)
                    key("aurlsupport").value(0)
                    key("privacy").value(1)

                    // Declares two event trackers: event 1 with methods 1 and 2, and event 2 with
                    // method 1 only.
                    key("eventtrackers").array().run {
                        `object`().run {
                            key("event").value(1)
                            key("methods").array().run {
                                value(1)
                                value(2)
                                endArray()
                            }
                            endObject()
                        }
                        `object`().run {
                            key("event").value(2)
                            key("methods").array().run {
                                value(1)
                                endArray()
                            }
                            endObject()
                        }
                        endArray()
                    }

                    // Asset ids 1 to 10 are always sent and all are marked not required. Id 11,
                    // the video asset, is added only when withVideo is true.
                    key("assets").array().run {
                        `object`().run {
                            key("id").value(1)
                            key("required").value(0)
                            key("title").`object`().run {
                                key("len").value(140)
                                endObject()
                            }
                            endObject()
                        }

                        `object`().run {
                            key("id").value(2)
                            key("required").value(0)
                            key("img").`object`().run {
                                key("type").value(1)
                                key("hmin").value(50)
                                key("wmin").value(50)
                                endObject()
                            }
                            endObject()
                        }

                        `object`().run {
                            key("id").value(3)
                            key("required").value(0)
                            key("img").`object`().run {
                                key("type").value(3)
                                key("hmin").value(627)
                                key("wmin").value(1115)
                                endObject()
                            }
                            endObject()
                        }

                        `object`().run {
                            key("id").value(4)
                            key("required").value(0)
                            key("data").`object`().run {
                                key("type").value(1)
                                key("len").value(25)
                                endObject()
                            }
                            endObject()
                        }

                        `object`().run {
                            key("id").value(5)
                            key("required").value(0)
                            key("data").`object`().run {
                                key("type").value(2)
                                key("len").value(140)
                                endObject()
                            }
                            endObject()
                        }

                        `object`().run {
                            key("id").value(6)
                            key("required").value(0)
                            key("data").`object`().run {
                                key("type").value(3)
                                endObject()
                            }
                            endObject()
                        }

                        `object`().run {
                            key("id").value(7)
                            key("required").value(0)
                            key("data").`object`().run {
                                key("type").value(4)
                                endObject()
                            }
                            endObject()
                        }

                        `object`().run {
                            key("id").value(8)
                            key("required").value(0)
                            key("data").`object`().run {
                                key("type").value(6)
                                endObject()
                            }
                            endObject()
                        }

                        `object`().run {
                            key("id").value(9)
                            key("required").value(0)
                            key("data").`object`().run {
                                key("type").value(11)
                                key("len").value(25)
                                endObject()
                            }
                            endObject()
                        }

                        `object`().run {
                            key("id").value(10)
                            key("required").value(0)
                            key("data").`object`().run {
                                key("type").value(12)
                                key("len").value(25)
                                endObject()
                            }
                            endObject()
                        }

                        // The video asset accepts only mp4, a duration of 5 to 60 seconds, and the
                        // four listed protocol values.
                        if (withVideo) {
                            `object`().run {
                                key("id").value(11)
                                key("required").value(0)
                                key("video").`object`().run {
                                    key("mimes").array().run {
                                        value("video/mp4")
                                        endArray()
                                    }
                                    key("minduration").value(5)
                                    key("maxduration").value(60)
                                    key("protocols").array().run {
                                        value(2)
                                        value(3)
                                        value(5)
                                        value(6)
                                        endArray()
                                    }

                                    endObject()
                                }
                                endObject()
                            }
                        }
                        endArray()
                    }

                    endObject()
                }
                endObject()
            }.toString()
        ).key("ver").value("1.2")
    }

    /**
     * Fills the already open "regs" object. "coppa" is written only when the COPPA state is known
     * (non-null).
     */
    override fun appendRegsInfo(source: JSONStringer): JSONStringer {
        val coppaEnabled = ServiceContainer.privacy.isAppliesCOPPA("")
        if (coppaEnabled != null) {
            source.key("coppa").value(if (coppaEnabled) 1L else 0L)
        }

        // "gdpr" and "us_privacy" are always written, with the GDPR flag mapped to 1 or 0.
        source.key("ext").`object`().apply {
            key("gdpr").value(if (ServiceContainer.privacy.isAppliesGDPR) 1L else 0L)
            key("us_privacy").value(ServiceContainer.privacy.getUSPrivacy(""))
        }.endObject()

        return source
    }

    /**
     * Writes the screen size in raw pixels; appendScreenSizeDP writes the same size scaled to dp.
     */
    override fun appendScreenSize(source: JSONStringer): JSONStringer {
        val dm = context.resources.displayMetrics
        source.key("w").value(dm.widthPixels)
        source.key("h").value(dm.heightPixels)
        return source
    }

    override fun appendScreenSizeDP(source: JSONStringer): JSONStringer {
        val dm = context.resources.displayMetrics
        // Pixels are divided by density and rounded. For example, 1080 px at density 2.625 gives
        // 411.43, which is sent as 411.
        source.key("w").value((dm.widthPixels / dm.density).roundToInt())
        source.key("h").value((dm.heightPixels / dm.density).roundToInt())
        return source
    }

    /**
     * Writes into an object the caller has already opened, unlike createUser, which opens "user"
     * itself.
     */
    override fun appendUserInfo(source: JSONStringer): JSONStringer {
        appendTargeting(source)
        // "consent" is written only when the consent type is "gdpr" and the consent answer is
        // known. It is sent as the string "1" or "0", not as a number.
        source.key("ext").`object`().apply {
            if (ServiceContainer.privacy.consentType == "gdpr") {
                ServiceContainer.privacy.hasConsentGDPR("")?.let { consent ->
                    key("consent").value(if (consent) "1" else "0")
                }
            }
        }.endObject()
        return source
    }

    /**
     * Opens the "user" object and leaves it open, so the caller must end it. The "ext" object
     * inside is closed here.
     */
    override fun createUser(source: JSONStringer, vararg ext: Pair<String, Any>): JSONStringer {
        source.key("user").`object`().apply {
            // A non-empty ServiceContainer.userId wins. Otherwise the first non-null of the
            // advertising id, the app set id and the MD5 device id is used.
            key("id").apply {
                if (ServiceContainer.userId.isNotEmpty())
                    value(ServiceContainer.userId)
                else
                    value(targeting.advertId ?: targeting.appSetId ?: targeting.deviceIdMD5)
            }
            appendTargeting(this)
            key("ext").`object`().apply {
                if (ServiceContainer.privacy.consentType == "gdpr") {
                    ServiceContainer.privacy.hasConsentGDPR("")?.let { consent ->
                        key("consent").value(if (consent) "1" else "0")
                    }
                }
                // Extra pairs are written after "consent", in the order given, as key/value
                // entries of "ext".
                for (pair in ext) {
                    key(pair.first).value(pair.second)
                }
            }.endObject()
        }
        return source
    }

    /**
     * The local targeting here is CAS.targetingOptions, which hides the AppTargeting property of
     * the same name inside this method.
     */
    private fun appendTargeting(stringer: JSONStringer) {
        val targeting: TargetingOptions = CAS.targetingOptions
        // Gender: 1 = male, 2 = female
        if (targeting.gender == 1) {
            stringer.key("gender").value("M")
        } else if (targeting.gender == 2) {
            stringer.key("gender").value("F")
        }

        // The year of birth is the current calendar year minus age, so an age of 30 gives a year
        // 30 below the current one. An age of zero or less writes no "yob".
        if (targeting.age > 0) {
            try {
                val calendar = Calendar.getInstance()
                stringer.key("yob").value(calendar.get(Calendar.YEAR) - targeting.age)
            } catch (e: Throwable) {
                ErrorLogger.logError(e, "Calculate User year of birth failed: ", "CAS.AI", e)
            }
        }
    }
}

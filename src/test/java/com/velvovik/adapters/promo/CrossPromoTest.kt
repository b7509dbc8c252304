/*
 * Robolectric tests of the cross-promo adapter against a local HTTP server that serves PNG and
 * video files from a temporary directory. start() clears the adapter's static cache and
 * initialized flag, and removes the adapter from the mediation registry by reflection, so each
 * call acts like a new app start. load() and show() drive the manager and return the load results
 * and the launched PromoAdActivity. The tests check cached creatives for interstitial and rewarded
 * ads, the banner layout and its analytics events, and how many starts a cached creative survives.
 */
package com.velvovik.adapters.promo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.velvovik.activity
import com.velvovik.adapters.promo.views.CrossPromo
import com.velvovik.adapters.promo.views.PromoAdActivity
import com.velvovik.adapters.promo.views.PromoBannerView
import com.velvovik.advance
import com.velvovik.idleUntil
import com.velvovik.internal.impl.BannerContainer
import com.velvovik.internal.services.ServiceContainer
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.sdk.base.CASAnalytics
import com.velvovik.startTestManager
import com.velvovik.unit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Vector

@RunWith(RobolectricTestRunner::class)
class CrossPromoTest {
    /**
     * JUnit creates a test instance for each test, so each test gets its own directory and server.
     */
    private val dir = Files.createTempDirectory("promo").toFile()
    private val server = StandInServer(dir)
    private lateinit var url: String

    @Before
    fun setUp() {
        File(dir, "files").mkdirs()
        // The images differ only in width, 16 or 8, so a test identifies the displayed image by
        // its decoded bitmap width.
        png("p.png", 16)
        png("i.png", 8)
        // The video bytes are only compared byte for byte after caching.
        File(dir, "files/v.mp4").writeBytes(byteArrayOf(0, 0, 0, 24))
        server.start()
        url = server.baseUrl() + "/files/"
    }

    @After
    fun tearDown() {
        server.stop()
        dir.deleteRecursively()
        // The analytics handler is static, so the banner test's handler would otherwise receive
        // events from later tests.
        CASAnalytics.handler = null
    }

    private fun png(name: String, width: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        File(dir, "files/$name").writeBytes(it.toByteArray())
    }

    /**
     * The label serves as both the unit id and the end of the alias com.promo.<label>.
     */
    private fun promo(label: String, settings: String) =
        unit("CrossPromo", label, label, """{"alias":"com.promo.$label",$settings}""")

    /** A new start of the app: the cross-promo adapter and its manager start anew */
    private fun start(host: Activity, vararg units: String): MediationManager {
        TargetAdManager.cache.setApps(ArrayList())
        TargetAdManager.initialized = false
        (ServiceContainer.mediation.javaClass.getDeclaredField("adapters").apply { isAccessible = true }
            .get(ServiceContainer.mediation) as MutableMap<*, *>).remove("CrossPromo")
        return startTestManager(host, *units).first
    }

    /** The load result, then the error of each unit */
    private fun load(manager: MediationManager, type: AdType): List<String?> {
        // A Vector, because the load callback may run on another thread than the polling loop.
        val results = Vector<String>()
        (manager as MediationInternalEvents).onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { results += "$type loaded" }
            override fun onAdFailedToLoad(type: AdType, error: String) { results += "$type $error" }
        })
        if (type == AdType.Rewarded) manager.loadRewardedAd() else manager.loadInterstitial()
        idleUntil { results.isNotEmpty() }
        // A unit with no error adds an empty string to the list.
        return results + manager.getData(type, false, null)!!.map { (it as MediationAgent).error }
    }

    private fun show(manager: MediationManager, host: Activity, type: AdType, events: MutableList<String>): PromoAdActivity {
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { events += "shown" }
            override fun onClicked() { events += "clicked" }
            override fun onComplete() { events += "complete" }
            override fun onClosed() { events += "closed" }
        }
        if (type == AdType.Rewarded) manager.showRewardedAd(host, callback) else manager.showInterstitial(host, callback)
        var intent: Intent? = null
        // Robolectric records the started intent without launching anything, so the test builds
        // the activity from that intent itself.
        idleUntil { shadowOf(host).nextStartedActivity?.also { intent = it } != null }
        return Robolectric.buildActivity(PromoAdActivity::class.java, intent).setup().get()
    }

    private fun close(ad: Activity, skipMillis: Long, events: List<String>) {
        val close = ad.findViewById<View>(R.id.cas_promo_close)!!
        // The close button must still be hidden 100 ms before skipMillis and visible once
        // skipMillis is reached.
        advance(skipMillis - 100)
        assertEquals(View.GONE, close.visibility)
        advance(100)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        idleUntil { "closed" in events }
    }

    private fun width(view: View, id: Int) = (view.findViewById<ImageView>(id)!!.drawable as BitmapDrawable).bitmap.width

    /**
     * The expected store link, with a URL-encoded referrer whose medium varies with alias and ad
     * type.
     */
    private fun storeLink(alias: String, medium: String, host: Activity) =
        "market://details?id=com.promo.$alias&referrer=utm_source%3DPSVTargetAd%26utm_medium%3D$medium" +
                "%26utm_campaign%3D${host.packageName}"

    private fun assertCached(host: Activity, name: String, source: String) {
        // Cached files are named by alias plus suffix and type, and each has a .casMeta file
        // beside it.
        val file = File(host.cacheDir, "psvtargetadcache/$name")
        assertTrue(name, file.readBytes().contentEquals(File(dir, "files/$source").readBytes()))
        assertTrue(File(file.path + ".casMeta").exists())
    }

    @Test
    fun interstitialAndRewardedShowCachedCreatives() {
        val host = activity()
        // An installed app, which must not be promoted or cached.
        shadowOf(host.packageManager).installPackage(PackageInfo().apply { packageName = "com.promo.inst" })
        // An installed app that package visibility hides, found by its CrossPromo activity
        val query = Intent("com.cleversolutions.ads.CrossPromo").addCategory(Intent.CATEGORY_INFO)
            .setComponent(ComponentName("com.promo.vis", CrossPromo::class.java.name))
        // The resolve info lets the adapter find com.promo.vis as installed despite package
        // visibility.
        shadowOf(host.packageManager).addResolveInfoForIntent(query,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.promo.vis" } })
        val image = """"promo":"${url}p.png""""
        val manager = start(host, promo("inst", image), promo("vis", image), promo("img", image),
            promo("vid", """"suffix":"_v","video":"${url}v.mp4",$image"""))
        assertEquals("Interstitial loaded", load(manager, AdType.Interstitial)[0])
        assertCached(host, "com.promo.img.texture", "p.png")
        assertFalse(File(host.cacheDir, "psvtargetadcache/com.promo.inst.texture").exists())
        assertFalse(File(host.cacheDir, "psvtargetadcache/com.promo.vis.texture").exists())
        val events = Vector<String>()
        var ad = show(manager, host, AdType.Interstitial, events)
        // A background width of 16 means p.png is displayed.
        assertEquals(16, width(ad.window.decorView, R.id.cas_promo_bg))
        ad.findViewById<View>(R.id.cas_promo_install)!!.performClick()
        assertEquals(storeLink("img", "psv_img_I_~0", host), shadowOf(ad).nextStartedActivity.dataString)
        close(ad, 5000, events)
        assertEquals(listOf("shown", "clicked", "complete", "closed"), events)
        val app = TargetAdManager.cache.getApps().first { it.alias == "com.promo.img" }
        // Showing the interstitial raised the app's interstitial impression count to 1.
        assertEquals(1, app.impressionCaps[AdType.Interstitial.ordinal].toInt())

        val refused = "Inappropriate creative for video ads"
        // The three image-only units are refused for rewarded ads. Only the video unit loads, and
        // its error is empty.
        assertEquals(listOf("Rewarded loaded", refused, refused, refused, ""), load(manager, AdType.Rewarded))
        assertCached(host, "com.promo.vid_v.mp4", "v.mp4")
        events.clear()
        ad = show(manager, host, AdType.Rewarded, events)
        val video = ad.findViewById<FrameLayout>(R.id.RootLayout)!!.getChildAt(0) as VideoView
        assertEquals(File(host.cacheDir, "psvtargetadcache/com.promo.vid_v.mp4").path, shadowOf(video).videoPath)
        // The rewarded close button waits 60 seconds, and no click happens, so the events have no
        // "clicked".
        close(ad, 60000, events)
        assertEquals(listOf("shown", "complete", "closed"), events)
    }

    @Test
    fun bannerShowsTitleIconAndCover() {
        val states = Vector<String>()
        // Records each analytics event's state and content values.
        CASAnalytics.handler = CASAnalytics.Handler { _, p -> states += p.getString("state") + " " + p.getString("content") }
        val host = activity()
        val manager = start(host, promo("ban", """"title":"Promo Game","icon":"${url}i.png","promo":"${url}p.png""""))
        val container = BannerContainer(host, manager, AdSize.BANNER)
        host.findViewById<ViewGroup>(android.R.id.content)!!.addView(container)
        container.tryLoadAd()
        idleUntil { states.isNotEmpty() }
        assertCached(host, "com.promo.ban.icon", "i.png")
        val view = container.getChildAt(0) as PromoBannerView
        assertEquals("Promo Game", view.findViewById<TextView>(R.id.cas_promo_app_name)!!.text.toString())
        assertEquals(8, width(view, R.id.cas_promo_app_icon))
        assertEquals(16, width(view, R.id.cas_promo_bg))
        view.performClick()
        // A banner click opens the store link through the application context.
        assertEquals(storeLink("ban", "psv_ban_B_~0", host), shadowOf(host.application).nextStartedActivity.dataString)
        container.visibility = View.GONE
        container.visibility = View.VISIBLE
        // Hiding and showing the container keeps the same banner view and logs no second "Shown".
        advance(100)
        assertEquals(view, container.getChildAt(0))
        assertEquals(listOf("Shown com.promo.ban", "Click com.promo.ban"), states)
    }

    @Test
    fun cacheSurvivesStartsUntilTooOld() {
        val host = activity()
        val unit = promo("img", """"promo":"${url}p.png"""")
        assertEquals("Interstitial loaded", load(start(host, unit), AdType.Interstitial)[0])
        // Waits until the cache metadata is written to disk.
        idleUntil { File(host.cacheDir, "TargetAdCacheMeta").exists() }
        // Deleting the source forces the next start to load from the cache.
        File(dir, "files/p.png").delete()
        // The next start loads the cached creative without the server
        assertEquals("Interstitial loaded", load(start(host, unit), AdType.Interstitial)[0])
        TargetAdManager.cache.saveToDisk()
        val texture = File(host.cacheDir, "psvtargetadcache/com.promo.img.texture")
        // Each start raises cacheAge by one. Ages 1 to 3 keep the texture and stay ready, and at
        // age 4 the texture is deleted.
        for (age in 1..4) {
            start(host, unit)
            val app = TargetAdManager.cache.getApps().single()
            assertEquals(age, app.cacheAge)
            assertEquals(age <= 3, app.isEntryReady(PromoType.PROMO))
            assertEquals(age <= 3, texture.exists())
            TargetAdManager.cache.saveToDisk()
        }
    }
}

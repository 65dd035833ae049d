/*
 * Robolectric tests of the banner on the main screen and of AdMobLoader on its own. The first two
 * start the local test server and the gated main screen, then let the loopers run through
 * MainScreen.idle. A free user gets one AdView that hides after a no-fill answer, while a
 * subscriber's saved token leaves the ad area empty. The third drives the loader's EStatus through
 * pause, resume and destroy on a bare activity, and the fourth parses banner XML with
 * AdBannerParser.
 */
package com.talsafen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.R;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.banner.AdOrientation;
import ru.vellavio.adwired.client.loader.banner.AdBannerParser;

/** J22: the main screen's banner, its no-fill answer, no ads for subscribers, the loader's states. */
@RunWith(RobolectricTestRunner.class)
public class AdMobLoaderTest {

    @Test
    public void theMainScreenAsksForABannerGetsNoFillAndShowsThePageWithoutIt() throws Exception {
        localserver.TestServer.start();
        TRRUActivity activity = MainScreen.startBehindGate();
        // Gives the screen time to build its ad area before the banner is checked.
        MainScreen.idle(300);

        ViewGroup place = activity.findViewById(R.id.adOnlineParent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adLayout).getVisibility());
        // Exactly one child: the loader placed a single AdView in the ad container.
        assertEquals(1, place.getChildCount());
        AdView banner = (AdView) place.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());

        MainScreen.idle(1500); // the answer: no fill
        // After the no-fill answer the banner hides but keeps its place, while the translator page
        // underneath stays usable.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // The translator page is found by the drawer command's name, which serves as its fragment
        // tag.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        assertTrue(page.isVisible() && page.getView().findViewById(R.id.edText).isShown());
    }

    @Test
    public void aSubscriberIsAskedNoAd() throws Exception {
        localserver.TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The token's pay_product_info expires one day (86400000 ms) after now, so the app treats
        // this user as a current subscriber.
        PromtPassportUtils.setPromtToken(app, "{\"access_token\":\"t\",\"user_id\":\"1\",\"email\":\"user@example.com\",\"display_name\":\"User\","
                + "\"pay_product_info\":{\"pay_provider\":\"Google\",\"product_id\":\"premium_year\",\"expiration_date\":"
                + (System.currentTimeMillis() + 86400000L) + "}}");
        TRRUActivity activity = MainScreen.startBehindGate();
        MainScreen.idle(1500);

        // No banner view was ever added, and the whole ad layout is GONE rather than just hidden.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adOnlineParent)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.adLayout).getVisibility());
    }

    @Test
    public void statusChangesAndANoFillSwapsInTheOfflineView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        FrameLayout place = new FrameLayout(activity);
        // The container gets the real adOnlineParent id, so the loader can find it by that id in
        // the bare layout.
        place.setId(R.id.adOnlineParent);
        View offline = new View(activity);
        // The offline view starts hidden, so seeing it VISIBLE later proves the swap happened.
        offline.setVisibility(View.INVISIBLE);
        root.addView(place);
        root.addView(offline);
        activity.setContentView(root);

        AdMobLoader loader = new AdMobLoader(activity, R.id.adOnlineParent, offline);
        loader.pauseAd(); // nothing to pause before the first resume
        assertEquals(AdMobLoader.EStatus.DESTROY, loader.getStatus());
        loader.resumeAd(); // builds the banner and asks for an ad
        // The first resume leaves CREATED, not START; only the second resume below reaches START.
        assertEquals(AdMobLoader.EStatus.CREATED, loader.getStatus());
        assertEquals(1, place.getChildCount());
        loader.pauseAd(); // stops before the timer's first tick too
        assertEquals(AdMobLoader.EStatus.STOP, loader.getStatus());
        loader.resumeAd();
        assertEquals(AdMobLoader.EStatus.START, loader.getStatus());

        // Idling 1100 ms lets the no-fill answer arrive and the offline view's slide finish.
        MainScreen.idle(1100); // no fill: the offline view slides in
        assertEquals(View.VISIBLE, offline.getVisibility());
        // The banner is hidden rather than removed, so child 0 is still the AdView.
        assertEquals(View.INVISIBLE, place.getChildAt(0).getVisibility());

        loader.destroyAd();
        assertEquals(AdMobLoader.EStatus.DESTROY, loader.getStatus());
        loader.pauseAd(); // no STOP after DESTROY
        assertEquals(AdMobLoader.EStatus.DESTROY, loader.getStatus());
    }
    @Test
    public void aCustomBannerKeepsEachRotationsSizeAndShowsTheImageItsBlockChose() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XmlPullParser xml = Xml.newPullParser();
        // The portrait list holds a 300-wide image, and the landscape list a 9000-wide one that no
        // screen can fit.
        xml.setInput(new StringReader("<Banner><Content><HTML>text</HTML><ImageLists>"
                + "<Images name=\"AWPortraitImage\"><Image src=\"https://ads.example/p.png\" width=\"300\" height=\"50\"/></Images>"
                + "<Images name=\"AWLandscapeImage\"><Image src=\"https://ads.example/wide.png\" width=\"9000\" height=\"50\"/></Images>"
                + "</ImageLists></Content><OrientationNormal><Top>10</Top><Width>320</Width><Height>50</Height></OrientationNormal></Banner>"));
        AdBanner banner = (AdBanner) new AdBannerParser().parse(activity, xml);

        // Orientation 0 comes from OrientationNormal: Top 10 becomes the top margin, along with
        // its 320 by 50 size.
        AdOrientation portrait = banner.getOrientations().get(0);
        assertEquals(10, portrait.getMarginTop());
        assertEquals(320, portrait.getBannerWidth());
        assertEquals(50, portrait.getBannerHeight());
        // Block 0's HTML text is replaced by an img tag for the portrait image, whose width is
        // kept as 300.
        assertTrue(banner.getContent(0).contains("<img src=\"https://ads.example/p.png\""));
        assertEquals(300, banner.getImageWidth(0));
        // no landscape image fits the screen, so that block keeps its HTML and not the portrait image
        assertEquals("text", banner.getContent(1));
    }
}

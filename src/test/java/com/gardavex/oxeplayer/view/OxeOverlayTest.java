/*
 * Drives OxePlayer's overlay features through its public methods and the views' own clicks, with a
 * fresh OxeHost per test, and checks the actionCallback events it records. The tests cover
 * danmaku, video and picture ads, custom buttons and the VIP cover, the live bar, title-bar
 * extras, the floating tiny window and DLNA casting to a local renderer. setUp clears
 * OxDlnaManager's static instance by reflection so each test starts without an earlier manager,
 * and tearDown stops device discovery and any renderer. Simulated time moves through the host's
 * looper idling; the casting test also waits in real time for the renderer's replies.
 */
package com.gardavex.oxeplayer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dlna.renderer.MediaRendererStandIn;
import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.upnp.manager.DLNADeviceManager;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.gardavex.oxeplayer.view.component.AdImageView;
import com.gardavex.oxeplayer.view.component.AdVideoView;
import com.gardavex.oxeplayer.view.component.DlnaControlView;
import com.gardavex.oxeplayer.view.component.MDanmakuView;
import com.gardavex.oxeplayer.widget.ImageTextButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import xyz.doikki.videoplayer.player.BaseVideoView;

/** Issue 7's overlay jobs of oxeVideo, driven as the page drives them. */
@RunWith(RobolectricTestRunner.class)
public class OxeOverlayTest {
    /**
     * Not registered by OxeHost; the test that uses it adds media info with a scheduled error.
     */
    private static final String BROKEN = "file:///sdcard/broken.mp4";
    private OxeHost host;
    private MediaRendererStandIn renderer;

    @Before
    public void setUp() throws Exception {
        // Sets the private static field named instance to null, so OxDlnaManager state cannot
        // carry over between tests; this depends on that field name.
        Field dlna = OxDlnaManager.class.getDeclaredField("instance");
        dlna.setAccessible(true);
        dlna.set(null, null);
        host = new OxeHost();
    }

    @After
    public void tearDown() {
        // Discovery is stopped after every test; renderer is set only by the casting test.
        DLNADeviceManager.getInstance().stopDiscovery();
        if (renderer != null) {
            renderer.stop();
        }
    }

    @Test
    public void danmakuIsSwitchedShownAtItsTimeTunedAndTyped() {
        host.init("");
        host.player.openDanmaku();
        // The event with code 5 carries isOpen; last(5) reflects the latest switch.
        assertEquals(true, host.last(5).get("isOpen"));
        MDanmakuView danmaku = host.find(MDanmakuView.class);
        assertEquals(View.VISIBLE, danmaku.getVisibility());
        host.player.addDanmaku(JSON.parseObject("{time:500,text:'first',color:'#FF0000',size:14}"));
        host.player.addDanmakus(JSON.parseArray("[{time:3000,text:'later'},{time:3000,text:'third'}]"));
        // At 1000 ms only the item at 500 ms is due; 2500 ms later, at 3500 ms, both items at 3000
        // ms are visible too.
        host.idle(1000);
        assertEquals("[first]", texts(danmaku));
        host.idle(2500);
        assertEquals("[first, later, third]", texts(danmaku));

        // Settings panel: opacity 40 %, display area 1 % (one line).
        release((SeekBar) host.view.findViewById(R.id.sb_tmd), 40);
        // Opacity progress 40 gives alpha 0.4.
        assertEquals(0.4f, danmaku.getAlpha(), 0.001f);
        // Display area at 1 leaves only the first item visible.
        release((SeekBar) host.view.findViewById(R.id.sb_tmq), 1);
        assertEquals("[first]", texts(danmaku));

        // The input box: a dismiss sends nothing, Send sends code 10 with the text.
        host.click(R.id.bt_input);
        // Dismissing without Send must produce no code 10 event.
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(host.last(10));
        host.click(R.id.bt_input);
        Dialog box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.oxe_input_edit)).setText("hello");
        box.findViewById(R.id.oxe_input_send).performClick();
        assertEquals("hello", host.last(10).get("content"));

        // Releasing the main seek bar at progress 500 is expected to put the danmaku clock within
        // 100 ms of 5000 ms.
        release((SeekBar) host.view.findViewById(R.id.seekBar), 500);
        assertEquals(5000, danmaku.getCurrentTime(), 100);
        host.player.dmSeekTo(8000);
        // >= allows the danmaku clock to have run past 8000 already.
        assertTrue(danmaku.getCurrentTime() >= 8000);
        host.player.clearDanmakus();
        // Idling after the clear lets the emptied list be drawn.
        host.idle(100);
        assertEquals("[]", texts(danmaku));
        host.player.closeDanmaku();
        assertEquals(false, host.last(5).get("isOpen"));
        // Closing hides the view as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, danmaku.getVisibility());
    }

    @Test
    public void videoAdReportsItsButtonsFollowsPauseAndThenTheItemPlays() {
        // A 5 s video ad plays before the item, and the ad config adds a 100 by 50 picture ad over
        // the item.
        host.init("vad:{isShow:true,url:'" + OxeHost.AD + "',duration:5},ad:{isShow:true,w:100,h:50}");
        AdVideoView ad = host.find(AdVideoView.class);
        // No code 20 event yet; once the item starts, that event carries the item's vid.
        assertNull(host.last(20));
        host.idle(1000);
        TextView time = host.view.findViewById(R.id.oxe_ad_time);
        // One second into the 5 s ad, the label shows 4 seconds left. Pausing freezes it through 2
        // s of looper time, and after start one more second brings it to 3.
        assertEquals("4秒", time.getText().toString());
        host.player.pause();
        host.idle(2000);
        assertEquals("4秒", time.getText().toString());
        host.player.start();
        host.idle(1000);
        assertEquals("3秒", time.getText().toString());

        // The ad, its time label, back and detail each send one event, in that order, as codes 2,
        // 15, 0 and 12; the code 2 event carries ad1.
        ad.performClick();
        time.performClick();
        host.click(R.id.oxe_ad_back);
        host.click(R.id.oxe_ad_detail);
        assertEquals("[2, 15, 0, 12]", host.codes().toString());
        assertNotNull(host.last(2).get("ad1"));
        // Skipping sends code 14 as the fifth event, removes the AdVideoView and starts item A,
        // whose code 20 event carries vid va.
        host.click(R.id.oxe_ad_skip);
        host.idle(500);
        assertEquals(14, (int) host.codes().get(4));
        assertNull(host.find(AdVideoView.class));
        assertEquals("va", host.last(20).get("vid"));
        assertTrue(host.view.isPlaying());

        // The picture ad over the item.
        host.find(AdImageView.class).getChildAt(0).performClick();
        assertEquals("va", host.last(3).get("vid"));
        assertNotNull(host.last(3).get("ad"));
    }

    @Test
    public void adEndsByItselfOrByAdSkipAndNeverBlocksTheItem() {
        // An image ad of 1 s ends by itself within the 1.5 s idle: code 16 is the first event and
        // item A starts.
        host.init("vad:{isShow:true,url:'x.png',type:'image',duration:1}");
        host.idle(1500);
        assertEquals("[16]", host.codes().subList(0, 1).toString());
        assertEquals("va", host.last(20).get("vid"));

        // Clearing the list leaves only what next() causes.
        host.events.clear();
        host.player.next();
        host.idle(100);
        // next() shows the ad again before item B.
        assertNotNull(host.find(AdVideoView.class));
        // adSkip ends it without a code 14 or 16 event, and item B still starts.
        host.player.adSkip();
        host.idle(200);
        assertNull(host.last(14));
        assertNull(host.last(16));
        assertEquals("vb", host.last(20).get("vid"));
        // The finished ad stays harmless for the player's own start/pause.
        host.player.pause();
        host.player.start();
    }

    @Test
    public void adThatCannotPlayPassesOverAndAFullScreenAskedMeanwhileFollows() {
        // 10 s media that raises MEDIA_ERROR_UNKNOWN 100 ms in; registered before init so the ad
        // opens it.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, Uri.parse(BROKEN), null), broken);
        // isLandscape requests full screen while the ad is still up. After 500 ms the broken ad is
        // gone, item A has started and full screen has been applied.
        host.init("isLandscape:true,vad:{isShow:true,url:'" + BROKEN + "'}").idle(500);
        assertNull(host.find(AdVideoView.class));
        assertEquals("va", host.last(20).get("vid"));
        assertTrue(host.view.isFullScreen());
    }

    @Test
    public void customButtonsAndVipCover() {
        // One small-style button with two texts; its code is also its Integer tag, which is how it
        // is found.
        host.init("styles:[{type:'small',code:101,hidden:false,autoHidden:false,texts:['A','B'],data:{k:1},w:60,h:30}]");
        ImageTextButton button = host.view.findViewById(R.id.small_style).findViewWithTag(101);
        // Child 1 holds the text. The first text shows at first, and a click moves it on to B.
        assertEquals("A", ((TextView) button.getChildAt(1)).getText().toString());
        assertTrue(button.getBackground() instanceof GradientDrawable);
        button.performClick();
        // The click event uses the button's code as its code and carries the button's data and the
        // current item's vid.
        Map<String, Object> click = host.last(101);
        assertEquals(1, ((Map<?, ?>) click.get("data")).get("k"));
        assertEquals("va", click.get("vid"));
        assertEquals("B", ((TextView) button.getChildAt(1)).getText().toString());

        // animation:3 is expected to start an animation on the added button.
        host.player.addComponent(JSON.parseObject("{type:'full',code:102,hidden:false,animation:3,texts:['C']}"));
        View added = host.view.findViewById(R.id.auto_full_style).findViewWithTag(102);
        assertNotNull(added.getAnimation());
        // updateComponent with only type and code removes button 102 from the full-style row.
        host.player.updateComponent(JSON.parseObject("{type:'full',code:102}"));
        assertNull(host.view.findViewById(R.id.auto_full_style).findViewWithTag(102));

        // Showing the VIP cover stops playback and hiding it resumes playback; vip_login sends a
        // code 4 event.
        host.player.showVipView();
        host.idle(100);
        assertEquals(View.VISIBLE, host.view.findViewById(R.id.vip).getVisibility());
        assertFalse(host.view.isPlaying());
        host.click(R.id.vip_login);
        assertNotNull(host.last(4));
        host.player.hideVipView();
        host.idle(100);
        assertEquals(View.GONE, host.view.findViewById(R.id.vip).getVisibility());
        assertTrue(host.view.isPlaying());
    }

    @Test
    public void liveBarCarriesTheCustomButtonsAndBack() {
        // Replaces the default host with a live one: isLive true, coreType 1.
        host = new OxeHost(true);
        // No type is given, yet the button appears in the live bar's oxe_live_styles row.
        host.init("styles:[{code:201,hidden:false,texts:['Gift'],data:{g:2},w:60,h:30}]");
        host.view.findViewById(R.id.oxe_live_styles).findViewWithTag(201).performClick();
        Map<String, Object> click = host.last(201);
        assertEquals(2, ((Map<?, ?>) click.get("data")).get("g"));
        assertEquals("va", click.get("vid"));
        // Live back sends code 0 with the item's uid.
        host.click(R.id.oxe_live_back);
        assertEquals("ua", host.last(0).get("uid"));
    }

    @Test
    public void titleBarBackLoopUsersAndTime() throws Exception {
        // showMore full:true enables the More button, and its panel holds the loop switch.
        host.init("showMore:{full:true}");
        host.click(R.id.oxe_back);
        assertNotNull(host.last(0));
        host.click(R.id.oxe_more);
        host.click(R.id.oxe_loop);
        // Reflection reads BaseVideoView's private mIsLooping, so the loop state itself is checked
        // as well as the label.
        Field looping = BaseVideoView.class.getDeclaredField("mIsLooping");
        looping.setAccessible(true);
        assertEquals(true, looping.get(host.view));
        assertEquals(host.activity.getString(R.string.oxe_loop_on), text(R.id.oxe_loop));

        host.player.showUserLabel();
        assertEquals(View.VISIBLE, host.view.findViewById(R.id.oxe_users).getVisibility());
        host.player.addUser(JSON.parseObject("{userId:'u1',userName:'Ann',userAvatar:''}"));
        // updateUsers replaces the list: after u1 was added, only u2 and u3 remain, in the given
        // order.
        host.player.updateUsers(JSON.parseObject("{users:[{userId:'u2',userName:'Bob'},{userId:'u3',userName:'Cy'}]}"));
        android.view.ViewGroup users = host.view.findViewById(R.id.oxe_user_list);
        assertEquals(2, users.getChildCount());
        assertEquals("u2", users.getChildAt(0).getTag());
        host.player.updateMine(JSON.parseObject("{avatar:'',name:'Me'}"));
        assertEquals("Me", text(R.id.oxe_mine_name));
        host.player.hideUserLabel();
        assertEquals(View.GONE, host.view.findViewById(R.id.oxe_users).getVisibility());

        host.player.showTime();
        // The time and kll strings are shown exactly as given.
        host.player.updateTime(JSON.parseObject("{time:'20:00',kll:'1.2万'}"));
        assertEquals(View.VISIBLE, host.view.findViewById(R.id.oxe_time).getVisibility());
        assertEquals("20:00", text(R.id.oxe_time));
        assertEquals("1.2万", text(R.id.oxe_kll));
    }

    @Test
    public void tinyWindowAsksForPermissionThenFloatsComesBackAndCloses() {
        host.init("");
        // Without overlay permission, enterTinyWindow starts the ACTION_MANAGE_OVERLAY_PERMISSION
        // screen for a result and leaves the view in the page.
        ShadowSettings.setCanDrawOverlays(false);
        host.player.enterTinyWindow(JSON.parseObject("{x:10,y:20}"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
        assertSame(host.page, host.view.getParent());

        ShadowSettings.setCanDrawOverlays(true);
        // With permission, the view moves into exactly one TYPE_APPLICATION_OVERLAY window. x is
        // converted from dp with rounding: x 10 at density 2.0 gives (int)(20 + 0.5) = 20 px.
        host.player.enterTinyWindow(JSON.parseObject("{x:10,y:20}"));
        List<View> windows = overlays();
        assertEquals(1, windows.size());
        assertSame(windows.get(0), host.view.getParent());
        assertEquals((int) (10 * density() + 0.5f), ((WindowManager.LayoutParams) windows.get(0).getLayoutParams()).x);
        host.idle(500);
        assertTrue(host.view.isPlaying());
        // Back sends code 25 as the last event, returns the view to the page, removes the overlay
        // and hides the tiny bar.
        host.click(R.id.oxe_tiny_back);
        assertEquals(25, (int) host.codes().get(host.codes().size() - 1));
        assertSame(host.page, host.view.getParent());
        assertTrue(overlays().isEmpty());
        assertEquals(View.GONE, host.view.findViewById(R.id.oxe_tiny_bar).getVisibility());

        // Close sends a code 24 event, removes the overlay and leaves the view detached and
        // stopped.
        host.player.enterTinyWindow(JSON.parseObject("{x:0,y:0}"));
        host.click(R.id.oxe_tiny_close);
        assertNotNull(host.last(24));
        assertTrue(overlays().isEmpty());
        assertNull(host.view.getParent());
        assertFalse(host.view.isPlaying());
    }

    @Test
    public void tinyWindowBackPutsAPlayerMadeFromTheDataAttrBackInThePage() {
        // The items come only from the data attribute, not from init; the idle lets the player
        // load them.
        host = new OxeHost(false, "data", "{data:[{url:'" + OxeHost.A + "',vid:'va'}]}").idle(100);
        ShadowSettings.setCanDrawOverlays(true);
        host.player.enterTinyWindow(JSON.parseObject("{x:0,y:0}"));
        host.click(R.id.oxe_tiny_back);
        assertEquals(25, (int) host.codes().get(host.codes().size() - 1));
        assertSame(host.page, host.view.getParent());
        // Back restores the page layout's 600 px height.
        assertEquals(600, host.view.getLayoutParams().height);
    }

    @Test
    public void castFromTheTitleBarPausesAndStopsThroughTheOverlay() throws Exception {
        // A local renderer named Player TV; discovery is pointed at its loopback port with a
        // search window of 300.
        renderer = MediaRendererStandIn.start("Player TV", 60);
        DLNADeviceManager.getInstance().setSearchAddress("127.0.0.1", renderer.port());
        DLNADeviceManager.getInstance().setSearchWindow(300);
        host.init("showDlna:{full:true}");
        // No device has been chosen yet, so the code 21 event reports state error.
        host.player.showDlnaControlView();
        assertEquals("error", host.last(21).get("state"));

        host.click(R.id.oxe_cast);
        final ListView devices = host.view.findViewById(R.id.oxe_device_list);
        // Polls in real time until discovery lists Player TV and returns its position; returning
        // null keeps await waiting.
        int position = host.await(() -> {
            for (int i = 0; i < devices.getCount(); i++) {
                if ("Player TV".equals(devices.getItemAtPosition(i))) {
                    return i;
                }
            }
            return null;
        });
        // Choosing the device casts item A: the renderer receives A's URL, the control overlay
        // shows and local playback stops.
        devices.performItemClick(devices.getChildAt(position), position, position);
        host.await(() -> host.last(21) != null && "play".equals(host.last(21).get("state")));
        assertEquals(OxeHost.A, renderer.lastUri());
        assertEquals(View.VISIBLE, host.find(DlnaControlView.class).getVisibility());
        assertFalse(host.view.isPlaying());

        // Each control goes to the renderer and its reply is awaited. Play toggles the cast to
        // paused, the seek bar moves the renderer to position 20, and exit stops it so local
        // playback resumes.
        host.click(R.id.oxe_dlna_play);
        host.await(() -> "pause".equals(host.last(21).get("state")));
        assertEquals("PAUSED_PLAYBACK", renderer.state());
        release((SeekBar) host.view.findViewById(R.id.oxe_dlna_seek), 20);
        host.await(() -> renderer.position() >= 20);
        host.click(R.id.oxe_dlna_exit);
        host.await(() -> "STOPPED".equals(renderer.state()));
        host.idle(100);
        assertTrue(host.view.isPlaying());

        // Showing the control view again resumes the cast; remove() stops the renderer and hides
        // the overlay.
        host.player.showDlnaControlView();
        host.await(() -> "PLAYING".equals(renderer.state()));
        host.player.remove();
        host.await(() -> "STOPPED".equals(renderer.state()));
        assertEquals(View.GONE, host.find(DlnaControlView.class).getVisibility());
    }

    /**
     * Joins the visible danmaku texts with List.toString, for example "[first, later]", so one
     * assert compares them all.
     */
    private static String texts(MDanmakuView danmaku) {
        List<String> texts = new ArrayList<>();
        for (BaseDanmaku d : danmaku.getVisibleDanmakus()) {
            texts.add(d.text.toString());
        }
        return texts.toString();
    }

    /**
     * Calls the registered listener's onStopTrackingTouch after setProgress, as a finger lift
     * would; setProgress alone reaches only onProgressChanged.
     */
    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private String text(int id) {
        return ((TextView) host.view.findViewById(id)).getText().toString();
    }

    /** The overlay windows shown now. */
    private List<View> overlays() {
        // Reads the application context's WindowManager through its Robolectric shadow and keeps
        // only TYPE_APPLICATION_OVERLAY views, leaving out the Activity's own window.
        WindowManager wm = (WindowManager) host.activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(v);
            }
        }
        return overlays;
    }

    private float density() {
        // Converts the dp offsets given to enterTinyWindow into pixels.
        return host.activity.getResources().getDisplayMetrics().density;
    }
}

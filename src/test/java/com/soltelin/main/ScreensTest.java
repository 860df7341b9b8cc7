/*
 * Exercises single screens through Robolectric, using the test server, the main activity and the
 * service inherited from AppTest: the share-in dialog, settings, the drawer's info, rating, donate
 * and sniffer entries, the foreground notification and the naming of added tasks. The helpers
 * chain together. drawerItem fires a navigation-menu item and returns the intent it started. open
 * checks that intent's target class and builds that activity from it. pick clicks a row in the
 * latest list dialog. The assertions read shared state such as the static
 * PageFragment.downloadEntries, the latest dialog and the latest toast, so each check sees only
 * what the most recent action produced.
 */
package com.soltelin.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.SpannableString;
import android.support.design.widget.NavigationView;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.soltelin.browser.BrowserWebViewActivity;
import com.soltelin.myutils.SPUtils;
import com.soltelin.navigation.DeveloperActivity;
import com.soltelin.navigation.QuestionActivity;
import com.soltelin.navigation.RatingActivity;
import com.soltelin.navigation.SettingActivity;
import com.soltelin.navigation.TeachActivity;
import com.soltelin.xdownloader.DownloadEntry;
import com.soltelin.xdownloader.DownloadEntry2;
import com.soltelin.xdownloader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share-in, settings, info screens, rating, donate, sniffer, notification. */
public class ScreensTest extends AppTest {

    /**
     * Runs the menu action directly rather than tapping the drawer, so the drawer need not be
     * open. The return is null when the item started no activity, so callers that only expect a
     * toast or dialog ignore it.
     */
    Intent drawerItem(int id) {
        NavigationView nav = (NavigationView) main.get().findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if the drawer item launched a different screen. Otherwise the very same
        // intent is replayed, so its data and extras reach the built activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void pick(int position) {
        // The cast means only dialogs built as the support-library AlertDialog can be picked from.
        // The row view is made from the adapter, and the position is passed as both position and
        // id.
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Expects exactly one task in the static list when the dialog opens, so the caller clears that
     * list between calls. After OK, waits for the file named after the URL's last path segment and
     * compares it byte for byte with the served body.
     */
    void shareIn(Intent intent, String url, byte[] body) throws Exception {
        MyDialog dialog = Robolectric.buildActivity(MyDialog.class, intent).setup().get();
        assertEquals(url, ((EditText) dialog.findViewById(R.id.et_url)).getText().toString());
        assertEquals("restored before the add", 1, PageFragment.downloadEntries.size());
        dialog.findViewById(R.id.bt_ok).performClick();
        String name = url.substring(url.lastIndexOf('/') + 1);
        await("shared link downloaded", () -> finished(name));
        assertArrayEquals(body, Files.readAllBytes(saved(name).toPath()));
    }

    @Test
    public void linksSharedFromOtherAppsAreDownloaded() throws Exception {
        String old = server.put("/old.mp4", "video/mp4", new byte[10]);
        // Seeds an earlier task stored with status 5, the value the selection tests use for saved
        // paused tasks. Its URL is offered again below to check the duplicate refusal.
        DownloadEntry saved = new DownloadEntry(old, "mp4", "old.mp4", 1, saved("").getPath() + "/");
        saved.status = 5;
        saved.save();
        // Different seeds give two distinct but reproducible bodies, so a mix-up between the two
        // downloads fails the byte comparison.
        byte[] viewed = TestServer.random(100000, 30), sent = TestServer.random(80000, 31);
        String viewUrl = server.put("/v.mp4", "video/mp4", viewed);
        String sendUrl = server.put("/s.mp4", "video/mp4", sent);

        shareIn(new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl)), viewUrl, viewed);
        PageFragment.downloadEntries.clear();
        // ACTION_SEND carries the link as a text/plain extra. Wrapping it in a SpannableString
        // checks that a styled CharSequence still yields the plain URL in the address field.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, new SpannableString(sendUrl));
        shareIn(send, sendUrl, sent);

        // The old URL is already stored, so confirming is refused and only a toast results.
        MyDialog again = Robolectric.buildActivity(MyDialog.class, new Intent(Intent.ACTION_VIEW, Uri.parse(old))).setup().get();
        again.findViewById(R.id.bt_ok).performClick();
        assertEquals("该任务已存在", ShadowToast.getTextOfLatestToast());
        // Registered with a null type, so the server sends no Content-Type header. The dialog
        // reports the failure by toast, and the test waits because the check goes over the
        // network.
        String untyped = server.put("/untyped", null, new byte[10]);
        Robolectric.buildActivity(MyDialog.class, new Intent(Intent.ACTION_VIEW, Uri.parse(untyped))).setup().get()
                .findViewById(R.id.bt_ok).performClick();
        await("no content type", () -> "获取文件类型失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsAreStoredShownAgainAndUsedByTheDialog() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The defaults shown before any choice are 3 tasks and 5 threads, and the player switch
        // starts on.
        assertEquals("(3)", ((TextView) s.findViewById(R.id.tv_setting_3_2)).getText().toString());
        assertEquals("(5)", ((TextView) s.findViewById(R.id.tv_setting_4_2)).getText().toString());
        Switch player = (Switch) s.findViewById(R.id.switchPlayer);
        assertTrue(player.isChecked());

        s.findViewById(R.id.tv_setting_3).performClick();
        // Row 1 of the task-count list stores "2" and row 6 of the thread list stores "7", as the
        // SPUtils reads below confirm.
        pick(1);
        s.findViewById(R.id.tv_setting_4).performClick();
        pick(6);
        player.setChecked(false);
        // The default passed to SPUtils.get also fixes the type read: strings for the two counts,
        // a boolean for the player flag.
        assertEquals("2", SPUtils.get(app, "task_num", "3"));
        assertEquals("7", SPUtils.get(app, "thread_num", "5"));
        assertEquals(false, SPUtils.get(app, "myPlayer", true));

        s.findViewById(R.id.ll_setting_1).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        String path = saved("").getPath();
        // The save-path dialog lists the folder downloads go to as card 1 with its free and total
        // space. Choosing that item writes the card's label back to the settings row.
        assertEquals("the folder downloads go to", "存储卡1（" + path + "）", ((TextView) card.findViewById(R.id.tv_save_path_10)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.tv_save_path_110)).getText().toString().contains("可用，共"));
        card.findViewById(R.id.dialog1_item1).performClick();
        assertEquals("存储卡1", ((TextView) s.findViewById(R.id.tv_setting_1_2)).getText().toString());

        // A fresh instance shows the choices were persisted rather than only kept in the old
        // views. A new dialog then prefills its thread field with the stored 7.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("(2)", ((TextView) reopened.findViewById(R.id.tv_setting_3_2)).getText().toString());
        assertEquals("(7)", ((TextView) reopened.findViewById(R.id.tv_setting_4_2)).getText().toString());
        assertFalse(((Switch) reopened.findViewById(R.id.switchPlayer)).isChecked());
        MyDialog dialog = Robolectric.buildActivity(MyDialog.class).setup().get();
        ((EditText) dialog.findViewById(R.id.et_url)).setText("http://127.0.0.1/x.mp4");
        assertEquals("7", ((EditText) dialog.findViewById(R.id.et_thread_count)).getText().toString());
    }

    @Test
    public void infoScreensOpenFromTheDrawerAndCloseWithBackButtonAndKey() {
        launch();
        // Each row holds the drawer item, the expected screen class and that screen's back-button
        // id. Two screens use the same id.
        Object[][] screens = {{R.id.nav_menu_teach, TeachActivity.class, R.id.imgView_back2},
                {R.id.nav_menu_question, QuestionActivity.class, R.id.imgView_back3},
                {R.id.nav_menu_developer, DeveloperActivity.class, R.id.imgView_back3}};
        for (Object[] screen : screens) {
            Intent intent = drawerItem((Integer) screen[0]);
            @SuppressWarnings("unchecked")
            Activity a = open((Class<Activity>) screen[1], intent);
            a.findViewById((Integer) screen[2]).performClick();
            assertTrue(a.isFinishing());
            // Reopened from the same intent because the first instance is already finishing, so
            // the hardware back key can be checked on a live one.
            a = open((Class<Activity>) screen[1], intent);
            SelectionTest.pressBack(a);
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void ratingSharesAndRatesOrSaysThereIsNoMarket() {
        launch();
        RatingActivity rating = open(RatingActivity.class, drawerItem(R.id.nav_menu_rating));
        // Both the share icon and the share button must open a chooser that wraps the real share
        // intent in EXTRA_INTENT.
        for (int id : new int[]{R.id.share_iv, R.id.share_btn}) {
            rating.findViewById(id).performClick();
            Intent chooser = shadowOf(rating).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi，我正在使用"));
        }
        // With activity checking on, an intent that no installed app resolves is not just
        // recorded. With no market registered, both the rate button and the update drawer item
        // fall back to the same toast.
        shadowOf(app).checkActivities(true);
        rating.findViewById(R.id.rate_btn).performClick();
        assertEquals("您未安装任何应用市场！", ShadowToast.getTextOfLatestToast());
        drawerItem(R.id.nav_menu_update);
        assertEquals("您未安装任何应用市场！", ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        rating.findViewById(R.id.rate_btn).performClick();
        assertEquals(market.getData(), shadowOf(rating).getNextStartedActivity().getData());
        assertEquals(market.getData(), drawerItem(R.id.nav_menu_update).getData());
    }

    @Test
    public void donateButtonsOpenQqAndAlipayOnlyWhenInstalled() {
        launch();
        // The donate item opens a dialog, not an activity, so its buttons are read from the latest
        // dialog.
        drawerItem(R.id.nav_menu_money);
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.btn_qq).performClick();
        assertEquals("未检测到QQ！", ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.btn_alipay).performClick();
        assertEquals("未检测到支付宝！", ShadowToast.getTextOfLatestToast());
        // While neither app is installed, both buttons only toast and no activity is started.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Installing packages under these two names is all that switches the buttons to launching.
        // Each launch is told apart by the scheme of its data URI.
        for (String pkg : new String[]{"com.tencent.mobileqq", "com.eg.android.AlipayGphone"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        drawerItem(R.id.nav_menu_money);
        pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.btn_qq).performClick();
        assertEquals("mqqwpa", shadowOf(main.get()).getNextStartedActivity().getData().getScheme());
        pay.findViewById(R.id.btn_alipay).performClick();
        assertEquals("alipayqr", shadowOf(main.get()).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void snifferCollectsMediaUrlsAndHandsOneToTheDialog() {
        launch();
        BrowserWebViewActivity browser = open(BrowserWebViewActivity.class, drawerItem(R.id.nav_menu_sniffer));
        EditText address = (EditText) browser.findViewById(R.id.et_address);
        address.setText("127.0.0.1/page.html");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        WebView web = (WebView) browser.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/page.html", shadowOf(web).getLastLoadedUrl());

        // Five requests: an m3u8 with a query that appears twice, a stylesheet, an upper-case MP4
        // and an mp3. The count of 3 means the repeat and the stylesheet are dropped, while case
        // and query strings do not hide media.
        for (String url : new String[]{"http://127.0.0.1/a/v.m3u8?k=1", "http://127.0.0.1/style.css",
                "http://127.0.0.1/b.MP4", "http://127.0.0.1/a/v.m3u8?k=1", "http://127.0.0.1/c.mp3"}) {
            // Calls the client's interception hook directly, as the WebView would for each
            // subresource it fetches.
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
        }
        // Lets updates posted from the interception calls reach the label before it is read.
        pump(() -> true, 0);
        TextView found = (TextView) browser.findViewById(R.id.btn_sniffed);
        assertEquals("嗅探到3个资源", found.getText().toString());
        found.performClick();
        // Row 1 is the MP4, so rows keep the order in which URLs were first seen.
        pick(1);
        MyDialog dialog = open(MyDialog.class, shadowOf(browser).getNextStartedActivity());
        assertEquals("http://127.0.0.1/b.MP4", ((EditText) dialog.findViewById(R.id.et_url)).getText().toString());
    }

    static WebResourceRequest request(final String url) {
        // A minimal GET for a subresource with no headers; only getUrl carries data.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void serviceRunsInTheForegroundWithANotificationThatOpensTheList() {
        launch();
        // Launching starts the service in the foreground. Its notification's content intent
        // targets ListActivity.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("X下载器", shadowOf(n).getContentTitle());
        assertEquals("点击进入程序", shadowOf(n).getContentText());
        assertEquals(R.mipmap.ic_launcher_foreground, n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());

        // The top-right button opens a popup menu with two items.
        main.get().findViewById(R.id.right_top).performClick();
        assertEquals(2, org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
    }

    @Test
    public void addedNamesLoseIllegalCharactersAndRepeatsGetATimePrefix() {
        String url = server.put("/n/movie.mp4", "video/mp4", TestServer.random(100000, 32));
        // A finished record with the same name makes the new download's name a repeat.
        DownloadEntry2 done = new DownloadEntry2();
        done.name = "movie.mp4";
        done.save();
        launch();
        // About 49 chunks of 2048 bytes, each followed by a one-second sleep, keep the transfer
        // running while the name is checked.
        server.delay = 1000;
        add(url);
        await("added", () -> entry(url) != null);
        // The prefix is 13 digits and an underscore, the width of a millisecond timestamp.
        assertTrue(entry(url).name, entry(url).name.matches("\\d{13}_movie\\.mp4"));

        String other = server.put("/n/other.mp4", "video/mp4", TestServer.random(100000, 33));
        MyDialog dialog = openDialog(other);
        ((EditText) dialog.findViewById(R.id.et_file_name)).setText("a b:c*?<|>.mp4");
        // From "a b:c*?<|>.mp4" the spaces and the characters : * ? < | > are removed, leaving
        // abc.mp4.
        ok(dialog);
        await("added", () -> entry(other) != null);
        assertEquals("abc.mp4", entry(other).name);
    }
}

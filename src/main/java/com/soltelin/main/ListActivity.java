/*
 * Main screen of the download app: it hosts a tabbed ViewPager of download pages, a side
 * navigation drawer and two top-bar buttons. onCreate wires up the views and the drawer's item
 * handler. On Android 6.0 and later it also asks for storage access, and the screen closes if the
 * first permission is refused. The toolbar views and the last created instance are kept in public
 * static fields, so other classes can reach them. onKeyDown uses these fields, plus static state
 * on PageFragment, to leave selection mode on Back; otherwise Back needs two presses within two
 * seconds to finish.
 */
package com.soltelin.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.soltelin.browser.BrowserWebViewActivity;
import com.soltelin.myutils.ToastUtil;
import com.soltelin.navigation.DeveloperActivity;
import com.soltelin.navigation.QuestionActivity;
import com.soltelin.navigation.RatingActivity;
import com.soltelin.navigation.SettingActivity;
import com.soltelin.navigation.TeachActivity;
import com.soltelin.xdownloader.DownloadEntry;
import com.soltelin.xdownloader.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Handles clicks for the two top-bar buttons itself, choosing the action by view id in onClick.
 */
public class ListActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;
    /**
     * Set to the newest instance in onCreate and never cleared here, so it points at whichever
     * ListActivity was created last.
     */
    public static ListActivity listActivity;

    private DrawerLayout mDrawerLayout;

    private NavigationView navView;

    /**
     * Static so code outside this activity can switch the top bar's look; onKeyDown restores the
     * normal look.
     */
    public static LinearLayout left_top;
    public static LinearLayout right_top;
    public static TextView tv_title;
    public static TextView tv_title1;

    public static Button bt_select;
    public static ImageView iv_back;

    // SD卡读写权限
    private final String[] PERMISSION_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Order matters: setContentView must run before any findViewById. initViewPager runs before
     * the top-bar views are looked up, but it only needs the pager and tab views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ListActivity", "----onCreate----");
        super.onCreate(savedInstanceState);
        mContext = this;
        // Published before the views are bound, so the static view fields below stay null until
        // their findViewById lines run.
        listActivity = this;
        setContentView(R.layout.activity_main);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.nav_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        initViewPager();
        left_top = findViewById(R.id.left_top);
        right_top = findViewById(R.id.right_top);
        // Alpha 0 makes the backgrounds of both top buttons fully transparent while they stay
        // clickable.
        left_top.getBackground().setAlpha(0);
        right_top.getBackground().setAlpha(0);
        left_top.setOnClickListener(this);
        right_top.setOnClickListener(this);

        tv_title = findViewById(R.id.tv_title);
        tv_title1 = findViewById(R.id.tv_title1);
        iv_back = findViewById(R.id.iv_back);
        bt_select = findViewById(R.id.bt_select);

        // The calls run in sequence, so the last one decides which entry the drawer marks as
        // checked.
        navView.setCheckedItem(R.id.nav_menu_setting);
        navView.setCheckedItem(R.id.nav_menu_teach);
        navView.setCheckedItem(R.id.nav_menu_question);
        navView.setCheckedItem(R.id.nav_menu_developer);
        navView.setCheckedItem(R.id.nav_menu_rating);
        navView.setCheckedItem(R.id.nav_menu_money);
        navView.setCheckedItem(R.id.nav_menu_update);
        navView.setCheckedItem(R.id.nav_menu_sniffer);
        // Most entries close the drawer and open another screen with the shared enter animation;
        // the pay and update entries leave the drawer open.
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_menu_setting:
                        mDrawerLayout.closeDrawers();
                        Intent intent_setting = new Intent(ListActivity.this, SettingActivity.class);
                        startActivity(intent_setting);
                        overridePendingTransition(R.anim.activity_enter, 0);
                        break;
                    case R.id.nav_menu_teach:
                        mDrawerLayout.closeDrawers();
                        Intent intent_teach = new Intent(ListActivity.this, TeachActivity.class);
                        startActivity(intent_teach);
                        overridePendingTransition(R.anim.activity_enter, 0);
                        break;
                    case R.id.nav_menu_question:
                        mDrawerLayout.closeDrawers();
                        Intent intent = new Intent(ListActivity.this, QuestionActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_enter, 0);
                        break;
                    case R.id.nav_menu_developer:
                        mDrawerLayout.closeDrawers();
                        Intent intent_developer = new Intent(ListActivity.this, DeveloperActivity.class);
                        startActivity(intent_developer);
                        overridePendingTransition(R.anim.activity_enter, 0);
                        break;
                    case R.id.nav_menu_money:
                        // The dialog is shown before its window is fetched and its content
                        // replaced, because AlertDialog sets up its own content during the first
                        // show and would replace anything set earlier.
                        final AlertDialog alertDialog_money = new AlertDialog.Builder(mContext).create();
                        alertDialog_money.show();
                        final Window window_money = alertDialog_money.getWindow();
                        if (window_money != null) {
                            LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.alert_dialog_pay, null);
                            ll.findViewById(R.id.btn_qq).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // This button does not dismiss the dialog, so it stays open
                                    // after the toast or behind the launched app.
                                    if (MyQQPayUtil.hasInstalledQQClient(mContext)) {
                                        Toast.makeText(mContext, "跳转中...", Toast.LENGTH_SHORT).show();
                                        MyQQPayUtil.startQQClient((Activity) mContext, "mqqwpa://im/chat?chat_type=wpa&uin=10000");
                                    } else {
                                        Toast.makeText(mContext, "未检测到QQ！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            ll.findViewById(R.id.btn_alipay).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (MyALiPayUtil.hasInstalledAlipayClient(mContext)) {
                                        Toast.makeText(mContext, "跳转支付宝中...", Toast.LENGTH_SHORT).show();
                                        MyALiPayUtil.startAlipayClient((Activity) mContext, "HTTPS://QR.ALIPAY.COM/PAYMENT_CODE_PLACEHOLDER");
                                    } else {
                                        Toast.makeText(mContext, "未检测到支付宝！", Toast.LENGTH_SHORT).show();
                                    }
                                    // Runs in both branches, so the dialog closes whether or not
                                    // the client was found.
                                    alertDialog_money.dismiss();
                                }
                            });
                            window_money.setContentView(ll);
                        }
                        break;
                    case R.id.nav_menu_rating:
                        mDrawerLayout.closeDrawers();
                        Intent intent_rating = new Intent(ListActivity.this, RatingActivity.class);
                        startActivity(intent_rating);
                        overridePendingTransition(R.anim.activity_enter, 0);
                        break;
                    case R.id.nav_menu_update:
                        // If no installed app can handle the market URI, startActivity throws, and
                        // the catch shows a toast instead of crashing.
                        try {
                            Intent intent_update = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName()));
                            // NEW_TASK starts the store app in its own task rather than on top of
                            // this one.
                            intent_update.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent_update);
                        } catch (Exception e) {
                            Log.e("error", e.getMessage());
                            ToastUtil.showToast((Activity) mContext, "您未安装任何应用市场！");
                        }
                        break;
                    case R.id.nav_menu_sniffer:
                        mDrawerLayout.closeDrawers();
                        // Opened without overridePendingTransition, so this screen uses the system
                        // default animation.
                        Intent intent_ser = new Intent(ListActivity.this, BrowserWebViewActivity.class);
                        startActivity(intent_ser);
                        break;
                    default:
                        break;
                }
                // Returning true for every id, unknown ones included, tells NavigationView to show
                // the tapped item as selected.
                return true;
            }
        });

        // 版本限制,6.0以上需要sdk请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(mContext, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Requests both read and write access under request code 1, though only write access
            // is checked first; onRequestPermissionsResult matches on that code.
            ActivityCompat.requestPermissions((Activity) mContext, PERMISSION_STORAGE, 1);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // 若请求被拒绝，提示用户后finish程序
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Only the first result is examined, which is the write permission listed first in
            // PERMISSION_STORAGE. A denial ends this activity, while an empty result array leaves
            // it running.
            Toast.makeText(mContext, "拒绝权限将无法使用程序", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The adapter must be set on the pager before setupWithViewPager, because the tab layout
     * builds its tabs and titles from that adapter.
     */
    private void initViewPager() {
        Log.d("ListActivity", "----initViewPager----");
        SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());

        ViewPager pager = findViewById(R.id.viewpager);
        pager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.skin_sliding_tabs);
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public void onClick(View v) {
        Log.d("ListActivity", "----onClick----");
        switch (v.getId()) {
            case R.id.left_top:
                // START opens the drawer from the leading edge, which is the left in left-to-right
                // layouts.
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.right_top:
                showMenu(v);
                break;
            default:
                break;
        }
    }

    /**
     * Pause all and start all act on the download manager held statically by PageFragment, not on
     * anything owned by this activity.
     */
    private void showMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(mContext, v);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
        popupMenu.show();

        // The listener is attached right after show(); clicks are delivered later on the same
        // thread, so none are missed.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.pauseAll:
                        PageFragment.downloadManager.pauseAll();
                        break;
                    case R.id.startAll:
                        PageFragment.downloadManager.recoverAll();
                        break;
                    default:
                        break;
                }
                // Consumes the click for any id, including ones not handled above.
                return true;
            }
        });
    }

    /**
     * Time in ms of the last Back press that showed the exit hint. Starting at 0 makes the first
     * press always show the hint.
     */
    long startTime = 0;

    /**
     * Back is consumed in two cases: an open drawer is closed, or selection mode is left.
     * Otherwise it falls through to the default handling, which leads to onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawerLayout.isDrawerOpen(navView)) {
                mDrawerLayout.closeDrawers();
                return true;
            }

            // Restores the normal top bar. The menu buttons and main title become visible, and the
            // back arrow, second title and select button are hidden.
            if (PageFragment.adapter.showFlag) {
                left_top.setVisibility(View.VISIBLE);
                iv_back.setVisibility(View.GONE);
                tv_title.setVisibility(View.VISIBLE);
                tv_title1.setVisibility(View.GONE);
                right_top.setVisibility(View.VISIBLE);
                bt_select.setVisibility(View.GONE);

                // Clearing every isChecked flag drops the current selection before the mode is
                // switched off. The null check covers a list that has not been loaded.
                if (PageFragment.downloadEntries != null) {
                    for (DownloadEntry entry : PageFragment.downloadEntries)
                        entry.isChecked = false;
                }
                PageFragment.adapter.showFlag = false;
                // Rebinds the list now that showFlag is false, so the rows are drawn with
                // selection mode off.
                PageFragment.adapter.notifyDataSetChanged();
                PageFragment.mBottomBar.setVisibility(View.GONE);
                PageFragment.btn_fab.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Example: a press at 10,000 ms shows the hint and stores 10,000. A second press at 11,500
        // gives 1,500, under 2,000, and finishes. A press at 12,500 instead gives 2,500, so the
        // hint shows again and the timer restarts.
        if ((currentTime - startTime) >= 2000) {
            Toast.makeText(mContext, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            startTime = currentTime;
        } else {
            finish();
        }
    }

    /**
     * The analytics agent gets resume and pause from the matching lifecycle callbacks, so each
     * visible period of this screen is bracketed by a pair of calls.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }

}

/*
 * Shows the shared download list, lets the user add, pause, resume, restart and delete tasks, and
 * reflects progress reported by the download manager. The static downloadEntries list is the
 * single source for the rows. onCreate fills it from the database once, the adapter draws it, and
 * the click handlers, the DataWatcher and removeItem change it and then call notifyDataSetChanged.
 * A new task starts at the fab, goes through a dialog whose result comes back in onActivityResult,
 * and is then checked over the network on a worker thread. Only after that is it added on the main
 * thread. Selection mode is driven by adapter.showFlag and switches ListActivity's header views,
 * the bottom bar and the fab together.
 */
package com.soltelin.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltelin.circleprogress.CircleProgress;
import com.soltelin.myutils.SPUtils;
import com.soltelin.myutils.ToastUtil;
import com.soltelin.xdownloader.DataWatcher;
import com.soltelin.xdownloader.DownloadEntry;
import com.soltelin.xdownloader.DownloadEntry2;
import com.soltelin.xdownloader.DownloadManager;
import com.soltelin.xdownloader.DownloadService;
import com.soltelin.xdownloader.R;
import com.soltelin.xdownloader.Syso;
import com.soltelin.xdownloader.Trace;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.litepal.crud.DataSupport;

/**
 * Serves as the click listener for both bottom-bar buttons, so onClick tells them apart by view
 * id. The list, adapter, manager, bar and fab are static, so they outlive any one fragment
 * instance and can be reached by other classes.
 */
public class PageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 专用于装下载列表的 实体类
     */
    public static ArrayList<DownloadEntry> downloadEntries = new ArrayList<DownloadEntry>();

    /**
     * Visible only while selection mode is on. Every place that sets showFlag also shows or hides
     * this bar and the fab as a pair.
     */
    public static RelativeLayout mBottomBar;
    public static FloatingActionButton btn_fab;

    private ListView downloadLsv;
    /**
     * Null until onViewCreated runs. removeItem checks for this before it refreshes the list.
     */
    public static DownloadAdapter adapter;
    /**
     * Set in onCreate. The click handlers and onResume/onPause use it, so it must be set before
     * the view exists.
     */
    public static DownloadManager downloadManager;//下载 管理类

    /**
     * Bound in onViewCreated. Their colour and clickability follow getCheckedNum: they are grey
     * and inert at zero checked rows, and active otherwise.
     */
    Button btnReload;
    TextView txvSelectedNum;
    Button btnDelete;

    public static PageFragment newInstance() {
        Log.e("2019", "newInstance method");
        return new PageFragment();
    }

    /**
     * The database is read only when the static list is empty. Because the list outlives the
     * fragment, a recreated fragment keeps the in-memory entries and does not load them twice.
     */
    @Override
    public void onCreate(Bundle save) {
        Log.e("2019", "onCreate");
        super.onCreate(save);

        //第一次去数据库去读，以后就交给列表了。此为 DownloadEntry（存放任务信息等对象）列表
        List<DownloadEntry> list = DataSupport.findAll(DownloadEntry.class);
        if (downloadEntries.size() == 0 && list != null) {

            // Duplicates are removed under whatever equality DownloadEntry defines, and the last
            // occurrence wins. For rows [A1, B, A2] where A1 equals A2, the backward pass keeps A2
            // and B and rejects A1, giving [A2, B].
            Set<DownloadEntry> mySet = new HashSet<>();
            List<DownloadEntry> databaseEntries = new ArrayList<>();
            //去重
            for (int i = list.size() - 1; i >= 0; i--) {
                if (mySet.add(list.get(i))) {//如果添加成功（表明没有这个对象）,则加入到新的list中
                    databaseEntries.add(list.get(i));
                }
            }
            //倒序装好列表
            for (int i = databaseEntries.size() - 1; i >= 0; i--) {
                // Reversing again gives the entries in their original relative order. In the
                // example [A2, B] becomes [B, A2], and that result is appended to the list.
                downloadEntries.add(databaseEntries.get(i));
            }
        }

        downloadManager = DownloadManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("2019", "onCreateView");
        return inflater.inflate(R.layout.activity_fragment1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Log.e("2019", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // A new adapter is created for each created view. Its showFlag therefore starts false, so
        // selection mode never carries over a view recreation.
        downloadLsv = view.findViewById(R.id.list);

        adapter = new DownloadAdapter(getActivity());
        downloadLsv.setAdapter(adapter);
        // In selection mode a tap toggles the row's check mark. Otherwise it pauses a task with
        // status 4 or 2, or resumes one with status 5 or 8, and any other status is ignored.
        downloadLsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Syso.print("--------------------------------------------进入了onItemClick方法---------------------------------------------");
                if (adapter.showFlag) {
                    // The row index is used directly as the list index, because the adapter maps
                    // each position one to one onto downloadEntries.
                    downloadEntries.get(position).isChecked = !downloadEntries.get(position).isChecked;
                    adapter.notifyDataSetChanged();
                    refreshText();//刷新文本显示

                    // Recomputed after every toggle, so unchecking the last row greys out both
                    // buttons and stops them responding.
                    if (getCheckedNum() == 0) {
                        btnReload.setTextColor(Color.GRAY);
                        btnDelete.setTextColor(Color.GRAY);
                        btnReload.setClickable(false);
                        btnDelete.setClickable(false);
                    } else {
                        btnReload.setTextColor(Color.argb(255, 0, 170, 255));
                        btnDelete.setTextColor(Color.RED);
                        btnReload.setClickable(true);
                        btnDelete.setClickable(true);
                    }
                } else {
                    Log.e("mmm", String.valueOf(downloadEntries.size()));
                    DownloadEntry downloadEntry = downloadEntries.get(position);
                    if (downloadEntry.status == 4 || downloadEntry.status == 2) {//如果模型正在下载中或者等待下载，就暂停
                        downloadManager.pause(downloadEntry);
                        // The speed text changes here, but no refresh is called, so the row shows
                        // it at the next notifyDataSetChanged.
                        downloadEntry.speed = "已暂停";
                    } else if (downloadEntry.status == 5 || downloadEntry.status == 8) {//如果模型暂停或者是异常状态，则要开始恢复下载（可以通过断点续传）
                        downloadManager.resume(downloadEntry);
                    }//其他的状态不做任何修改
                }
            }
        });
        // A long press only acts outside selection mode. It enters the mode with the pressed row
        // already checked, so the count starts at one.
        downloadLsv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!adapter.showFlag) {//如果现在是 非选择状态，那么就 改成 选择状态,并且选中当前点击的项目
                    ListActivity.left_top.setVisibility(View.GONE);
                    ListActivity.iv_back.setVisibility(View.VISIBLE);
                    ListActivity.tv_title.setVisibility(View.GONE);
                    ListActivity.tv_title1.setVisibility(View.VISIBLE);
                    ListActivity.right_top.setVisibility(View.GONE);
                    ListActivity.bt_select.setVisibility(View.VISIBLE);

                    // This back listener is set again each time selection mode is entered, and it
                    // replaces the earlier one. It restores the normal header, clears every check
                    // and leaves selection mode.
                    ListActivity.iv_back.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ListActivity.left_top.setVisibility(View.VISIBLE);
                            ListActivity.iv_back.setVisibility(View.GONE);
                            ListActivity.tv_title.setVisibility(View.VISIBLE);
                            ListActivity.tv_title1.setVisibility(View.GONE);
                            ListActivity.right_top.setVisibility(View.VISIBLE);
                            ListActivity.bt_select.setVisibility(View.GONE);

                            // The guard means a second press after the mode has already been left
                            // does not reset anything again.
                            if (adapter.showFlag) {
                                for (DownloadEntry e : downloadEntries) {
                                    e.isChecked = false;
                                }
                                adapter.showFlag = false;
                                adapter.notifyDataSetChanged();
                                mBottomBar.setVisibility(View.GONE);
                                btn_fab.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    // The toggle decides by the button's current text. When it reads "全选" it
                    // checks every row and changes its label, and otherwise it unchecks every row
                    // and changes the label back.
                    ListActivity.bt_select.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String select = ListActivity.bt_select.getText().toString();
                            if (select.equals("全选")) {//全选
                                ListActivity.bt_select.setText("全不选");
                                for (DownloadEntry e : downloadEntries) {
                                    e.isChecked = true;
                                }
                                adapter.notifyDataSetChanged();
                                refreshText();
                                if (getCheckedNum() == 0) {
                                    btnReload.setTextColor(Color.GRAY);
                                    btnDelete.setTextColor(Color.GRAY);
                                    btnReload.setClickable(false);
                                    btnDelete.setClickable(false);
                                } else {
                                    btnReload.setTextColor(Color.argb(255, 0, 170, 255));
                                    btnDelete.setTextColor(Color.RED);
                                    btnReload.setClickable(true);
                                    btnDelete.setClickable(true);
                                }
                            } else {//全不选
                                ListActivity.bt_select.setText("全选");
                                for (DownloadEntry e : downloadEntries) {
                                    e.isChecked = false;
                                }
                                adapter.notifyDataSetChanged();
                                refreshText();
                                if (getCheckedNum() == 0) {
                                    btnReload.setTextColor(Color.GRAY);
                                    btnDelete.setTextColor(Color.GRAY);
                                    btnReload.setClickable(false);
                                    btnDelete.setClickable(false);
                                } else {
                                    btnReload.setTextColor(Color.argb(255, 0, 170, 255));
                                    btnDelete.setTextColor(Color.RED);
                                    btnReload.setClickable(true);
                                    btnDelete.setClickable(true);
                                }
                            }
                        }
                    });

                    // This is set before showFlag and the refresh, so the first redraw in
                    // selection mode already shows the pressed row as checked.
                    downloadEntries.get(position).isChecked = true;
                    adapter.showFlag = true;
                    adapter.notifyDataSetChanged();

                    //隐藏按钮
                    btn_fab.clearAnimation();
                    // clearAnimation drops any rotation kept by fillAfter before the fab is
                    // hidden.
                    btn_fab.setVisibility(View.GONE);
                    mBottomBar.setVisibility(View.VISIBLE);
                    refreshText();
                    if (getCheckedNum() == 0) {
                        btnReload.setTextColor(Color.GRAY);
                        btnDelete.setTextColor(Color.GRAY);
                        btnReload.setClickable(false);
                        btnDelete.setClickable(false);
                    } else {
                        btnReload.setTextColor(Color.argb(255, 0, 170, 255));
                        btnDelete.setTextColor(Color.RED);
                        btnReload.setClickable(true);
                        btnDelete.setClickable(true);
                    }
                }
                // Returning true consumes the long press, so the item click listener does not also
                // toggle the same row.
                return true;
            }
        });

        btn_fab = view.findViewById(R.id.btn_fab);

        btn_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fab turns to -45 degrees and stays there, because getRotateAnimation uses
                // fillAfter. onActivityResult turns it back on a successful result.
                btn_fab.startAnimation(getRotateAnimation(0, -45));
                //startActivityForResult() 需要结果返回码，requestcode场合用
                Intent intent = new Intent(getActivity(), MyDialog.class);
                // Request code 99 is the one onActivityResult checks for, together with result
                // code 88.
                startActivityForResult(intent, 99);
            }
        });

        //在这里绑定底边栏和xml中的两个按钮。
        mBottomBar = view.findViewById(R.id.bottomBar);
        // The bar starts hidden and appears only when a long press enters selection mode.
        mBottomBar.setVisibility(View.GONE);
        btnReload = view.findViewById(R.id.btnReload);
        txvSelectedNum = view.findViewById(R.id.txvSelectedNum);
        btnDelete = view.findViewById(R.id.btnDelete);
        // Both buttons route to this fragment's onClick.
        btnReload.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
    }

    /**
     * Both branches collect the checked rows first, refuse to act if any of them has status 4, and
     * then leave selection mode. Reload removes the rows and re-adds fresh entries that download
     * again. Delete removes the rows and their files for good.
     */
    @Override
    public void onClick(View view) {
        ArrayList<DownloadEntry> list;
        int i = view.getId();
        if (i == R.id.btnReload) {
            list = new ArrayList<>();
            for (DownloadEntry de : downloadEntries) {
                if (de.isChecked) {
                    list.add(de);
                }
            }
            // The check runs before anything is removed. A single task with status 4 therefore
            // leaves the list, the database and the files untouched.
            for (DownloadEntry de : list) {
                if (de.status == 4) {
                    ToastUtil.showToast(getActivity(), "请先暂停再操作!");
                    return;//如果一个正在下载，就直接退出了，不会往下执行
                }
            }

            // This puts back the header, bar and fab as they are outside selection mode, before
            // the rows are removed.
            if (adapter.showFlag) {
                ListActivity.left_top.setVisibility(View.VISIBLE);
                ListActivity.iv_back.setVisibility(View.GONE);
                ListActivity.tv_title.setVisibility(View.VISIBLE);
                ListActivity.tv_title1.setVisibility(View.GONE);
                ListActivity.right_top.setVisibility(View.VISIBLE);
                ListActivity.bt_select.setVisibility(View.GONE);

                //底边栏和fab按钮
                mBottomBar.setVisibility(View.GONE);
                btn_fab.setVisibility(View.VISIBLE);
            }
            for (DownloadEntry de : list) {
                Log.e("add:", "移除item " + de.name);
                // The list is changed on the main thread, and the adapter is refreshed after each
                // removal so it never holds a stale count.
                downloadEntries.remove(de);
                adapter.notifyDataSetChanged();

                if (adapter.showFlag) {
                    adapter.showFlag = false;
                    adapter.notifyDataSetChanged();
                }
                // The url is the key in the service's task map and in the database. Every database
                // row with that url is deleted, including rows for other entries that share it.
                DownloadService.downloadingTasks.remove(de.url);
                List<DownloadEntry> currentEntries = DataSupport.where("url = ?", de.url).find(DownloadEntry.class);
                if (currentEntries != null) {
                    for (DownloadEntry e : currentEntries) {
                        DataSupport.deleteAll(DownloadEntry.class, "url = ?", e.url);
                    }
                }
            }
            // Single-file types are deleted right away on this thread. m3u8 tasks keep their parts
            // in per-thread folders, which the background thread removes.
            for (DownloadEntry de : list) {
                if (de.type.equals("mp4") || de.type.equals("img") ||
                        de.type.equals("text") || de.type.equals("music") ||
                        de.type.equals("video") || de.type.equals("other")) {
                    File file = new File(de.path + de.name);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }

            for (DownloadEntry de : list) {
                Log.e("add:", "添加item " + de.name);

                // The old entry keeps its own path and threadNum for the file thread below.
                String path;
                // API levels 19 to 22 use the app's external files dirs. The first dir is used
                // when a second dir exists but is null. In every other case the saved "path"
                // preference is used, and it defaults to the first dir. Other API levels use a
                // fixed folder under external storage. Each path ends in "/" because a file name
                // is appended to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    //适配外置路径,只要在 19和23 之间的,都使用，而 23 就使用运行时权限
                    File[] files = Objects.requireNonNull(getActivity()).getExternalFilesDirs("mounted");
                    if (files.length > 1 && files[1] == null) {//有内置卡,且没有外置卡，就用内置卡
                        path = files[0].toString() + "/";
                    } else {//否则使用保存的路径
                        path = (String) SPUtils.get(getActivity(), "path", (files[0].toString() + "/"));
                    }
                }else {
                    //23之后使用 运行时权限
                    path = Environment.getExternalStorageDirectory() + "/X下载器/";
                }

                // The thread count is stored as a string preference with the default "5". A value
                // that is not a decimal integer makes Integer.valueOf throw.
                int threadNum = Integer.valueOf((String) SPUtils.get(Objects.requireNonNull(getActivity()), "thread_num", "5"));
                // The fresh entry reuses url, type and name but gets the current path and thread
                // count. It goes to the end of the list, not back to its old position.
                DownloadEntry entry = new DownloadEntry(de.url, de.type, de.name, threadNum, path);

                downloadEntries.add(entry);
                Log.e("add", "添加完一个任务:" + de.name);
                adapter.notifyDataSetChanged();
                // The manager takes the entry and starts downloading it, so no separate start call
                // is needed.
                downloadManager.add(entry);//这里是添加，并且下载
            }
            // File deletion runs off the UI thread, on the old entries' own path and threadNum.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (DownloadEntry de : list) {
                        if (de.type.equals("m3u8")) {
                            Log.e("add", "删除文件");
                            // Each of the threadNum parts is a folder named path + createdTime +
                            // "-" + index. Its children are deleted first, because File.delete
                            // does not remove a folder that still has files in it.
                            for (int i = 0; i < de.threadNum; i++) {
                                File file = new File(de.path + de.createdTime + "-" + i);

                                if (file.exists()) {
                                    File[] fileChildren = file.listFiles();
                                    if (fileChildren != null) {
                                        for (File f : fileChildren) {
                                            f.delete();
                                        }
                                    }
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }).start();
        } else if (i == R.id.btnDelete) {
            // This branch is the same as reload up to the database cleanup, but it adds nothing
            // back to the list.
            list = new ArrayList<>();
            for (DownloadEntry de : downloadEntries) {
                if (de.isChecked) {
                    list.add(de);
                }
            }
            for (DownloadEntry de : list) {
                if (de.status == 4) {
                    ToastUtil.showToast(getActivity(), "请先暂停再操作!");
                    return;//如果一个正在下载，就直接退出了，不会往下执行
                }
            }

            if (adapter.showFlag) {
                ListActivity.left_top.setVisibility(View.VISIBLE);
                ListActivity.iv_back.setVisibility(View.GONE);
                ListActivity.tv_title.setVisibility(View.VISIBLE);
                ListActivity.tv_title1.setVisibility(View.GONE);
                ListActivity.right_top.setVisibility(View.VISIBLE);
                ListActivity.bt_select.setVisibility(View.GONE);

                //底边栏和fab按钮
                mBottomBar.setVisibility(View.GONE);
                btn_fab.setVisibility(View.VISIBLE);
            }
            for (DownloadEntry de : list) {
                downloadEntries.remove(de);
                adapter.notifyDataSetChanged();

                if (adapter.showFlag) {
                    adapter.showFlag = false;
                    adapter.notifyDataSetChanged();
                }
                DownloadService.downloadingTasks.remove(de.url);
                List<DownloadEntry> currentEntries = DataSupport.where("url = ?", de.url).find(DownloadEntry.class);
                if (currentEntries != null) {
                    for (DownloadEntry e : currentEntries) {
                        DataSupport.deleteAll(DownloadEntry.class, "url = ?", e.url);
                    }
                }
            }
            // All file work happens on the worker thread here. m3u8 part folders are emptied and
            // removed, every other type has its single file at path + name deleted, and the
            // success toast is posted when the loop ends.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (DownloadEntry de : list) {
                        if (de.type.equals("m3u8")) {
                            for (int i = 0; i < de.threadNum; i++) {
                                File file = new File(de.path + de.createdTime + "-" + i);

                                if (file.exists()) {
                                    File[] fileChildren = file.listFiles();
                                    if (fileChildren != null) {
                                        for (File f : fileChildren) {
                                            f.delete();
                                        }
                                    }
                                    file.delete();
                                }
                            }
                        } else {
                            File file = new File(de.path + de.name);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    // A Toast must be shown on the main thread, so the result is posted to the
                    // main Looper from the worker thread. The fragment may have left its activity
                    // by then, so the list's activity is used.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ListActivity.listActivity, "删除成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * This counts the same way as getCheckedNum and shows the result as "已选中N项", for example
     * "已选中3项" when three rows are checked.
     */
    private void refreshText() {
        int num = 0;
        for (DownloadEntry de : downloadEntries) {
            if (de.isChecked) {
                num++;
            }
        }

        txvSelectedNum.setText("已选中".concat(String.valueOf(num)).concat("项"));
    }

    /**
     * Each call is a full pass over the list. Callers use it right after changing checks to decide
     * whether the bottom-bar buttons are active.
     */
    private int getCheckedNum() {
        int num = 0;
        for (DownloadEntry de : downloadEntries) {
            if (de.isChecked) {
                num++;
            }
        }
        return num;
    }

    /**
     * 点击fab按钮的动画
     */
    private Animation getRotateAnimation(float fromDegrees, float toDegrees) {
        // Both pivots are 0.5 relative to the view itself, so the fab turns about its own centre.
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(250);
        // fillAfter keeps the final angle after the 250 ms animation ends. Without it the fab
        // would snap back to 0 degrees.
        rotateAnimation.setFillAfter(true);
        return rotateAnimation;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("me", "22222222");
        super.onActivityResult(requestCode, resultCode, data);
        // Only the dialog's success code 88 for request 99 is handled. On any other result the fab
        // keeps its -45 degree turn.
        if (requestCode == 99 && resultCode == 88) {
            btn_fab.startAnimation(getRotateAnimation(-45, 0));

            // The dialog returns its values inside a Bundle named "Message", under the keys for
            // thread count, url and file name.
            Bundle extras = data.getBundleExtra("Message");
            String et_thread_count = extras.getString("et_thread_count");
            final String et_url = extras.getString("et_url");
            final String et_file_name = extras.getString("et_file_name");

            final String url;
            //处理共享的链接
            if (et_url.startsWith("http") && et_url.contains("?url=") && et_url.endsWith(".m3u8")) {
                url = et_url.substring(et_url.lastIndexOf("http"));
            } else {
                url = et_url;
            }

            //去重判断
            int threadNum = Integer.parseInt(et_thread_count);
            // The duplicate check compares the url as it is stored, after a shared link has been
            // reduced above.
            for (DownloadEntry entry : downloadEntries) {
                if (entry.url.equals(url)) {
                    Toast.makeText(getActivity(), "该任务已存在", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            //判断url指向的是什么类型的内容,返回value
            final String[] sessionType = new String[1];//用于在线程中返回结果
            // One-element arrays give the worker thread and the posted runnable a final holder
            // they can both write to and read.
            final boolean[] flag = {false};//默认是失败
            // The toast goes through the main Looper, so it is safe to call from here and from the
            // worker thread alike.
            showToastOnUI("获取文件信息...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both network checks block, so they run on this worker thread. Each failure
                    // path only shows a toast and adds no task.
                    if (isUrlValid(url)) {
                        Log.e("now", "url有效");
                        String type = urlContentType(url);
                        if (type != null) {
                            // Known tags pass through unchanged. Any other string, such as a raw
                            // content type that urlContentType could not classify, becomes the
                            // marker "null", and that marker produces the unsupported-format
                            // toast.
                            switch (type) {
                                case "m3u8":
                                    sessionType[0] = "m3u8";
                                    break;
                                case "mp4":
                                    sessionType[0] = "mp4";
                                    break;
                                case "img":
                                    sessionType[0] = "img";
                                    break;
                                case "text":
                                    sessionType[0] = "text";
                                    break;
                                case "music":
                                    sessionType[0] = "music";
                                    break;
                                case "video":
                                    sessionType[0] = "video";
                                    break;
                                case "other":
                                    sessionType[0] = "other";
                                    break;
                                default:
                                    sessionType[0] = "null";
                                    break;
                            }
                            flag[0] = true;
                            // The task is built on the main thread because it changes the shared
                            // list and refreshes the adapter. The database lookups below also run
                            // on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (flag[0]) {
                                        if (sessionType[0].equals("null")) {
                                            showToastOnUI("不支持的资源格式:" + type);
                                        } else {
                                            Syso.print("进入了任务添加部分!");
                                            Log.e("nnn", String.valueOf(Build.VERSION.SDK_INT));

                                            String SDcard;
                                            // The save folder is chosen with the same rules the
                                            // reload branch uses.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                                //适配外置路径,只要在 19和23 之间的,都使用，而 23 就使用运行时权限

                                                File[] files = Objects.requireNonNull(getActivity()).getExternalFilesDirs("mounted");
                                                if (files.length > 1 && files[1] == null) {//有内置卡,且没有外置卡，就用内置卡
                                                    SDcard = files[0].toString() + "/";
                                                } else {//否则使用保存的路径
                                                    SDcard = (String) SPUtils.get(getActivity(), "path", (files[0].toString() + "/"));
                                                }
                                            }else {
                                                //23之后使用 运行时权限
                                                SDcard = Environment.getExternalStorageDirectory() + "/X下载器/";
                                            }

                                            //创建文件夹
                                            String targetDir = SDcard.substring(0, SDcard.lastIndexOf("/"));//去除最后的/
                                            // The trailing "/" is removed before mkdirs. For
                                            // example, a folder path ending in "/X下载器/" becomes
                                            // one ending in "/X下载器".
                                            File targetFile = new File(targetDir);
                                            if (!targetFile.exists()) {
                                                targetFile.mkdirs();
                                            }

                                            //处理文件名中的非法字符
                                            String dealFileName = Pattern.compile("[\\s\\\\/:*?\"<>|]").matcher(et_file_name).replaceAll("");

                                            //已存在任务重命名
                                            //1.完成任务
                                            List<DownloadEntry> foundDownloadEntries = DataSupport.where("name = ?", dealFileName).find(DownloadEntry.class);
                                            // By this point whitespace and \ / : * ? " < > | have
                                            // already been removed, so "a b:c.mp4" becomes
                                            // "abc.mp4". If a DownloadEntry row already has that
                                            // name, the name gets the current milliseconds and "_"
                                            // as a prefix.
                                            if (!foundDownloadEntries.isEmpty()) {//如果在下载表中存在名字相同的，就给新的任务添加一个系统时间
                                                dealFileName = System.currentTimeMillis() + "_" + foundDownloadEntries.get(0).name;
                                            }
                                            //2.下载实体类
                                            List<DownloadEntry2> foundDownloadEntries2 = DataSupport.where("name = ?", dealFileName).find(DownloadEntry2.class);
                                            // The second table is checked against the name that
                                            // may already have been renamed. A clash there adds a
                                            // second time prefix.
                                            if (!foundDownloadEntries2.isEmpty()) {//如果在下载表中存在名字相同的，就给新的任务添加一个系统时间
                                                dealFileName = System.currentTimeMillis() + "_" + foundDownloadEntries2.get(0).name;
                                            }

                                            // The url is stored after the shared-link reduction,
                                            // so the duplicate check above compares the same form.
                                            DownloadEntry entry = new DownloadEntry(url, sessionType[0], dealFileName, threadNum, SDcard);

                                            // The task goes to the end of the list, and the
                                            // manager starts it right away.
                                            downloadEntries.add(entry);
                                            adapter.notifyDataSetChanged();
                                            downloadManager.add(entry);//这里是添加，并且下载
                                        }
                                    }
                                }
                            });
                        } else {
                            System.out.println("无法获取文件类型");
                            // This is reached when urlContentType returns null, meaning the
                            // connection threw an IOException or the response had no content type.
                            showToastOnUI("获取文件类型失败");
                        }
                    } else {
                        showToastOnUI("链接无效");
                    }
                }
            }).start();
        }
    }

    /**
     * The toast is always posted to the main Looper and shown with ListActivity's static activity
     * as its context, so it can be called from any thread.
     */
    private void showToastOnUI(final String toast){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ListActivity.listActivity, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The watcher is registered here and removed in onPause, so progress reaches the list only
     * while the fragment is resumed. The refresh catches up on changes made while it was paused.
     */
    @Override
    public void onResume() {
        Log.e("2019", "onResume");
        super.onResume();
        downloadManager.addObserver(watcher);
        adapter.notifyDataSetChanged();
        MobclickAgent.onResume(getActivity()); // 统计时长
    }

    /**
     * 被观察者改变通知观察者 用的是这个方法
     */
    private DataWatcher watcher = new DataWatcher() {
        // A known entry is swapped in at its current index, so the row keeps its place. An unknown
        // entry is added at the end, marked paused unless its status is 8.
        @Override
        public void notifyUpdate(DownloadEntry entry) {
            Log.e("2019", "notifyUpdate");
            Log.e("app", "4进入PageFragment的notifyUpdate方法");
            // indexOf uses DownloadEntry's equality, so the object reported by the manager may be
            // a different instance that counts as equal.
            int index = downloadEntries.indexOf(entry);
            if (index != -1) {
                downloadEntries.remove(index);
                downloadEntries.add(index, entry);

                Log.e("app", "5在PageFragment的notifyUpdate方法中，调用notifyDataSetChanged更新数据:" + entry.name);
                adapter.notifyDataSetChanged();
            } else {
                Syso.print("g.适配器改变数据...");

                // This changes the reported object itself. The entry that goes into the list
                // therefore already shows the new status and speed text.
                if (entry.status == 8) {//下载异常
                    entry.speed = "下载异常";
                } else {
                    //列表中没有的任务按暂停状态加入
                    entry.status = 5;
                    entry.speed = "已暂停";
                }

                downloadEntries.add(entry);
                adapter.notifyDataSetChanged();
            }
            Trace.e(entry.toString());
        }
    };

    /**
     * The watcher is removed here, the pair to its registration in onResume. The analytics agent's
     * session timing is closed in the same call.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e("2019", "onPause");
        //取消观察
        downloadManager.removeObserver(watcher);
        MobclickAgent.onPause(getActivity()); // 统计时长
    }

    @Override
    public void onDestroy() {
        Log.e("2019", "onDestroy");
        super.onDestroy();
    }

    /**
     * 移除item
     */
    public static void removeItem(DownloadEntry downloadEntry) {
        downloadEntries.remove(downloadEntry);
        // removeItem is static and can run before any view has been created, when adapter is still
        // null. The entry is removed from the list either way.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter reads the outer static downloadEntries directly and keeps no copy of it. Every
     * change to that list must be followed by notifyDataSetChanged on the main thread.
     */
    class DownloadAdapter extends BaseAdapter{
        private Context context;
        /**
         * This is true while selection mode is on. It controls whether the check boxes are drawn,
         * and the fragment reads it to decide what a tap does.
         */
        public boolean showFlag = false;
        /**
         * This is a single field that each getView call overwrites. It only holds the holder of
         * the row being bound at the moment.
         */
        private ViewHolder holder;

        public DownloadAdapter(Context context) {
            this.context = context;
        }
        @Override
        public int getCount() {
            // The null guard is here, but getItem and getView index the list without one, so the
            // list is expected to be non-null whenever rows are drawn.
            return downloadEntries != null?downloadEntries.size():0;
        }

        @Override
        public Object getItem(int position) {
            return downloadEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.e("2019", "DownloadAdapter getView");


            View item_view = null;
            // A row is reused only if it carries a ViewHolder tag. Any other view is replaced by a
            // freshly inflated row.
            if (convertView != null && convertView.getTag() != null) {//如果不为空，说明是是被回收的对象，则重新使用
                item_view = convertView;
                holder = (ViewHolder) convertView.getTag();
            } else {

                item_view = LayoutInflater.from(context).inflate(R.layout.fragment1_list_item, parent,false);

                holder = new ViewHolder();
                holder.downloadImg = item_view.findViewById(R.id.downloadImg);
                holder.mCheckBox = item_view.findViewById(R.id.checkBox);
                holder.downloadTitle = item_view.findViewById(R.id.downloadTitle);
                holder.downloadLabel = item_view.findViewById(R.id.downloadLabel);
                holder.mProgressBar = item_view.findViewById(R.id.progress_bar);
                item_view.setTag(holder);
            }
            final DownloadEntry entry = downloadEntries.get(position);
            // The icon is chosen by type string, and any type without a case falls back to the
            // generic icon.
            switch (entry.type) {
                case "m3u8":
                    holder.downloadImg.setImageResource(R.drawable.d_movie);
                    break;
                case "mp4":
                    holder.downloadImg.setImageResource(R.drawable.d_movie);
                    break;
                case "img":
                    holder.downloadImg.setImageResource(R.drawable.d_img);
                    break;
                case "text":
                    holder.downloadImg.setImageResource(R.drawable.d_text);
                    break;
                case "music":
                    holder.downloadImg.setImageResource(R.drawable.d_music);
                    break;
                case "video":
                    holder.downloadImg.setImageResource(R.drawable.d_movie);
                    break;
                case "other":
                    holder.downloadImg.setImageResource(R.drawable.d_other);
                    break;
                default:
                    holder.downloadImg.setImageResource(R.drawable.d_other);
                    break;
            }

            //这里分文件类型来处理
            if(entry.type.equals("m3u8")) {
                // m3u8 progress is shown as the raw current and total counts, without unit
                // conversion.
                holder.downloadTitle.setText(entry.name);
                holder.downloadLabel.setText(String.valueOf(entry.currentLength).concat("/").concat(String.valueOf(entry.totalLength)).concat(" | ").concat(entry.speed));
                //0-1之间
                holder.mProgressBar.setValue(entry.percent);
            } else if(entry.type.equals("mp4") || entry.type.equals("img") || entry.type.equals("text") ||
                    entry.type.equals("music") || entry.type.equals("video") || entry.type.equals("other")) {

                // Thresholds are 1024 and 1024*1024. For example, 3145728 bytes gives
                // 3145728/1024/1024 = 3.0, shown as "3.0MB". A negative length matches no branch
                // and leaves an empty string.
                String currentSize = "";
                // The division is done in float, so the fraction is kept. For example, 1536 bytes
                // gives 1536 / 1024 = 1.5, shown as "1.5KB".
                if(entry.currentLength >= 0 && entry.currentLength <1024) {
                    currentSize = String.valueOf(entry.currentLength).concat("B");
                } else if(entry.currentLength >= 1024 && entry.currentLength <1024*1024) {
                    currentSize = String.valueOf((float)entry.currentLength /1024).concat("KB");
                } else if(entry.currentLength >= 1024*1024) {
                    currentSize = String.valueOf((float)entry.currentLength /1024/1024).concat("MB");
                }

                String totalLength = "";
                // The total uses the same thresholds, so the label reads, for example,
                // "1.5KB/3.0MB | " followed by the speed text.
                if(entry.totalLength >= 0 && entry.totalLength <1024) {
                    totalLength = String.valueOf(entry.totalLength).concat("B");
                } else if(entry.totalLength >= 1024 && entry.totalLength <1024*1024) {
                    totalLength = String.valueOf((float)entry.totalLength /1024).concat("KB");
                } else if(entry.totalLength >= 1024*1024) {
                    totalLength = String.valueOf((float)entry.totalLength /1024/1024).concat("MB");
                }

                holder.downloadTitle.setText(entry.name);

                holder.downloadLabel.setText(currentSize.concat("/").concat(totalLength).concat(" | ").concat(entry.speed));

                holder.mProgressBar.setValue(entry.percent);

            }

            // The check box state comes from the entry each time the row is drawn. That way a
            // reused row never shows another entry's check.
            if(showFlag) {
                holder.mCheckBox.setVisibility(View.VISIBLE);
                holder.mCheckBox.setChecked(entry.isChecked);
            } else {
                holder.mCheckBox.setVisibility(View.GONE);
            }


            return item_view;
        }
    }

    /**
     * Holds a row's child views so that a reused row skips the findViewById lookups.
     */
    static class ViewHolder {

        ImageView downloadImg;
        TextView downloadTitle;
        TextView downloadLabel;
        CircleProgress mProgressBar;
        CheckBox mCheckBox;

    }

    /**
     * 看网络通不通
     */
    private boolean isUrlValid(String url) {
        // Makes at most two attempts. Any response other than 200 leads to another try, while an
        // exception ends the loop at once and returns false.
        for(int i = 0; i < 2; i++) {
            System.out.println("第" + i +"次请求...");
            HttpURLConnection conn = null;
            try {
                URL mUrl = new URL(url);//用URL来获取HttpURLConnection，再在它的基础上，写http逻辑
                conn = (HttpURLConnection) mUrl.openConnection();
                // Only a read timeout is set here, so the wait to connect uses the connection's
                // default.
                conn.setReadTimeout(10000);
                int code = conn.getResponseCode();
                if(code == HttpURLConnection.HTTP_OK) {
                    System.out.println(code);
                    return true;
                }
                System.out.println(code);
            } catch (Exception e) {
                System.out.println("请求异常!");
                break;
            } finally {
                if (conn != null) {
                    // The connection is closed after every attempt, including the one that returns
                    // true.
                    conn.disconnect();
                }
            }
        }
        System.out.println("3次请求均无效");
        return false;
    }

    /**
     * 返回url对应资源的类型
     */
    private String urlContentType(String urlString) {
        // Opens its own connection and classifies the result by the Content-Type header, with the
        // URL suffix used for octet-stream and plain text.
        HttpURLConnection conn = null;
        String contentType = null;
        URL url;
        try {
            url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 10 s. A timeout is an IOException, so it is caught below and the
            // method returns null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            contentType = conn.getContentType();
            // A response without a content type cannot be classified.
            if (contentType == null) {
                return null;
            }

            // The tests run from top to bottom and the first match wins. For example, "video/mp4"
            // contains "mp4", so it yields "mp4" here.
            if(contentType.contains("mp4")) {
                return "mp4";
            }else if(contentType.contains("mpegurl") || contentType.contains("mpegURL")) {
                return "m3u8";
            }else if(contentType.startsWith("application") && contentType.contains("octet-stream")) {
                // A generic binary type gives no hint, so the URL decides. ".m3u8" at the end or
                // ".m3u8?" inside it gives m3u8, ".aac" at the end gives music, ".mp4" anywhere
                // gives mp4, and anything else gives other.
                if(urlString.endsWith(".m3u8") || urlString.contains(".m3u8?")) { return "m3u8"; }
                if(urlString.endsWith(".aac")) { return "music"; }
                if(urlString.contains(".mp4")) { return "mp4"; }
                return "other";//适用于所有的文件
            }else if(contentType.startsWith("text/plain")) {
                // Some servers send playlists as plain text, so an .m3u8 URL under text/plain is
                // still treated as m3u8.
                if(urlString.endsWith(".m3u8") || urlString.contains(".m3u8?")) { return "m3u8"; }
                return "text";
            }else if(contentType.equals("image/bmp") ||
                    contentType.equals("image/jpeg") ||
                    contentType.equals("image/png") ||
                    contentType.equals("image/gif") ||
                    contentType.equals("image/svg+xml") ||
                    contentType.equals("image/vnd.adobe.photoshop") ||
                    contentType.equals("application/postscript")) {
                // Only these exact values count as images, so a header with parameters added, such
                // as "image/png; charset", does not match this branch.
                return "img";
            }else if(contentType.equals("text/plain") ||
                    contentType.startsWith("text/html") ||
                    contentType.equals("application/xhtml+xml") ||
                    contentType.equals("application/msword") ||
                    (contentType.startsWith("application") && contentType.endsWith("document"))||
                    (contentType.startsWith("application") && contentType.endsWith("powerpoint"))||
                    (contentType.startsWith("application") && contentType.endsWith("presentation"))||
                    (contentType.startsWith("application") && contentType.endsWith("works"))||
                    contentType.equals("message/rfc822") ||
                    contentType.equals("application/vnd.ms-htmlhelp") ||
                    contentType.equals("application/pdf")) {
                return "text";
            }else if(contentType.contains("audio/mpeg") ||
                    contentType.equals("audio/x-m4a") ||
                    contentType.equals("audio/x-wav") ||
                    (contentType.startsWith("audio") && contentType.endsWith("wma")) ||
                    contentType.equals("audio/aac") ||
                    contentType.equals("audio/x-aac")) {
                return "music";
            }else if(contentType.equals("video/mp2t") ||
                    contentType.equals("video/MP2T") ||
                    contentType.equals("video/mp4")||
                    contentType.equals("video/x-msvideo")||
                    contentType.equals("application/vnd.rn-realmedia-vbr")||
                    contentType.equals("video/x-ms-wmv")||
                    contentType.equals("video/3gpp")||
                    contentType.equals("video/x-matroska")) {
                return "video";
            }else if(contentType.equals("application/zip") ||
                    contentType.equals("application/vnd.android.package-archive")) {
                return "other";
            }
            // A content type that matches no rule is returned unchanged. The caller maps it to the
            // unsupported marker. Null means the connection failed with an IOException or the
            // response named no content type.
            return contentType;
        } catch (IOException e) {
            System.out.println("获取类型失败！");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

}

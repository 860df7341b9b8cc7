/*
 * Collects a download address, file name and thread count, and either returns them to the calling
 * screen or adds a download task itself. isAnim holds the mode: it stays true for a normal launch,
 * and OK then returns the fields with result code 88. It becomes false when a system share opened
 * the screen; onCreate then loads the static download lists from the database and gets the
 * DownloadManager, and OK probes the address on a worker thread before posting the new
 * DownloadEntry to the main thread.
 */
package com.soltelin.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ShareCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.soltelin.myutils.SPUtils;
import com.soltelin.myutils.ToastUtil;
import com.soltelin.xdownloader.DownloadEntry;
import com.soltelin.xdownloader.DownloadEntry2;
import com.soltelin.xdownloader.DownloadManager;
import com.soltelin.xdownloader.R;
import com.soltelin.xdownloader.Syso;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.litepal.crud.DataSupport;

public class MyDialog extends Activity implements View.OnClickListener {

    /**
     * Static so the worker thread and its posted callback in onClick can reach this screen; it
     * points at the instance most recently created by onCreate.
     */
    public static Context mContext;
    EditText et_url, et_file_name, et_thread_count;
    Button bt_cancel, bt_ok;
    /**
     * True in the normal mode, false once onCreate has taken a shared link or text; it decides
     * between returning a result and adding the task directly, and whether closing animates the
     * add button.
     */
    private boolean isAnim = true;
    /**
     * Set only in the share branches of onCreate, which are also the only mode in which onClick
     * uses it.
     */
    private DownloadManager downloadManager;

    /**
     * Refills the file name and thread count from the address on every edit, so a name typed
     * earlier is replaced whenever the address changes.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(et_url.getText().toString().trim())) {
                String url = et_url.getText().toString().trim();
                // Takes the text after the last slash; with no slash lastIndexOf gives -1 and the
                // whole address is kept. Example: an address ending in /live/index.m3u8?k=1 gives
                // index.m3u8?k=1, then index.m3u8 once the query is cut, then index.ts.
                String last = url.substring(url.lastIndexOf("/") + 1);
                if (last.contains("?")) {
                    last = last.substring(0, last.indexOf("?"));
                    if (last.contains("m3u8")) {
                        // replace swaps every occurrence of m3u8 in the name for ts, not only the
                        // extension.
                        last = last.replace("m3u8", "ts");
                    }
                    et_file_name.setText(last);
                } else {
                    if (last.contains("m3u8")) {
                        last = last.replace("m3u8", "ts");
                    }
                    et_file_name.setText(last);
                }
                // Restores the stored default thread count, 5 when nothing was saved, overwriting
                // whatever is in the count field.
                String thread_num = (String) SPUtils.get(mContext, "thread_num", "5");
                et_thread_count.setText(thread_num);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        mContext = this;

        et_url = findViewById(R.id.et_url);
        et_file_name = findViewById(R.id.et_file_name);
        et_thread_count = findViewById(R.id.et_thread_count);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_ok = findViewById(R.id.bt_ok);

        et_url.addTextChangedListener(textWatcher);
        // On gaining focus, selects the part before the last dot so typing replaces the base name
        // and keeps the extension; for video.mp4 the selection runs from 0 to 5, covering video. A
        // name without a dot is selected whole, and an empty one is left alone.
        et_file_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.hasFocus()) {
                    String name = et_file_name.getText().toString().trim();
                    int end = 0;
                    if (!name.equals("")) {
                        if (name.contains(".")) {
                            end = name.lastIndexOf(".");
                            et_file_name.setSelection(0, end);
                        } else {
                            et_file_name.selectAll();
                        }
                    }
                }
            }
        });
        bt_cancel.setOnClickListener(this);
        bt_ok.setOnClickListener(this);

        //接收系统分享页面  链接网址
        Intent intent = getIntent();
        // A shared link arrives as the intent data; setting it into the field also fires the
        // watcher, which fills the name and count.
        if (intent.getData() != null) {
            Log.e("1998", intent.getData().toString());
            String url = intent.getData().toString();
            et_url.setText(url);
            isAnim = false;

            // The download lists are static and may still be empty if this screen starts first, so
            // they are filled from the database, and only when empty so entries are not added
            // twice.
            List<DownloadEntry> allDownloadEntry = DataSupport.findAll(DownloadEntry.class);
            if (PageFragment.downloadEntries.size() == 0) {
                if (allDownloadEntry != null) {
                    Set<DownloadEntry> set = new HashSet<>();
                    List<DownloadEntry> newList = new ArrayList<>();
                    // Walks backwards so the HashSet keeps the last stored copy among entries
                    // equal by DownloadEntry's own equality, then the second loop reverses again
                    // to restore stored order. Example: stored A, B, A2 with A equal to A2 gives
                    // B, A2.
                    for (int i = allDownloadEntry.size() - 1; i >= 0; i--) {
                        if (set.add(allDownloadEntry.get(i))) {
                            newList.add(allDownloadEntry.get(i));
                        }
                    }
                    for (int i = newList.size() - 1; i >= 0; i--) {
                        PageFragment.downloadEntries.add(newList.get(i));
                    }
                }
            }
            List<DownloadEntry2> allDownloadEntry2 = DataSupport.findAll(DownloadEntry2.class);
            if (PageFragment2.downloadEntries2.size() == 0) {
                if (allDownloadEntry2 != null) {
                    // The finished list is copied as is, without the duplicate filtering used for
                    // the first list.
                    PageFragment2.downloadEntries2.addAll(allDownloadEntry2);
                }
            }
            // Needed by the share branch of onClick, which hands the new entry to the manager.
            downloadManager = DownloadManager.getInstance(mContext);
        } else if (intent.getType() != null && intent.getType().equals("text/plain")) {
            //接收系统分享页面  文字
            ShareCompat.IntentReader intentReader = ShareCompat.IntentReader.from((Activity) mContext);
            // Only a real share intent is read; otherwise the screen stays in the normal mode with
            // isAnim true and no manager.
            if (intentReader.isShareIntent()) {
                CharSequence charSequence = intentReader.getText();
                // Shared text may be styled, so it is converted rather than cast.
                String s = charSequence == null ? null : charSequence.toString();
                et_url.setText(s);
                isAnim = false;

                List<DownloadEntry> allDownloadEntry = DataSupport.findAll(DownloadEntry.class);
                if (PageFragment.downloadEntries.size() == 0) {
                    if (allDownloadEntry != null) {
                        Set<DownloadEntry> set = new HashSet<>();
                        List<DownloadEntry> newList = new ArrayList<>();
                        for (int i = allDownloadEntry.size() - 1; i >= 0; i--) {
                            if (set.add(allDownloadEntry.get(i))) {
                                newList.add(allDownloadEntry.get(i));
                            }
                        }
                        for (int i = newList.size() - 1; i >= 0; i--) {
                            PageFragment.downloadEntries.add(newList.get(i));
                        }
                    }
                }
                List<DownloadEntry2> allDownloadEntry2 = DataSupport.findAll(DownloadEntry2.class);
                if (PageFragment2.downloadEntries2.size() == 0) {
                    if (allDownloadEntry2 != null) {
                        PageFragment2.downloadEntries2.addAll(allDownloadEntry2);
                    }
                }
                downloadManager = DownloadManager.getInstance(mContext);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                // Rotates PageFragment.btn_fab from -45 degrees back to 0 in the normal mode only;
                // a shared launch skips it.
                if (isAnim) {
                    PageFragment.btn_fab.startAnimation(getRotateAnimation(-45, 0));
                }
                isAnim = true;
                finish();
                break;
            case R.id.bt_ok:
                // The default of 1 is never used for the checks, since an empty count returns
                // before the range test.
                int thread_count = 1;
                String url = et_url.getText().toString().trim();
                String file_name = et_file_name.getText().toString().trim();
                String t_count = et_thread_count.getText().toString().trim();
                if (!t_count.equals("")) {
                    // Runs only on non-empty text; the range check below then accepts 1 to 9
                    // threads.
                    thread_count = Integer.valueOf(t_count);
                }

                if (url.equals("") || file_name.equals("") || t_count.equals("")) {
                    Toast.makeText(mContext, "请将信息填写完整", Toast.LENGTH_SHORT).show();
                    return;
                } else if (thread_count < 1 || thread_count > 9) {
                    Toast.makeText(mContext, "请输入有效线程数", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Normal mode: the three trimmed fields go back to the caller in a Bundle under
                // the key Message with result code 88, and the caller adds the task.
                if (isAnim) {
                    Bundle bundle = new Bundle();
                    Intent intent1 = new Intent(this, ListActivity.class);
                    bundle.putString("et_url", et_url.getText().toString().trim());
                    bundle.putString("et_file_name", et_file_name.getText().toString().trim());
                    bundle.putString("et_thread_count", et_thread_count.getText().toString().trim());
                    intent1.putExtra("Message", bundle);
                    Log.e("me", "1111111");
                    setResult(88, intent1);
                } else {
                    // Share mode adds the task here; the untrimmed address is compared with
                    // entries already listed, and a match stops with a toast before any network
                    // work.
                    final String _url = et_url.getText().toString();
                    String _name = et_file_name.getText().toString();
                    int _thread = Integer.valueOf(et_thread_count.getText().toString());
                    for (DownloadEntry item : PageFragment.downloadEntries) {
                        if (item.url.equals(_url)) {
                            Toast.makeText(mContext, "该任务已存在", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // One-element arrays let the worker runnable and the main-thread runnable
                    // write and read values that inner classes could not reassign as captured
                    // locals.
                    final String[] type = new String[1];
                    final boolean[] get = {false};
                    ToastUtil.showToast((Activity) mContext, "获取文件信息...");
                    final String myUrl;
                    // For a player address of the form http...?url=...m3u8, keeps only the part
                    // from the last http so the playlist itself is probed; the entry still stores
                    // the full _url.
                    if (_url.startsWith("http") && _url.contains("?url=") && _url.endsWith(".m3u8")) {
                        myUrl = _url.substring(_url.lastIndexOf("http"));
                    } else {
                        myUrl = _url;
                    }
                    // Network calls cannot run on the main thread, so probing runs on a plain
                    // thread; the screen finishes right after start(), so results show only as
                    // toasts and list changes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (isUrlValid(myUrl)) {
                                Log.e("now", "url有效");
                                String contentType = urlContentType(myUrl);
                                if (contentType != null) {
                                    // Known category names pass through; any other string, which
                                    // urlContentType returns for an unclassified type, becomes the
                                    // marker null and is reported as unsupported.
                                    switch (contentType) {
                                        case "m3u8":
                                            type[0] = "m3u8";
                                            break;
                                        case "mp4":
                                            type[0] = "mp4";
                                            break;
                                        case "img":
                                            type[0] = "img";
                                            break;
                                        case "text":
                                            type[0] = "text";
                                            break;
                                        case "music":
                                            type[0] = "music";
                                            break;
                                        case "video":
                                            type[0] = "video";
                                            break;
                                        case "other":
                                            type[0] = "other";
                                            break;
                                        default:
                                            type[0] = "null";
                                            break;
                                    }
                                    get[0] = true;
                                    // List changes, the manager call and toasts for the success
                                    // path are posted back to the main looper.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (get[0]) {
                                                if (type[0].equals("null")) {
                                                    ToastUtil.showToast((Activity) mContext, "不支持的资源格式:" + contentType);
                                                } else {
                                                    Syso.print("进入了任务添加部分!");
                                                    String mPath = "";

                                                    Log.e("nnn", Build.VERSION.SDK_INT + "");
                                                    // On API 19 to 22 files go to an app-specific
                                                    // external folder: the first folder when a second
                                                    // one is listed but unavailable, otherwise the
                                                    // stored path setting with the first folder as its
                                                    // default. Every other version uses a folder under
                                                    // the external storage root.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                                        //19-22(4.4-5.1.1)
                                                        File[] files = mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                                                        if (files.length > 1 && files[1] == null) {
                                                            mPath = files[0].toString() + "/";
                                                        } else {
                                                            mPath = (String) SPUtils.get(mContext, "path", files[0].toString() + "/");
                                                        }
                                                    } else {//其他版本
                                                        mPath = Environment.getExternalStorageDirectory() + "/X下载器/";
                                                    }
                                                    //创建路径文件夹(已存在则不进行任何操作)
                                                    String path = mPath.substring(0, mPath.lastIndexOf("/"));
                                                    File storageDir = new File(path);
                                                    if (!storageDir.exists()) {
                                                        storageDir.mkdirs();
                                                    }

                                                    //过滤字符
                                                    String regEx = "[\\s\\\\/:*?\"<>|]";
                                                    Pattern p = Pattern.compile(regEx);
                                                    Matcher m = p.matcher(_name);
                                                    String fileName = m.replaceAll("");
                                                    // If either table already has an entry with this
                                                    // name, the current time in milliseconds and an
                                                    // underscore are put in front; the second table is
                                                    // checked against the possibly renamed value.
                                                    // Example: a.ts found in the first table becomes
                                                    // <millis>_a.ts.
                                                    List<DownloadEntry> list = DataSupport.where("name = ?", fileName).find(DownloadEntry.class);
                                                    if (!list.isEmpty()) {
                                                        fileName = System.currentTimeMillis() + "_" + list.get(0).name;
                                                    }
                                                    Log.e("9528", fileName);
                                                    List<DownloadEntry2> list2 = DataSupport.where("name = ?", fileName).find(DownloadEntry2.class);
                                                    if (!list2.isEmpty()) {
                                                        fileName = System.currentTimeMillis() + "_" + list2.get(0).name;
                                                    }
                                                    // The entry keeps the original _url, the category
                                                    // and the thread count read when OK was pressed.
                                                    DownloadEntry entry = new DownloadEntry(_url, type[0], fileName, _thread, mPath);
                                                    PageFragment.downloadEntries.add(entry);
                                                    downloadManager.add(entry);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    System.out.println("无法获取文件类型");
                                    // Runs on the worker thread, unlike the success path, which is
                                    // posted to the main looper.
                                    ToastUtil.showToast((Activity) mContext, "获取文件类型失败");
                                }
                            } else {
                                ToastUtil.showToast((Activity) mContext, "链接无效");
                            }
                        }
                    }).start();
                }
                // Reset before finishing; in share mode this runs while the worker thread may
                // still be probing.
                isAnim = true;
                finish();
                break;
            default:
                break;
        }
    }

    //按钮动画效果
    private Animation getRotateAnimation(float fromDegrees, float toDegrees) {
        // Rotates about the view's centre for 250 ms, and fill-after keeps the final angle once
        // the animation ends.
        RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(250);
        rotate.setFillAfter(true);
        return rotate;
    }

    //点击物理键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back works like cancel but leaves isAnim unchanged; returning true consumes the key so
        // the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAnim) {
                PageFragment.btn_fab.startAnimation(getRotateAnimation(-45, 0));
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //判断URL是否有效
    private boolean isUrlValid(String downloadURL) {
        // At most two requests with a 10 second read timeout: true on the first 200 reply, a
        // non-200 reply tries again, and any exception stops retrying at once. No connect timeout
        // is set, so the platform default applies.
        for (int i = 0; i < 2; i++) {
            HttpURLConnection conn = null;
            try {
                System.out.println("第" + i + "次请求...");
                URL url = new URL(downloadURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);// 10秒后网络超时
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    System.out.println(code);
                    return true;//网络连接有效
                } else {
                    System.out.println(code);
                }
            } catch (Exception ex) {
                System.out.println("请求异常!");
                break;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        System.out.println("3次请求均无效");
        return false;// 网络连接无效
    }

    //返回类型
    private String urlContentType(String loadUrl) {
        // Maps the Content-Type to a category name, and order matters: any type containing mp4,
        // such as video/mp4, returns mp4 before the video list, and text/plain is caught by the
        // earlier prefix test. For octet-stream and plain text the address's extension decides.
        // Returns the raw type when nothing matches, and null when no type is sent or the request
        // fails.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(loadUrl);
            // openConnection does not connect; the request is made when getContentType is called.
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10 * 1000); //设置连接超时时间
            conn.setReadTimeout(10 * 1000); //设置读取超时时间
            // getContentType returns null when the response names no type, which cannot be
            // classified.
            String type = conn.getContentType();
            if (type == null) {
                return null;
            }
            if (type.contains("mp4")) {
                return "mp4";
            } else if (type.contains("mpegurl") || type.contains("mpegURL")) {
                return "m3u8";
            } else if (type.startsWith("application") && type.contains("octet-stream")) {
                // A generic binary reply is classified by the address: .m3u8 at the end or before
                // a query gives m3u8, a trailing .aac gives music, .mp4 anywhere gives mp4, and
                // anything else gives other.
                if (loadUrl.endsWith(".m3u8") || loadUrl.contains(".m3u8?")) {
                    return "m3u8";
                } else if (loadUrl.endsWith(".aac")) {
                    return "music";
                } else if (loadUrl.contains(".mp4")) {
                    return "mp4";
                } else {
                    return "other";
                }
            } else if (type.startsWith("text/plain")) {
                if (loadUrl.endsWith(".m3u8") || loadUrl.contains(".m3u8?")) {
                    return "m3u8";
                }
                return "text";
            } else if (type.equals("image/bmp") || type.equals("image/jpeg")
                    || type.equals("image/png") || type.equals("image/gif")
                    || type.equals("image/svg+xml") || type.equals("image/vnd.adobe.photoshop")
                    || type.equals("application/postscript")) {
                return "img";
            } else if (type.equals("text/plain") || type.startsWith("text/html")
                    || type.equals("application/xhtml+xml") || type.equals("application/msword")
                    || (type.startsWith("application") && (type.endsWith("document") || type.endsWith("powerpoint") || type.endsWith("presentation") || type.endsWith("works")))
                    || type.equals("message/rfc822") || type.equals("application/vnd.ms-htmlhelp")
                    || type.equals("application/pdf")) {
                return "text";
            } else if (type.contains("audio/mpeg") || type.equals("audio/x-m4a")
                    || type.equals("audio/x-wav") || (type.startsWith("audio") && type.endsWith("wma"))
                    || type.equals("audio/aac") || type.equals("audio/x-aac")) {
                return "music";
            } else if (type.equals("video/mp2t") || type.equals("video/MP2T")
                    || type.equals("video/mp4") || type.equals("video/x-msvideo")
                    || type.equals("application/vnd.rn-realmedia-vbr") || type.equals("video/x-ms-wmv")
                    || type.equals("video/3gpp") || type.equals("video/x-matroska")) {
                return "video";
            } else if (type.equals("application/zip") || type.equals("application/vnd.android.package-archive")) {
                return "other";
            }

            // An unmatched type is returned unchanged; onClick's switch then maps it to null and
            // shows it in the unsupported message.
            return type;
        } catch (IOException e) {
            System.out.println("获取类型失败！");
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}

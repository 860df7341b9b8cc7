/*
 * Probes a download source before its workers start. For m3u8 links it resets or creates the
 * TsBean for the URL in the shared static map, has it process the playlist, then calls
 * onConnectedM3u8; DownloadThread later reads segment URLs from that map. For plain file types it
 * sends a whole-file Range request and treats ranges as supported when the reply is 206 with a
 * known length. It then reserves the target file's size on disk and calls onConnected, while
 * failures go to onHttpError.
 */
package com.soltelin.xdownloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.soltelin.main.ListActivity;
import com.soltelin.myutils.ToastUtil;
import com.soltelin.xdownloader.m3u8.TsBean;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


public class HttpConnectionThread implements Runnable {

    /**
     * Keyed by playlist URL and shared with worker threads, which read segment lists from it.
     */
    public static Map<String,TsBean> mTsBeanHashMap=new ConcurrentHashMap<>();

    private final String url;
    private final String name;
    private final String type;
    private final String path;
    private volatile boolean isRunning;
    private HttpConnectionListener listener;

    public HttpConnectionThread(String url, String name, String type, String path, HttpConnectionListener listener) {
        this.url = url;
        this.name = name;
        this.type = type;
        this.path = path;
        this.listener = listener;
    }


    @Override
    public void run() {
        isRunning = true;
        if(type.equals("m3u8")) {
            System.out.println("m3u8，筛选链接格式进行多线程下载");
            // Accepts links ending in .m3u8 or with a query string after "m3u8".
            if(url.endsWith(".m3u8")||url.contains("m3u8?")) {

                // A repeated probe of the same URL empties the old segment list instead of adding
                // to it.
                if(mTsBeanHashMap.get(url)!=null) {
                    if(mTsBeanHashMap.get(url).getTsList().size()>0)
                    {
                        mTsBeanHashMap.get(url).getTsList().clear();
                    }
                }else mTsBeanHashMap.put(url,new TsBean());

                // The listener is told only after this call returns.
                mTsBeanHashMap.get(url).recursionM3u8(url);
                System.out.println("开始下载...");
                listener.onConnectedM3u8();
                isRunning = false;
            }else {
                // The toast is posted to the main thread's Looper because this method runs on a
                // background thread.
                Handler handler=new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(ListActivity.listActivity,"无法解析:"+url);
                    }
                });
                isRunning = false;
                listener.onHttpError("无法解析:" + url);
            }
        }else if(type.equals("mp4")||type.equals("img")||type.equals("text")
                ||type.equals("music")||type.equals("video")||type.equals("other")) {
            Log.e("now","建立连接...");
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                // The range spans up to the largest int, so a server that supports ranges answers
                // 206 and one that ignores them answers 200.
                conn.setRequestProperty("Range", "bytes=0-2147483647");
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(10 * 1000);
                int code = conn.getResponseCode();
                // getContentLength returns -1 when the length is unknown; such a source cannot be
                // split into ranges and is read by one thread to its end.
                final int contentLength = conn.getContentLength();
                // For example, 206 with length 5000 gives true, while 200 or an unknown length
                // gives false.
                boolean isSupportRanges = code == HttpURLConnection.HTTP_PARTIAL && contentLength >= 0;
                Log.e("now","创建占位空间...");
                File targetFile = new File(path+name);
                // Space is reserved only when the file is absent and its length known, so an
                // existing partial file is kept.
                if(!targetFile.exists() && contentLength >= 0) {
                    RandomAccessFile raf = new RandomAccessFile(targetFile, "rw");
                    Log.e("now","raf.setLength创建本地占位空间...");
                    // onCreateHolderSpace runs on its own new thread, alongside setLength, so it
                    // may run before the length is set.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("now","开启另一个子线程，进入onCreateHolderSpace回调函数...");
                            listener.onCreateHolderSpace(path+name,contentLength);
                        }
                    }).start();
                    try {
                        raf.setLength(contentLength);
                    } finally {
                        raf.close();
                    }
                }
                Log.e("now","进入onConnected回调函数...");
                // Called whether or not space was reserved, for example when the file already
                // exists.
                listener.onConnected(isSupportRanges, contentLength);
                isRunning = false;
            } catch (IOException e) {
                isRunning = false;
                listener.onHttpError(e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        else {
            // An unknown type only shows a toast, with no listener callback.
            ToastUtil.showToast(ListActivity.listActivity,"未知type");
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void cancel() {
        Thread.currentThread().interrupt();
    }

    interface HttpConnectionListener {
        void onConnected(boolean isSupportRanges, int contentLength);
        void onConnectedM3u8();
        void onCreateHolderSpace(String name,int length);
        void onHttpError(String error);
    }
}

/*
 * Downloads one share of a download entry on a worker thread and reports through DownloadListener.
 * For plain file types it fetches a byte range, or the whole body when both indices are zero, and
 * writes it into the shared target file at startIndex. For m3u8 it downloads the playlist segments
 * at indices startIndex to endIndex into a per-thread folder as numbered .ts files. It reads the
 * segment URLs from HttpConnectionThread.mTsBeanHashMap, which must already hold the entry's URL.
 * pause, cancel and cancelByError set flags that the loops check; afterwards run sets mStatus and
 * sends the callback for the first flag found set.
 */
package com.soltelin.xdownloader;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;



public class DownloadThread implements Runnable {
    private final int threadId;
    private final int startIndex;
    private volatile boolean isPaused;
    private final String url;
    private final String type;
    private final String path;
    // 4: downloading, 5: paused, 6: cancelled, 7: finished, 8: error
    private int mStatus;

    private final boolean isSingleDownload;
    private final DownloadListener listener;
    private final int endIndex;
    private volatile boolean isCancelled;
    private boolean isError;

    public DownloadThread(DownloadEntry entry,int threadId,int startIndex,int endIndex,DownloadListener listener) {
        this.type =entry.type;
        this.url = entry.url;
        this.threadId = threadId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        // A zero start and end means no Range header is sent, so a real one-byte range 0-0 cannot
        // be asked for; it is treated as the whole file.
        this.isSingleDownload = startIndex==0&&endIndex==0;
        // m3u8 entries get a base path from createdTime rather than the name; each thread later
        // appends "-" and its id to make its own folder.
        if(entry.type.equals("m3u8"))
            this.path = entry.path + entry.createdTime;
        else {
            this.path = entry.path + entry.name;
        }
        this.listener = listener;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void run() {
        Syso.print("当前currentThread-"+Thread.currentThread().getName());

        if(type.equals("mp4")||type.equals("img")||type.equals("text")
                ||type.equals("music")||type.equals("video")||type.equals("other")) {
            mStatus = 4;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                // HTTP ranges are inclusive at both ends, so startIndex 1000 and endIndex 1999
                // request 1000 bytes.
                if (!isSingleDownload) connection.setRequestProperty("Range", "bytes=" + startIndex + "-"+ endIndex);
                Log.e("this",startIndex + "-"+endIndex);
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                int code = connection.getResponseCode();

                File filePath = new File(path);
                // A 206 reply carries only this thread's range; "rw" mode leaves the bytes written
                // by other threads in the same file untouched.
                if (code == HttpURLConnection.HTTP_PARTIAL ) {
                    RandomAccessFile raf = new RandomAccessFile(filePath, "rw");
                    raf.seek(startIndex);
                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[2 * 1024];
                    int len = -1;
                    while ((len = is.read(buffer)) != -1) {
                        // The flags are checked after each read, so a stop takes effect within one
                        // 2 KB buffer and the chunk just read is not written.
                        if(isPaused||isCancelled||isError)
                            break;
                        raf.write(buffer, 0, len);
                        // Progress is reported in bytes, one call per chunk written.
                        listener.onProgressChanged(threadId, len);
                    }
                    raf.close();
                    is.close();
                } else if (code == HttpURLConnection.HTTP_OK ) {
                    Log.e("now", "进入单线程下载");
                    FileOutputStream fos = new FileOutputStream(filePath);
                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[2 * 1024];
                    int len = -1;
                    while ((len = is.read(buffer)) != -1) {
                        if(isPaused||isCancelled||isError)
                            break;
                        fos.write(buffer, 0, len);
                        listener.onProgressChanged(threadId, len);
                    }
                    fos.close();
                    is.close();
                } else {
                    // Any other status, such as 404 or 500, carries no part of the file.
                    throw new IOException("HTTP " + code);
                }

                // Pause is checked before cancel, and cancel before error, so the earliest flag in
                // this order decides the reported state.
                if(isPaused) {
                    mStatus = 5;
                    listener.onDownloadPaused(threadId);
                } else if(isCancelled) {
                    mStatus = 6;
                    listener.onDownloadCancelled(threadId);
                } else if(isError) {
                    mStatus = 8;
                    // A thread stopped by cancelByError reports the error too, so the last thread
                    // to stop finds all of them in error and marks the download as failed.
                    listener.onDownloadError(threadId, "下载异常");
                }else {
                    mStatus = 7;
                    listener.onDownloadCompleted(threadId);
                }
            } catch (IOException e) {
                if (isPaused) {
                    mStatus = 5;
                    listener.onDownloadPaused(threadId);
                } else if(isCancelled) {
                    mStatus = 6;
                    listener.onDownloadCancelled(threadId);
                } else {
                    mStatus = 8;
                    e.printStackTrace();
                    listener.onDownloadError(threadId, e.getMessage());
                }
            }finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        else if (type.equals("m3u8")) {
            mStatus = 4;
            // Indices are inclusive, so 0 to 9 gives ten segment URLs.
            ArrayList<String> list=new ArrayList<>();
            for (int i=startIndex;i<=endIndex;i++){
                list.add(HttpConnectionThread.mTsBeanHashMap.get(url).getTsList().get(i));
            }
            String fileTsName=null;
            // Each thread writes into its own folder, for example thread 2 uses the base path
            // followed by "-2".
            String threadPath=path+"-"+threadId;
            try {
                File  threaddir = new File(threadPath);
                if (!threaddir.exists()) {
                    Syso.print(Thread.currentThread()+"创建文件夹："+threaddir.mkdirs()+" 路径："+threaddir.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                int next=-1;
                for (String tsUrl:list){
                    System.out.println("thread"+threadId+"下完一个ts");
                    // The flags are checked only between segments, so a segment already being
                    // fetched is written out in full first.
                    if(isPaused)  break;
                    if(isCancelled) break;
                    URL url=new URL(tsUrl);
                    ++next;
                    // Names use the global segment index padded to five digits: startIndex 20 with
                    // next 3 gives "00023.ts", so names sort in playlist order.
                    fileTsName = String.format("%05d",startIndex+next);
                    fileTsName+=".ts";
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    try (BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                         BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(threadPath+"/"+fileTsName))) {
                        byte data[] = new byte[2048];
                        int count;
                        while ((count = bis.read(data)) != -1) {
                            fos.write(data, 0, count);
                        }
                    }
                    // For m3u8, progress counts segments, one per finished file.
                    listener.onProgressChanged(threadId,1);
                }

                if(isPaused) {
                    mStatus = 5;
                    listener.onDownloadPaused(threadId);
                } else if(isCancelled) {
                    mStatus = 6;
                    listener.onDownloadCancelled(threadId);
                } else if(isError) {
                    mStatus = 8;
                    listener.onDownloadError(threadId, "下载异常");
                }else {
                    mStatus = 7;
                    Log.e("1127", "DownloadThread的子线程中："+Thread.currentThread().getName() +"-"+Thread.currentThread().getId());
                    listener.onDownloadCompleted(threadId);
                }

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("ts下载异常");
                if (isPaused) {
                    mStatus = 5;
                    listener.onDownloadPaused(threadId);
                } else if (isCancelled) {
                    mStatus = 6;
                    listener.onDownloadCancelled(threadId);
                } else {
                    mStatus = 8;
                    listener.onDownloadError(threadId, e.getMessage());
                }
            }
        }

    }

    public boolean isRunning() {
        return mStatus == 4;
    }

    public void pause() {
        isPaused = true;
        Thread.currentThread().interrupt();
    }

    /**
     * Returns true for a finished thread as well as a paused one.
     */
    public boolean isPaused() {
        return mStatus == 5 || mStatus == 7;
    }

    public void cancel() {
        isCancelled = true;
        Thread.currentThread().interrupt();
    }

    /**
     * Returns true for a finished thread as well as a cancelled one.
     */
    public boolean isCancelled() {
        return mStatus == 6 || mStatus == 7;
    }

    public boolean isError() {
        return mStatus == 8;
    }

    /**
     * Sets isError, which ends the file read loop; the thread then reports onDownloadError.
     */
    public void cancelByError() {
        isError = true;
        Thread.currentThread().interrupt();
    }

    /**
     * progress is a byte count for plain files and a segment count for m3u8.
     */
    interface DownloadListener {
        void onProgressChanged(int threadId,int progress);
        void onDownloadPaused(int threadId);
        void onDownloadCompleted(int threadId);
        void onDownloadCancelled(int threadId);
        void onDownloadError(int threadId, String error);
    }
}

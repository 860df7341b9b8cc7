/*
 * Client-side front end to the download service. Each call packs an action code, and usually the
 * entry, into an Intent and delivers it with startService, and DownloadService does the work.
 * Pause, resume, cancel, pause-all and recover-all share a one-second throttle that turns away
 * repeated taps with a toast; add is never throttled. Observer registration and entry lookups go
 * straight to the DataChanger singleton.
 */
package com.soltelin.xdownloader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soltelin.main.ListActivity;
import com.soltelin.myutils.ToastUtil;

/**
 * 作用：下载的控制中心，提供一些接口
 */
public class DownloadManager {
    /**
     * Time of the last accepted throttled operation, in epoch milliseconds; rejected calls leave
     * it unchanged.
     */
    private long lastOperatedTime = 0;
    private static final int MIN_OPERATE_INTERVAL = 1000;

    private final Context context;

    private static DownloadManager mInstance;

    /**
     * Only the first caller's context is kept and used to start the service; contexts passed later
     * are ignored.
     */
    public static DownloadManager getInstance(Context context){
        if (mInstance == null){
            Syso.print("a.进入DownloadManager的getInstance方法");
            mInstance = new DownloadManager(context);
        }
        return mInstance;
    }

    public DownloadManager(Context context){
        this.context = context;
        Syso.print("b.进入DownloadManager的构造方法，跳转到Service...");
        // Starting the service here runs its onCreate, which loads saved entries into DataChanger
        // before any action intent from this manager arrives.
        context.startService(new Intent(context, DownloadService.class));
    }

    /**
     * Not throttled, so several entries can be added in quick succession.
     */
    public void add(DownloadEntry entry){
        Log.e("add","DownloadManager添加任务:" + entry.name + "-" + entry.url);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Constants.KEY_DOWNLOAD_ENTRY, entry);
        intent.putExtra(Constants.KEY_DOWNLOAD_ACTION, Constants.KEY_DOWNLOAD_ACTION_ADD);
        context.startService(intent);
    }

    /**
     * Returns true, meaning reject, when the last accepted call was at most 1000 ms ago. Example:
     * with a call accepted at 5000, a call at 5800 gives 800 and is rejected; a call at 6100 gives
     * 1100, is accepted, and is recorded as 6100.
     */
    private boolean checkIfExecutable() {
        long current = System.currentTimeMillis();
        if (current - lastOperatedTime > MIN_OPERATE_INTERVAL) {
            lastOperatedTime = current;
            return false;
        }
        return true;
    }
    public void pause(DownloadEntry entry) {

        // 防止用户频繁点击
        if (checkIfExecutable()) {
            ToastUtil.showToast(ListActivity.listActivity,"请勿频繁操作！");
            return;
        }

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Constants.KEY_DOWNLOAD_ENTRY, entry);
        intent.putExtra(Constants.KEY_DOWNLOAD_ACTION, Constants.KEY_DOWNLOAD_ACTION_PAUSE);
        context.startService(intent);
    }

    public void resume(DownloadEntry entry) {
        // 防止用户频繁点击
        if (checkIfExecutable()) {
            ToastUtil.showToast(ListActivity.listActivity,"请勿频繁操作！");
            return;
        }

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Constants.KEY_DOWNLOAD_ENTRY, entry);
        intent.putExtra(Constants.KEY_DOWNLOAD_ACTION, Constants.KEY_DOWNLOAD_ACTION_RESUME);
        context.startService(intent);
    }

    public void cancel(DownloadEntry entry) {
        // 防止用户频繁点击
        if (checkIfExecutable()) {
            ToastUtil.showToast(ListActivity.listActivity,"请勿频繁操作！");
            return;
        }

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Constants.KEY_DOWNLOAD_ENTRY, entry);
        intent.putExtra(Constants.KEY_DOWNLOAD_ACTION, Constants.KEY_DOWNLOAD_ACTION_CANCEL);
        context.startService(intent);
    }

    public void pauseAll() {
        // 防止用户频繁点击
        if (checkIfExecutable()) {
            ToastUtil.showToast(ListActivity.listActivity,"请勿频繁操作！");
            return;
        }
        Log.e("app","------------------------------------------------------------");
        Log.e("app","1进入DownloadManager的pauseAll方法");
        Intent intent = new Intent(context, DownloadService.class);
        // No entry extra is sent, so the service reads a null entry, which its pauseAll does not
        // use.
        intent.putExtra(Constants.KEY_DOWNLOAD_ACTION, Constants.KEY_DOWNLOAD_ACTION_PAUSE_ALL);
        context.startService(intent);
    }

    public void recoverAll(){
        // 防止用户频繁点击
        if (checkIfExecutable()) {
            ToastUtil.showToast(ListActivity.listActivity,"请勿频繁操作！");
            return;
        }

        Intent intent = new Intent(context, DownloadService.class);
        // No entry extra is sent; the service re-adds every DataChanger entry whose status is 5.
        intent.putExtra(Constants.KEY_DOWNLOAD_ACTION, Constants.KEY_DOWNLOAD_ACTION_RECOVER_ALL);
        context.startService(intent);
    }


    /**
     * Watchers register directly on DataChanger and receive each posted DownloadEntry.
     */
    public void addObserver(DataWatcher watcher) {
        DataChanger.getInstance().addObserver(watcher);
    }

    public void removeObserver(DataWatcher watcher) {
        DataChanger.getInstance().deleteObserver(watcher);
    }

    public DownloadEntry queryDownloadEntry(String url) {
        return DataChanger.getInstance().queryDownloadEntryById(url);
    }



}

/*
 * Process-wide observable that holds the latest DownloadEntry per url, in insertion order. Each
 * status post replaces the stored entry, can persist the replaced one, and notifies every
 * registered observer with the new entry. The service seeds it from the database and posts every
 * state change, and the manager reads it for lookups.
 */
package com.soltelin.xdownloader;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

public class DataChanger extends Observable{
    private static DataChanger mInstance;

    private DataChanger() {
    }

    public static synchronized DataChanger getInstance() {
        if (mInstance == null) {
            mInstance = new DataChanger();
        }
        return mInstance;
    }

    /**
     * Keyed by url. LinkedHashMap keeps first-insertion order, so re-posting an existing url
     * updates it in place without moving it.
     */
    private LinkedHashMap<String, DownloadEntry> operatedEntries = new LinkedHashMap<>();

    /**
     * Saves, through LitePal, the entry previously stored under this url, so the first post for a
     * url saves nothing. setChanged must come before notifyObservers, or Observable sends nothing.
     */
    public void postStatus(DownloadEntry e) {
        Log.e("app", "3进入DataChanger的postStatus方法");
        DownloadEntry op = operatedEntries.put(e.url, e);
        if (op != null) {
            System.out.println("保存情况:" + op.save());
        }
        setChanged();
        notifyObservers(e);
    }

    public void postStatusNotSave(DownloadEntry e) {
        Syso.print("e.存入operatedEntries，提醒观察者");
        operatedEntries.put(e.url, e);
        setChanged();
        notifyObservers(e);
    }

    /**
     * Returns null rather than an empty list when no stored entry has status 5.
     */
    public ArrayList<DownloadEntry> queryAllRecoverableEntries() {
        ArrayList<DownloadEntry> entries = null;
        for (Map.Entry<String, DownloadEntry> entry : operatedEntries.entrySet()) {
            // 5 = paused
            if (entry.getValue().status == 5) {
                if (entries == null) {
                    entries = new ArrayList<>();
                }
                entries.add(entry.getValue());
            }
        }
        return entries;
    }

    public DownloadEntry queryDownloadEntryById(String url) {
        return operatedEntries.get(url);
    }

    public void addToOperatedEntryMap(String url, DownloadEntry entry) {
        Syso.print("d.取出数据库一条内容，添加到OperatedEntryMap");
        operatedEntries.put(url, entry);
    }
}

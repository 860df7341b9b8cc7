/*
 * Download record that LitePal persists and that is Serializable so it can travel as an intent
 * extra. status holds codes 1 to 8, which getSta names, and identity depends on the url hash code
 * alone, so a copy passed in an intent matches a queued or stored entry with the same url.
 */
package com.soltelin.xdownloader;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

public class DownloadEntry extends DataSupport implements Serializable{
    public int totalLength;
    public String url;
    public String type;
    public String keyUrl;
    public boolean isEncrypted = false;
    public int currentLength = 0;
    /**
     * Starts at 1 (idle); getSta lists the other codes.
     */
    public int status = 1;
    public int percent;
    public int downloaded0 = 0;
    public int downloaded1 = 0;
    public int downloaded2 = 0;
    public int downloaded3 = 0;
    public int downloaded4 = 0;
    public int downloaded5 = 0;
    public int downloaded6 = 0;
    public int downloaded7 = 0;
    public int downloaded8 = 0;
    public int threadNum;
    public String speed = "0KB/S";
    public String name;
    public boolean isSupportRange;
    public long createdTime = 0;
    public boolean isChecked = false;
    public String path;

    public DownloadEntry() {
    }

    public DownloadEntry(String url, String type, String name, int threadNum, String path) {
        this.url = url;
        this.type = type;
        this.name = name;
        this.threadNum = threadNum;
        this.path = path;
    }

    /**
     * Clears only progress; totalLength, status and the per-thread counters keep their values.
     */
    public void reset() {
        currentLength = 0;
        percent = 0;
    }

    @Override
    public String toString() {
        // For example, status 5 with currentLength 100 and totalLength 200 gives "DownloadEntry:
        // <name> <url> is paused with 100/200".
        return "DownloadEntry: " + name + " " + url + " is " + getSta(status) + " with " + currentLength + "/" + totalLength;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries count as equal when their url hash codes match, which keeps equals
        // consistent with hashCode for maps and for deque removal.
        return obj.hashCode() == this.hashCode();
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    private String getSta(int status) {
        switch (status) {
            case 1:
                return "idle";
            case 2:
                return "waiting";
            case 3:
                return "connecting";
            case 4:
                return "downloading";
            case 5:
                return "paused";
            case 6:
                return "cancelled";
            case 7:
                return "completed";
            case 8:
                return "error";
        }
        // Any code outside 1 to 8 gives an empty string.
        return "";
    }
}

package com.soltelin.xdownloader;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer of DataChanger: every posted DownloadEntry is handed to notifyUpdate.
 */
public abstract class DataWatcher implements Observer {

    @Override
    public void update(Observable observable, Object data) {
        // Every notification must carry a DownloadEntry; other data throws ClassCastException
        // here.
        notifyUpdate((DownloadEntry) data);
    }

    public abstract void notifyUpdate(DownloadEntry entry);
}

/*
 * Integer action codes and intent extra keys that DownloadManager puts on each intent and
 * DownloadService reads in its action switch to choose an operation.
 */
package com.soltelin.xdownloader;

public class Constants {
    public static final String KEY_DOWNLOAD_ENTRY = "key_download_entry";
    public static final String KEY_DOWNLOAD_ACTION = "key_download_action";
    public static final int KEY_DOWNLOAD_ACTION_ADD = 0;
    public static final int KEY_DOWNLOAD_ACTION_PAUSE = 1;
    public static final int KEY_DOWNLOAD_ACTION_RESUME = 2;
    public static final int KEY_DOWNLOAD_ACTION_CANCEL = 3;
    public static final int KEY_DOWNLOAD_ACTION_PAUSE_ALL = 4;
    public static final int KEY_DOWNLOAD_ACTION_RECOVER_ALL = 5;

}

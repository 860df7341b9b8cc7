/*
 * LitePal model holding a download's name, path, type, length and time text.
 */
package com.soltelin.xdownloader;

import org.litepal.crud.DataSupport;

public class DownloadEntry2 extends DataSupport {
    public int totalLength;
    public String name;
    public String path;
    public String type;
    public String time;

}

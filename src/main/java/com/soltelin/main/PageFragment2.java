/*
 * Lists finished downloads from a static list that is filled once from the DownloadEntry2 table
 * and outlives fragment instances. addItem needs no instance. It copies a finished DownloadEntry
 * into a new time-stamped DownloadEntry2 row and deletes the DownloadEntry rows with the same url.
 * It then appends the copy to the list and refreshes the adapter if a view has been built. Each
 * row shows an icon chosen by type, the name, and a size-and-time label.
 */
package com.soltelin.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltelin.xdownloader.DownloadEntry;
import com.soltelin.xdownloader.DownloadEntry2;
import com.soltelin.xdownloader.R;

import org.litepal.crud.DataSupport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 已完成 tab: the finished downloads, kept in the DownloadEntry2 table.
 */
public class PageFragment2 extends BaseFragment {

    /**
     * Static so addItem can append while no fragment exists; every instance and the adapter read
     * this one list.
     */
    public static ArrayList<DownloadEntry2> downloadEntries2 = new ArrayList<DownloadEntry2>();
    /**
     * Set by the latest onCreateView and null before any view exists, which is why addItem checks
     * it.
     */
    private static FinishedAdapter adapter;

    public static PageFragment2 newInstance() {
        return new PageFragment2();
    }

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        // The table is read only while the list is empty, so a second fragment does not duplicate
        // rows; an empty table is simply queried again next time.
        if (downloadEntries2.size() == 0) {
            downloadEntries2.addAll(DataSupport.findAll(DownloadEntry2.class));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_fragment2, container, false);
        // Replacing the static adapter sends later notifications to the newest list view.
        adapter = new FinishedAdapter();
        ((ListView) view.findViewById(R.id.list2)).setAdapter(adapter);
        return view;
    }

    /**
     * Records a finished entry in the finished table and list, and drops its rows from the
     * DownloadEntry table so that it does not come back in the first tab after a restart.
     */
    public static void addItem(DownloadEntry entry) {
        DownloadEntry2 entry2 = new DownloadEntry2();
        entry2.totalLength = entry.totalLength;
        entry2.name = entry.name;
        entry2.path = entry.path;
        entry2.type = entry.type;
        // The time is stored as already formatted text in the device locale and shown as it is in
        // the row label.
        entry2.time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        entry2.save();
        // This deletes every DownloadEntry row with this url, so a restart does not bring the task
        // back to the first tab.
        DataSupport.deleteAll(DownloadEntry.class, "url = ?", entry.url);
        downloadEntries2.add(entry2);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    class FinishedAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return downloadEntries2.size();
        }

        @Override
        public Object getItem(int position) {
            return downloadEntries2.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, so only the contents below are
            // rebound.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment2_list_item, parent, false);
            DownloadEntry2 entry = downloadEntries2.get(position);
            int icon;
            // String.valueOf turns a null type into "null", which falls to the default icon
            // instead of throwing inside the switch.
            switch (String.valueOf(entry.type)) {
                case "m3u8":
                case "mp4":
                case "video":
                    icon = R.drawable.d_movie;
                    break;
                case "img":
                    icon = R.drawable.d_img;
                    break;
                case "text":
                    icon = R.drawable.d_text;
                    break;
                case "music":
                    icon = R.drawable.d_music;
                    break;
                default:
                    icon = R.drawable.d_other;
                    break;
            }
            ((ImageView) view.findViewById(R.id.img2)).setImageResource(icon);
            ((TextView) view.findViewById(R.id.title2)).setText(entry.name);
            // An m3u8 total counts segments, so its size is read from the merged file.
            long size = "m3u8".equals(entry.type) ? new File(entry.path + entry.name).length() : entry.totalLength;
            // Integer division truncates: 1536 bytes shows "1KB" and 5,000,000 bytes shows "4MB".
            String sizeText = size < 1024 ? size + "B"
                    : size < 1024 * 1024 ? (size / 1024) + "KB" : (size / 1024 / 1024) + "MB";
            ((TextView) view.findViewById(R.id.label2)).setText(sizeText + " | " + entry.time);
            return view;
        }
    }
}

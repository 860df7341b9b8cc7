/*
 * Android service that runs the downloads. onStartCommand turns each action intent into add,
 * pause, resume, cancel, pause-all or recover-all, and keeps the service in the foreground with a
 * fixed notification. Running tasks live in downloadingTasks keyed by url, capped by the task_num
 * preference, and entries over the cap wait in a FIFO deque. Tasks report back through Handler
 * messages whose what is a NOTIFY code. Messages that free a slot start the next waiting entry,
 * and every message is forwarded to DataChanger, which persists the entry and notifies observers.
 */
package com.soltelin.xdownloader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.soltelin.main.ListActivity;
import com.soltelin.main.MyDialog;
import com.soltelin.myutils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.litepal.crud.DataSupport;

public class DownloadService extends Service {
    private ExecutorService mExecutor;

    /**
     * Static and keyed by url. It holds only started tasks, while entries over the limit sit in
     * waitingQueue.
     */
    public static HashMap<String, DownloadTask> downloadingTasks = new HashMap<>();
    private LinkedBlockingDeque<DownloadEntry> waitingQueue = new LinkedBlockingDeque<>();


    /**
     * Message.what values sent to mHandler, numbered 0 to 5 in this order.
     */
    public static final int NOTIFY_DOWNLOADING = 0;

    public static final int NOTIFY_PAUSED_OR_CANCELLED = NOTIFY_DOWNLOADING + 1;

    public static final int NOTIFY_UPDATING = NOTIFY_PAUSED_OR_CANCELLED + 1;

    public static final int NOTIFY_COMPLETED = NOTIFY_UPDATING + 1;

    public static final int NOTIFY_CONNECTING = NOTIFY_COMPLETED + 1;
    public static final int NOTIFY_ERROR = NOTIFY_CONNECTING + 1;



    public DownloadService() {
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int notify = msg.what;
            // A pause, cancel, completion or error frees a slot and pulls the next waiting entry.
            if (notify == NOTIFY_PAUSED_OR_CANCELLED
                    || notify == NOTIFY_COMPLETED || notify == NOTIFY_ERROR) {
                checkNext((DownloadEntry) msg.obj);
            }
            // checkNext runs first, so the next waiting entry may start before observers hear
            // about the one that finished.
            DataChanger.getInstance().postStatus((DownloadEntry) msg.obj);
        }
    };

    /**
     * Frees one slot and starts at most one waiting entry, in the order the entries were queued.
     */
    private void checkNext(DownloadEntry obj) {
        // 移除已经下载完成或取消下载的任务
        downloadingTasks.remove(obj.url);
        // 检查是否有需要等待中的任务
        DownloadEntry entry = waitingQueue.poll();
        if (entry != null) {
            startDownload(entry);
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Syso.print("Service的onBind方法");
        return null;
    }

    @Override
    public void onCreate() {
            Syso.print("c.进入Service的onCreate方法");
        super.onCreate();
        // Cached pool, so the pool itself does not limit how many tasks run at once; addDownload
        // enforces the limit instead.
        mExecutor = Executors.newCachedThreadPool();

        // 从数据库中查询到下载任务，并保存到OperatedMap中
        List<DownloadEntry> downloadList = DataSupport.findAll(DownloadEntry.class);
        DataChanger changer = DataChanger.getInstance();

        if (downloadList != null) {
            for (DownloadEntry entry : downloadList) {
                // 2 = waiting, 3 = connecting, 4 = downloading, 5 = paused
                if (entry.status == 2 || entry.status == 3 || entry.status == 4) {
                    entry.status = 5;
                }
                // Every restored entry, including completed or cancelled ones, gets the paused
                // speed text.
                entry.speed = "已暂停";
                // Putting the entry in the map first makes postStatus find it as the previous
                // value and save it, which persists the rewritten status.
                changer.addToOperatedEntryMap(entry.url, entry);
                changer.postStatus(entry);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_STICKY;

        DownloadEntry entry = (DownloadEntry) intent.getSerializableExtra(Constants.KEY_DOWNLOAD_ENTRY);
        // -1 matches no case in doAction, so an intent without an action only refreshes the
        // foreground notification.
        int actionType = intent.getIntExtra(Constants.KEY_DOWNLOAD_ACTION, -1);
        doAction(actionType, entry);

        //开启一个持续后台的服务
        NotificationManager manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and later need a channel; the id "1" must match setChannelId in
        // getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =new NotificationChannel("1","XDownloader", NotificationManager.IMPORTANCE_HIGH);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        // Called on every command with the same id, 110, so the single notification is replaced
        // rather than duplicated.
        startForeground(110,getNotification());

        return super.onStartCommand(intent, flags, startId);
    }

    private Notification getNotification() {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        Intent nfIntent = new Intent(this,ListActivity.class);
        nfIntent.setAction(Intent.ACTION_MAIN);
        nfIntent.addCategory(Intent.CATEGORY_LAUNCHER);



        // Tapping the notification opens ListActivity as a launcher entry.
        builder.setContentIntent(PendingIntent.getActivity(this,0,nfIntent,0))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher_foreground))
                .setContentTitle("X下载器")
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentText("点击进入程序");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("1");
        }
        return builder.build();
    }

    private void doAction(int actionType, DownloadEntry entry) {
        Syso.print("3.进入service的doAction方法");
        Syso.print("action: " + actionType);
        switch (actionType) {
            case Constants.KEY_DOWNLOAD_ACTION_ADD:
                addDownload(entry);
                break;
            case Constants.KEY_DOWNLOAD_ACTION_PAUSE:
                pauseDownload(entry);
                break;
            case Constants.KEY_DOWNLOAD_ACTION_RESUME:
                resumeDownload(entry);
                break;
            case Constants.KEY_DOWNLOAD_ACTION_CANCEL:
                cancelDownload(entry);
                break;
            case Constants.KEY_DOWNLOAD_ACTION_PAUSE_ALL:
                pauseAll();
                break;
            case Constants.KEY_DOWNLOAD_ACTION_RECOVER_ALL:
                recoverAll();
                break;
        }
    }

    private void recoverAll() {
        ArrayList<DownloadEntry> entries = DataChanger.getInstance().queryAllRecoverableEntries();
        if (entries != null) {
            for (DownloadEntry entry : entries) {
                addDownload(entry);
            }
        }
    }

    /**
     * Draining the waiting queue before pausing running tasks means that if a pause later posts a
     * slot-freeing message, checkNext finds nothing to start.
     */
    private void pauseAll() {
        Log.e("app","2进入DownloadService的pauseAll方法");
        while (waitingQueue.iterator().hasNext()){
            DownloadEntry entry = waitingQueue.poll();
            // 5 = paused
            entry.status = 5;
            entry.speed = "已暂停";
            DataChanger.getInstance().postStatus(entry);
        }
        for (Map.Entry<String,DownloadTask> entry : downloadingTasks.entrySet()) {

            entry.getValue().pause();
        }
        // Clearing the map at once frees every slot for later adds without waiting for task
        // messages.
        downloadingTasks.clear();
    }

    private void addDownload(DownloadEntry entry) {
        /*
        * 添加到下载池
        * 1.检查长度是否超出（通过SharePreference获取）
        *   1.1、如果超出，加入等待队列
        *   1.2、否则，开始任务
        * */
        String taskNum;
        int task;
        // The limit comes from whichever context is available, with "3" as both the stored default
        // and the fallback. A non-numeric stored value makes parseInt throw.
        if (ListActivity.listActivity != null){
            taskNum = (String) SPUtils.get(ListActivity.listActivity,"task_num","3");
            task = Integer.parseInt(taskNum);
        }else if (MyDialog.mContext != null){
            taskNum = (String) SPUtils.get(MyDialog.mContext,"task_num","3");
            task = Integer.parseInt(taskNum);
        }else {
            task = 3;
        }
        Log.e("add","DownloadService添加任务:" + entry.name + "-" + entry.url);
        // Example: with task_num 3 and three running tasks, a fourth entry is queued as waiting
        // (status 2) and posted, and it starts only when checkNext polls it.
        if (downloadingTasks.size() >=task){
            Log.e("add","DownloadService超出任务数:" + entry.name + "-" + entry.url);
            Syso.print("超出最大任务数!");
            waitingQueue.offer(entry);
            // 2 = waiting
            entry.status = 2;
            entry.speed = "等待中...";
            DataChanger.getInstance().postStatus(entry);
        }else {
            Log.e("add","DownloadService开始startDownload:" + entry.name + "-" + entry.url);
            startDownload(entry);
        }
    }

    /**
     * Does not check the limit; its callers, addDownload and checkNext, start it only when a slot
     * is free.
     */
    private void startDownload(DownloadEntry entry) {
        DownloadTask task = new DownloadTask(entry, mHandler, mExecutor);
        task.start();
        downloadingTasks.put(entry.url,task);
    }

    private void pauseDownload(DownloadEntry entry) {
        DownloadTask task = downloadingTasks.remove(entry.url);
        if (task != null){
            task.pause();
        }else {
            // remove relies on DownloadEntry.equals, so an instance with the same url as the
            // queued one is found. If nothing was queued, the entry is still marked paused and
            // posted.
            waitingQueue.remove(entry);
            // 5 = paused
            entry.status = 5;
            DataChanger.getInstance().postStatus(entry);
        }
    }

    private void resumeDownload(DownloadEntry entry) {
        // Resuming is a plain add, so the entry waits in the queue when every slot is busy.
        addDownload(entry);
    }

    private void cancelDownload(DownloadEntry entry) {
        Syso.print("4.进入service的cancelDownload方法");
        DownloadTask task = downloadingTasks.remove(entry.url);
        if (task != null){
            task.cancel();
        }else {
            // Reached for queued or idle entries. They are marked cancelled (6) and posted without
            // any task involved.
            waitingQueue.remove(entry);
            // 6 = cancelled
            entry.status = 6;
            DataChanger.getInstance().postStatus(entry);
        }
    }

    @Override
    public void onDestroy() {
        // Leaves the foreground state and removes its notification.
        stopForeground(true);

        super.onDestroy();
    }
}

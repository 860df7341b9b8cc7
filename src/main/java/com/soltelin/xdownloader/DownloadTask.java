/*
 * Drives one download entry from connection to finish. start() hands a connection thread to the
 * shared executor with this task as its listener, and its callbacks choose a split ranged
 * download, a single-thread download or a segmented playlist download. Each worker thread reports
 * back through the synchronized listener methods. These add to the entry's per-thread and total
 * counters, decide when every thread has paused, cancelled, failed or finished, and set
 * entry.status to match. Status changes reach the service as Handler messages that carry the entry
 * itself, and a finished playlist is decrypted if needed and merged into one file.
 */
package com.soltelin.xdownloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soltelin.main.ListActivity;
import com.soltelin.main.PageFragment;
import com.soltelin.main.PageFragment2;
import com.soltelin.myutils.ToastUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One instance per entry; worker callbacks that touch the shared counters and thread array are
 * synchronized on this instance, so only one of them runs at a time.
 */
public class DownloadTask implements HttpConnectionThread.HttpConnectionListener, DownloadThread.DownloadListener {

	
	/**
	 * Null until a connection callback starts the workers. Its length is entry.threadNum, or 1 for
	 * a single-thread download.
	 */
	private DownloadThread[] mDownloadThreads;
	private final DownloadEntry entry;
	private final Handler mHandler;
	private final ExecutorService mExecutor;
	public DownloadTask(DownloadEntry entry, Handler handler, ExecutorService executor) {
		this.entry = entry;
		this.mHandler = handler;
		this.mExecutor = executor;
	}
	/**
	 * Set by start(); pause() and cancel() only act on it while it still reports running.
	 */
	private HttpConnectionThread connectThread;

	/**
	 * Only threads still running are asked to pause. The paused status is sent later, from
	 * onDownloadPaused, once every non-null thread reports paused. Before any worker exists, only
	 * the connection thread is stopped and no paused update goes out from here.
	 */
	public void pause() {
		// 暂停连接线程,暂停下载线程
		if (connectThread != null && connectThread.isRunning()) {
			connectThread.cancel();
		}
		if (mDownloadThreads != null && mDownloadThreads.length > 0) {
			for (DownloadThread downloadThread : mDownloadThreads) {
				if (downloadThread != null && downloadThread.isRunning()) {
					downloadThread.pause();
				}
			}
		}
	}

	/**
	 * Works like pause(), but the cancelled status and file deletion come later from
	 * onDownloadCancelled, once every non-null thread reports cancelled.
	 */
	public void cancel() {
		// 取消连接线程，取消下载线程
		if (connectThread != null && connectThread.isRunning()) {
			connectThread.cancel();
		}
		if (mDownloadThreads != null && mDownloadThreads.length > 0) {
			for (DownloadThread downloadThread : mDownloadThreads) {
				if (downloadThread != null && downloadThread.isRunning()) {
					downloadThread.cancel();
				}
			}
		}
	}

	/**
	 * Sends a connecting update before any network work so the list shows the status text at once;
	 * the connection runs on the executor, and start() returns without waiting for it.
	 */
	public void start() {

		Log.e("add", "DownloadTask开始start方法:" + entry.name + "-" + entry.url);
		// The status set here and the message code sent by notifyUpdate are separate numbering
		// schemes; entry.status 3 is paired with NOTIFY_CONNECTING.
		entry.status = 3;
		if (entry.type.equals("m3u8")){
			entry.speed="添加ts...";
		}else if (entry.type.equals("mp4")
				|| entry.type.equals("img")
				|| entry.type.equals("text")
				|| entry.type.equals("music")
				|| entry.type.equals("video")
				|| entry.type.equals("other")){
			// A resumed entry already has bytes and its reserved file, so it only shows
			// connecting; a fresh one first shows the placeholder reservation text.
			if (entry.currentLength==0){
				entry.speed="创建占位空间...";
			}else{
				entry.speed="连接中...";
			}
		}
		notifyUpdate(entry, DownloadService.NOTIFY_CONNECTING);

		// 启动连接线程
		connectThread = new HttpConnectionThread(entry.url,entry.name, entry.type,entry.path, this);

		mExecutor.execute(connectThread);
	}
	
	/**
	 * 通过Handler发送状态更新消息
	 * @param entry
	 * @param status
	 */
	private void notifyUpdate(DownloadEntry entry,int status){
	        Trace.e("notifyUpdate:" + status + ":" + entry.currentLength);
			// msg.obj is the same entry object the worker threads keep changing, not a snapshot,
			// so the handler reads whatever values it holds when the message is handled.
			Message msg = mHandler.obtainMessage();
			msg.what = status;
			msg.obj = entry;
			mHandler.sendMessage(msg);
	}

	@Override
	public void onConnected(boolean isSupportRange, int totalLength) {
		// A negative totalLength is stored as is here; onDownloadCompleted later replaces it with
		// the bytes actually read.
		entry.isSupportRange = isSupportRange;
		entry.totalLength = totalLength;
		if (isSupportRange) {
			// 分配每个线程下载的时候的开始与结束位置
			startMultiDownload();
		} else {
			// 文件没有被分割成多份，无法进行断点续传
			startSingleDownload();
		}
	}

	@Override
	public void onCreateHolderSpace(String path, int totalLength) {
		Log.e("now","进入了onCreateHolderSpace函数");
		Log.e("now", new File(path).length() + "/" + totalLength);

		// One decimal place, so a file at 250 of 1000 bytes shows 25.0%.
		DecimalFormat fnum=new DecimalFormat("0.0");

		// Polls every 500 ms until the file on disk reaches exactly totalLength or the entry has
		// finished, been cancelled, been paused or failed; otherwise this loop never exits and
		// blocks the calling thread.
		while (true) {
			try {
				Thread.sleep(500);
		    } catch (InterruptedException e) {
			    e.printStackTrace();
		    }
			// A finished entry has already moved to the finished tab; a late update would bring
			// it back into the first one. A cancelled entry's file is deleted, a paused
			// single-thread download has truncated it, and a failed reservation stops short, so
			// none of them ever fills.
			if (entry.status == 7 || entry.status == 6 || entry.status == 5 || entry.status == 8) {
				break;
			}
			File file=new File(path);
			Log.e("now", "create space: " + fnum.format((float)100*file.length()/(float)totalLength) + "%");
			entry.speed="创建占位空间...("+fnum.format((float)100*file.length()/(float)totalLength) + "%)";

			if (file.length() == totalLength) {
				notifyUpdate(entry, DownloadService.NOTIFY_CONNECTING);
				break;
			}
			notifyUpdate(entry, DownloadService.NOTIFY_CONNECTING);
		}
	}


	@Override
	public void onConnectedM3u8() {
		// For a playlist, totalLength counts segments, not bytes: a list of 120 segments gives
		// totalLength 120. Thread progress must then be reported in segments for currentLength to
		// reach it and finish the entry.
		entry.isSupportRange = true;
		entry.totalLength = HttpConnectionThread.mTsBeanHashMap.get(entry.url).getTsList().size();
		if (HttpConnectionThread.mTsBeanHashMap.get(entry.url).isEncrypted) {
			entry.isEncrypted=true;
			entry.keyUrl = HttpConnectionThread.mTsBeanHashMap.get(entry.url).keyUrl;
		}

		// An empty segment list leaves nothing to fetch, so the entry is marked failed and no
		// thread starts.
		if (entry.totalLength == 0) {//ts文件无效
			entry.status = 8;
			entry.speed = "链接失效";
			notifyUpdate(entry, DownloadService.NOTIFY_ERROR);
			ToastUtil.showToast(ListActivity.listActivity,"链接失效");
		} else {//ts文件有效
			entry.speed="计算起始位置...";
			notifyUpdate(entry, DownloadService.NOTIFY_CONNECTING);
			startMultiDownload();
		}
	}


	/**
	 * 分配每个线程下载的时候的开始与结束位置,启动所有的线程开始下载
	 */
	private void startMultiDownload() {
		// 设置状态为下载中
		entry.status = 4;
		notifyUpdate(entry, DownloadService.NOTIFY_UPDATING);
		int startIndex=0;
		int endIndex=0;
		//非M3U8文件下载
		if (entry.type.equals("mp4")
				|| entry.type.equals("img")
				|| entry.type.equals("text")
				|| entry.type.equals("music")
				|| entry.type.equals("video")
				|| entry.type.equals("other")){
			// Example: totalLength 1000 and threadNum 3 give block 333 and ranges 0–332, 333–665
			// and 666–999, the last range taking the remainder. A saved counter moves a resumed
			// range's start past what it already wrote: downloaded1 of 100 starts thread 1 at 433.
			int block = entry.totalLength / entry.threadNum;
			// 启动某几个线程进行断点续传
			mDownloadThreads = new DownloadThread[entry.threadNum];
			for (int i = 0; i < mDownloadThreads.length; i++) {
				if (i == 0) {
					startIndex = i * block + entry.downloaded0;
				} else if (i == 1) {
					startIndex = i * block + entry.downloaded1;
				}else if (i == 2) {
					startIndex = i * block + entry.downloaded2;
				}else if (i == 3) {
					startIndex = i * block + entry.downloaded3;
				}else if (i == 4) {
					startIndex = i * block + entry.downloaded4;
				}else if (i == 5) {
					startIndex = i * block + entry.downloaded5;
				}else if (i == 6) {
					startIndex = i * block + entry.downloaded6;
				}else if (i == 7) {
					startIndex = i * block + entry.downloaded7;
				}else if (i == 8) {
					startIndex = i * block + entry.downloaded8;
				}
				endIndex = (i + 1) * block - 1;
				if (i == entry.threadNum - 1) {
					endIndex = entry.totalLength - 1;
				}

				Syso.print("startIndex:" + startIndex + " endIndex:" + endIndex);

				// A range that is already finished gets no thread, and its slot stays null. Every
				// loop over mDownloadThreads skips nulls for this reason. A range of exactly one
				// byte (start equal to end) still gets its thread.
				if (startIndex <= endIndex) {
					mDownloadThreads[i] = new DownloadThread(entry, i,
							startIndex, endIndex, this);
					entry.speed = "0KB/S";
					mExecutor.execute(mDownloadThreads[i]);
				}
			}
		}

		//M3U8文件下载
		if (entry.type.equals("m3u8")){
			// Here the indexes are positions in the segment list, not byte offsets: 10 segments
			// over 3 threads give block 3 and ranges 0–2, 3–5 and 6–9.
			int block = HttpConnectionThread.mTsBeanHashMap.get(entry.url).getTsList().size() / entry.threadNum;
			//  启动某几个线程进行断点续传
			mDownloadThreads = new DownloadThread[entry.threadNum];
			for (int i = 0; i < entry.threadNum; i++) {
				if (i == 0) {
					startIndex = i * block + entry.downloaded0;
				} else if (i == 1) {
					startIndex = i * block + entry.downloaded1;
				}else if (i == 2) {
					startIndex = i * block + entry.downloaded2;
				}else if (i == 3) {
					startIndex = i * block + entry.downloaded3;
				}else if (i == 4) {
					startIndex = i * block + entry.downloaded4;
				}else if (i == 5) {
					startIndex = i * block + entry.downloaded5;
				}else if (i == 6) {
					startIndex = i * block + entry.downloaded6;
				}else if (i == 7) {
					startIndex = i * block + entry.downloaded7;
				}else if (i == 8) {
					startIndex = i * block + entry.downloaded8;
				}

				endIndex = (i + 1) * block - 1;
				if (i == entry.threadNum - 1) {
					endIndex = HttpConnectionThread.mTsBeanHashMap.get(entry.url).getTsList().size() - 1;
				}
				if (startIndex <= endIndex){
					// The decrypt and merge steps look for folders named path + createdTime + "-"
					// + thread index, so createdTime is set once before the first thread starts
					// and kept across resumes.
					if (entry.createdTime == 0){
						entry.createdTime = System.currentTimeMillis();
					}
					mDownloadThreads[i] = new DownloadThread(entry, i, startIndex, endIndex, this);
					mExecutor.execute(mDownloadThreads[i]);
				}
			}

			// Sent once after every unfinished range has been queued, not once per thread.
			entry.speed="下载中...";
			notifyUpdate(entry, DownloadService.NOTIFY_DOWNLOADING);


		}
	}


	/**
	 * 文件没有被分割成多份，无法进行断点续传，启动单线程进行下载
	 */
	private void startSingleDownload() {
		Log.e("now:", "不支持断点续传，使用单线程下载");
		// 设置状态为下载中
		entry.status = 4;
		// The single thread writes the file from byte 0 again, so progress restarts with it.
		entry.reset();
		notifyUpdate(entry, DownloadService.NOTIFY_DOWNLOADING);

		mDownloadThreads = new DownloadThread[1];
		if (entry.createdTime == 0){
			entry.createdTime = System.currentTimeMillis();
		}
		mDownloadThreads[0] = new DownloadThread(entry, 0, 0, 0, this);
		entry.speed = "0KB/S";
		mExecutor.execute(mDownloadThreads[0]);
	}

	@Override
	public void onHttpError(String error) {
		entry.status = 8;
		notifyUpdate(entry, DownloadService.NOTIFY_ERROR);
	}

	/**
	 * Starts at zero, so the first progress call after the task is created passes the one-second
	 * check and reports at once.
	 */
	private long lastStamp = 0;
	private DecimalFormat df = new DecimalFormat("0.00");
	// 上次计算速度时的已下载长度
	private int lastSpeedLength = 0;

	/**
	 * Synchronized because every worker adds to the same counters. downloaded is the increment
	 * since that thread's last call, not its running total, so it is added to both the thread's
	 * saved counter and currentLength.
	 */
	@Override
	public synchronized void onProgressChanged(int index, int downloaded) {
		if (index == 0){
			entry.downloaded0 += downloaded;
		}else if (index == 1){
			entry.downloaded1 += downloaded;
		}else if (index == 2){
			entry.downloaded2 += downloaded;
		}else if (index == 3){
			entry.downloaded3 += downloaded;
		}else if (index == 4){
			entry.downloaded4 += downloaded;
		}else if (index == 5){
			entry.downloaded5 += downloaded;
		}else if (index == 6){
			entry.downloaded6 += downloaded;
		}else if (index == 7){
			entry.downloaded7 += downloaded;
		}else if (index == 8){
			entry.downloaded8 += downloaded;
		}

		entry.currentLength += downloaded;//增加进度

		if (entry.type.equals("mp4")
				|| entry.type.equals("img")
				|| entry.type.equals("text")
				|| entry.type.equals("music")
				|| entry.type.equals("video")
				|| entry.type.equals("other")){
			long currentMillis = System.currentTimeMillis();
			// Reports at most about once per second across all threads; calls in between only add
			// to the counters.
			if (currentMillis - lastStamp > 1000) { // 每秒更新一次
				lastStamp = currentMillis;
				// With an unknown length of zero or below, neither percent nor speed is computed
				// and no progress message goes out.
				if (entry.totalLength > 0) {
					// The 100L widening keeps the product in long, since 30,000,000 bytes times
					// 100 would overflow an int. Example: 250,000 of 1,000,000 bytes gives 25.
					entry.percent = (int) (entry.currentLength * 100L / entry.totalLength);
					Syso.print("每隔1s更新一次");
					notifyUpdate(entry, DownloadService.NOTIFY_UPDATING);//更新进度，更新数据库
					// 计算下载速度
					int currentLength = entry.currentLength;
					// Bytes gained since the last report, in KB. Because reports are just over a
					// second apart, this reads as KB per second. Example: 3,145,728 new bytes give
					// 3072 KB, which is not below 1024, so it shows as 3.00MB/S.
					int speedKb = (currentLength - lastSpeedLength) / 1024;
					lastSpeedLength = currentLength;
					if (speedKb < 1024) {
						entry.speed = speedKb + "KB/S";
						Syso.print("下载速度:" + speedKb + "KB/S");
					} else {
						String speedMb = df.format(speedKb / 1024.0F);
						entry.speed = speedMb + "MB/S";
						Syso.print("下载速度:" + speedMb + "MB/S");
					}
				}
			}
		}

		//m3u8的进度监听
		if (entry.type.equals("m3u8")){
			long currentMillis = System.currentTimeMillis();
			if (currentMillis - lastStamp > 1000) { // 每秒更新一次
				Log.e("me",entry.name + ":update after" + (currentMillis - lastStamp) + "ms");
				lastStamp = currentMillis;
				if (entry.totalLength > 0) {
					entry.percent = (int) (entry.currentLength * 100L / entry.totalLength);
					Syso.print("每隔1000ms更新一次");
					Syso.print("--------------------------------------------------------"+entry.currentLength+"/"+entry.totalLength);
					notifyUpdate(entry, DownloadService.NOTIFY_UPDATING);//更新进度，更新数据库
				}
			}
		}
	}

	/**
	 * Each thread calls this when its range ends, but the entry only finishes when the summed
	 * currentLength equals totalLength. Calls made while other ranges are still open change
	 * nothing.
	 */
	@Override
	public synchronized void onDownloadCompleted(int index) {
		// Two threads can both report their last progress before either completes; only the
		// first completion finishes (or fails) the entry.
		if (entry.status == 7 || entry.status == 8) return;
		if (entry.type.equals("mp4")
				|| entry.type.equals("img")
				|| entry.type.equals("text")
				|| entry.type.equals("music")
				|| entry.type.equals("video")
				|| entry.type.equals("other")){
			// A source that gave no length is read by one thread to its end, which is the total.
			if (entry.totalLength < 0) {
				entry.totalLength = entry.currentLength;
			}
			if (entry.currentLength == entry.totalLength) {
				entry.percent = 100;//100%完成
				entry.status = 7;// 标记状态已完成
				notifyUpdate(entry, DownloadService.NOTIFY_COMPLETED);// 设置状态

				// Posted to the main looper so the two list changes run on the UI thread, moving
				// the entry from the first page's list to the second's.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						PageFragment.removeItem(entry);
						PageFragment2.addItem(entry);
					}
				});
			}
		}


		if (entry.type.equals("m3u8")) {
			if (entry.currentLength == entry.totalLength) {
				entry.percent = 100;
				entry.status = 7;// 标记状态已完成
				// This completion frees the task's slot, so the merge below reports its progress
				// and any failure as plain updates, which free no further slot.
				notifyUpdate(entry, DownloadService.NOTIFY_COMPLETED);// 设置状态

				System.out.println("所有线程下载完成，开始合并...");
				// The whole decrypt and merge runs inside this synchronized callback on the thread
				// that reported completion, so other callbacks on this task wait until it returns.
				try {
					Log.e("1127","DownloadTask的回调函数中："+ Thread.currentThread().getName()+"-"+Thread.currentThread().getId());
					//密匙
					if (entry.isEncrypted) {
						Log.e("jiami","已加密");
						FileOutputStream keyOutputStream = null;
						// The key is fetched only now, after every segment is saved, with
						// 10-second connect and read timeouts.
						HttpURLConnection keyConnection = (HttpURLConnection) (new URL(entry.keyUrl)).openConnection();
						keyConnection.setRequestMethod("GET");
						keyConnection.setConnectTimeout(10000);
						keyConnection.setReadTimeout(10000);
						int keyResponseCode = keyConnection.getResponseCode();
						File keyFolder = new File(entry.path + entry.createdTime + "-key");
						if (!keyFolder.exists()) {
							keyFolder.mkdirs();
						}
						String pathKey = entry.path + entry.createdTime + "-key/" + entry.keyUrl.substring(entry.keyUrl.lastIndexOf("/"));
						// On any code other than 200 nothing is written. Decrypting the first
						// segment then fails to open the key file, and the catch below marks the
						// entry failed.
						if (keyResponseCode == HttpURLConnection.HTTP_OK) {
							Log.e("jiami","下载密钥");
							InputStream keyInputStream = keyConnection.getInputStream();
							keyOutputStream = new FileOutputStream(new File(pathKey));
							byte[] buffer = new byte[1024];
							int len = -1;
							while ((len = keyInputStream.read(buffer)) != -1) {
								keyOutputStream.write(buffer, 0, len);
							}
							keyInputStream.close();
							keyOutputStream.close();
						}
						Log.e("jiami","解密ts");
						// Starts at -1 so the first segment gets IV index 0.
						int indexTs=-1;
						// The IV for each segment is its running index across all thread folders
						// in play order (folders by thread, files sorted by name). The decrypted
						// copy is written as "_.ts" and the original is deleted.
						for (int ie = 0; ie < entry.threadNum; ie++) {
							File folder = new File(entry.path + entry.createdTime + "-" + ie);
							if (!folder.exists()) {
								folder.mkdir();
							}
							File[] listFiles = folder.listFiles();
							// listFiles returns null when the path is not a readable directory,
							// and that folder is skipped.
							if (listFiles==null)
								continue;
							Arrays.sort(listFiles);
							for (File file : listFiles) {
								indexTs=indexTs+1;
								getAESDecrypted(String.valueOf(indexTs), pathKey, file.getAbsolutePath());
								entry.speed="文件解密中("+indexTs+"/"+entry.totalLength+")";
								notifyUpdate(entry, DownloadService.NOTIFY_UPDATING);
							}
						}
						// The key file and its folder are removed once every segment has been
						// decrypted.
						File fileKey = new File(pathKey);
						fileKey.delete();
						File fileKeyDir = new File(entry.path + entry.createdTime + "-key");
						fileKeyDir.delete();
					}

					//合并
					Log.e("jiami","未加密");
					// Segments are appended in folder order 0..threadNum-1, files sorted by name
					// within each, and each file is deleted after it is copied. Any exception
					// stops the merge and marks the entry as failed instead of finished.
					RandomAccessFile randomAccessFile = new RandomAccessFile(	new File(entry.path + entry.name), "rw");
					long startLocation = 0;
					int indexTs=0;

					for (int ie = 0; ie < entry.threadNum; ie++) {
						// startLocation holds the file length after the previous folder, so each
						// folder's segments are written right after the last one's; the first
						// folder starts at offset 0.
						randomAccessFile.seek(startLocation);
						File folder = new File(entry.path + entry.createdTime + "-" + ie);
						if (!folder.exists()) {
							folder.mkdir();
						}
						File[] listFiles = folder.listFiles();
						if (listFiles==null)
							continue;
						Arrays.sort(listFiles);
						for (File file : listFiles) {
							BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
							byte[] buffer = new byte[2048];
							int len;
							while ((len = bis.read(buffer)) != -1) {
								randomAccessFile.write(buffer, 0, len);
							}
							bis.close();
							indexTs=indexTs+1;
							// Each segment is deleted right after it is copied, freeing its space
							// before the next one is read.
							System.out.println("deleteTs(No."+indexTs+"):"+file.delete());
							entry.speed="文件合并中("+indexTs+"/"+entry.totalLength+")";
							notifyUpdate(entry, DownloadService.NOTIFY_UPDATING);
						}
						System.out.println("deleteDir(No." + ie + "):"+ new File(entry.path + entry.createdTime + "-" + ie).delete());
						startLocation = randomAccessFile.length();
						System.out.println(startLocation);
					}
					randomAccessFile.close();
				} catch (Exception e) {
					e.printStackTrace();
					entry.status = 8;
					entry.speed = "下载异常";
					notifyUpdate(entry, DownloadService.NOTIFY_UPDATING);
					return;
				}
				System.out.println("本次任务完成");

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						PageFragment.removeItem(entry);
						PageFragment2.addItem(entry);
					}
				});
			}
		}


	}

	/**
	 * Decrypts one segment using the whole key file as the AES key, so a 16-byte key file gives
	 * AES-128, and then replaces the segment with its decrypted copy. sequenceNumber arrives as
	 * text and is parsed back to an int for the IV.
	 */
	private void getAESDecrypted(String sequenceNumber, String key, String fileSrc) throws Exception {
		System.out.println("开始解密...");
		File file = new File(key);
		byte[] result = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		fis.read(result);
		fis.close();

		SecretKeySpec skeySpec = new SecretKeySpec(result, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		// The IV is the segment's sequence number as a 16-byte big-endian integer.
		IvParameterSpec iv = new IvParameterSpec(ByteBuffer.allocate(16).putInt(12, Integer.parseInt(sequenceNumber)).array());            //密钥偏移量
		// For example, sequence 5 makes bytes 12 to 15 of the IV 00 00 00 05 and leaves bytes 0 to
		// 11 zero.
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		FileInputStream cis = new FileInputStream(fileSrc);
		// The new name is cut at the first ".ts", so /dir/0003.ts becomes /dir/0003_.ts.
		String decryptedFileSrc= fileSrc.substring(0, fileSrc.indexOf(".ts")) + "_.ts";
		FileOutputStream fos = new FileOutputStream(decryptedFileSrc);
		CipherOutputStream cos = new CipherOutputStream(fos, cipher);
		byte[] buffer = new byte[1024];
		int len;
		while ((len = cis.read(buffer)) >= 0) {
			cos.write(buffer, 0, len);
		}
		System.out.println(fileSrc);
		// Closing the cipher stream decrypts the final block and strips its padding, so the output
		// file is complete only after this close.
		cos.close();
		cis.close();
		fos.close();
		System.out.println("delete:"+new File(fileSrc).delete());
		System.out.println("解密完成！");
	}

	/**
	 * Every non-null thread not yet in error is stopped through cancelByError, and that sets
	 * allStoped to false. The entry is marked failed only on a call that finds every non-null
	 * thread already in error, so earlier errors just spread the stop.
	 */
	@Override
	public synchronized void onDownloadError(int index, final String error) {
		// 当某个线程出错的时候，让其余线程因错误取消，全部停止后标记状态为失败
		boolean allStoped = true;
		for (DownloadThread downloadThread : mDownloadThreads) {
			if (downloadThread != null && !downloadThread.isError()) {
				allStoped = false;
				downloadThread.cancelByError();
			}
		}

		if (allStoped) {
			entry.status = 8;
			entry.speed="下载异常";
			notifyUpdate(entry, DownloadService.NOTIFY_ERROR);

			ListActivity.listActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e("message", error);
					ToastUtil.showToast(ListActivity.listActivity, "error: " + error);
				}
			});
		}
	}

	@Override
	public synchronized void onDownloadPaused(int index) {
		// 某个线程暂停的时候，判断所有线程是否都暂停了，如果都暂停了，将状态标记为暂停
		boolean allStoped = true;
		// Stops at the first non-null thread not yet paused, so only the call from the last thread
		// to pause sends the paused update.
		for (DownloadThread downloadThread : mDownloadThreads) {
			if (downloadThread != null && !downloadThread.isPaused()) {
				allStoped = false;
				break;
			}
		}
		if (allStoped) {
			// 状态为暂停状态
			entry.status = 5;
			entry.speed="已暂停";
			notifyUpdate(entry, DownloadService.NOTIFY_PAUSED_OR_CANCELLED);
		}
	}


	@Override
	public synchronized void onDownloadCancelled(int index) {
		// 某个线程取消下载的时候，判断所有线程是否都取消下载了，如果都取消了，将状态标记为取消
		boolean allStoped = true;
		// As with pausing, only the last thread to report cancelled triggers the reset and
		// deletion below.
		for (DownloadThread downloadThread : mDownloadThreads) {
			if (downloadThread != null && !downloadThread.isCancelled()) {
				allStoped = false;
				break;
			}
		}
		if (allStoped) {
			// 状态为取消状态，重置下载信息
			entry.status = 6;
			// reset() clears progress so a later start begins from zero, and the partial file is
			// then deleted so no stale bytes remain under that name.
			entry.reset();

			// 删除文件
			File file = new File(entry.path + entry.name);
			if (file.exists()) {
				file.delete();
			}
			notifyUpdate(entry, DownloadService.NOTIFY_PAUSED_OR_CANCELLED);
		}
	}
}

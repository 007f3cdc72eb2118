/*
 * Retries payment records stored as files in a tbg_payment directory beside the app's files
 * directory, one file per pass. The first line of each file is re-posted through
 * RePostPaymentTask. Success moves straight to the next file; failure or an empty file retries 30
 * seconds later on the Handler. isRuning is cleared once the directory is empty or missing.
 */
package com.cytalor.platform.billing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.http.RePostPaymentTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CheckBillingHandler {
	
	private Context context;
	private static CheckBillingHandler instance;
	private boolean isRuning;

	private Handler mHandler = new Handler();
	Runnable r = new Runnable(){
		@Override
		public void run() {
			getFileDir();
		}
	};
	
	public CheckBillingHandler(Context context){
		this.context = context;
	}
	
	/**
	 * Lazy and unsynchronised. The first Context passed is kept, and later ones are ignored until
	 * onDestory clears the instance.
	 */
	public static CheckBillingHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CheckBillingHandler(context);
		}
		return instance;
	}
	
	public void checkFileDir() {
		if (!isRuning) {
			isRuning = true;
			getFileDir();
		}
	}
	
	private void getFileDir() {
		LogHelp.i("getFileDir");
		
		String path = context.getFilesDir().getParent() + File.separator + "tbg_payment";
		
		File file = new File(path);
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null && files.length != 0) {
				// Only files[0] is handled per pass, and listFiles gives no guaranteed order.
				String fileName = files[0].getName();
				String data = readFileData(fileName);
				if (TextUtils.isEmpty(data)) {
					// 文件内容为空则删除该文件，稍后再检查
					files[0].delete();
					// files.length is non-zero here, so the next check is always rescheduled 30 s
					// later rather than continued at once.
					if (files.length > 0) {
						mHandler.postDelayed(r, 30 * 1000);
					} else {
						isRuning = false;
					}
				} else {
					//存在文件并且该文件中有数据，则重试此数据
					RePostPaymentTask task = new RePostPaymentTask(context, new RePostPaymentTask.OnPostListener() {
						@Override
						public void onPostResult(boolean isSuccess, int count) {
							if (!isSuccess) {
								mHandler.postDelayed(r, 30 * 1000);
							} else {
								mHandler.removeCallbacks(r);
								getFileDir();
							}
						}
					}, data, files[0]);
					task.execute();
				}
			} else {
				isRuning = false;
			}
		} else {
			isRuning = false;
		}
	}

	public String readFileData(String fileName) {
		String path = context.getFilesDir().getParent() + File.separator + "tbg_payment"
				+ File.separator + fileName;
		String data = "";
		try {
			RandomAccessFile raf = new RandomAccessFile(new File(path),"rwd");
			// Only the first line is read. readLine returns null for an empty file, which
			// getFileDir treats as empty, and an IOException yields "".
			data = raf.readLine();
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	public void onDestory() {
		mHandler.removeCallbacks(r);
		instance = null;
	}
}

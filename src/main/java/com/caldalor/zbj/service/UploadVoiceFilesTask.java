/*
 * Uploads a list of voice file paths one at a time on the task's background thread. Local paths
 * are sent as multipart uploads, and http or https URLs are kept as they are. After each file, its
 * result URL is added to a shared list and the listener is called. A volatile lock flag makes the
 * loop wait until the current upload's callback clears it before the next file starts. Progress is
 * posted to the main thread, where a progress dialog is built and updated; any failure dismisses
 * the dialog and cancels the task.
 */
package com.caldalor.zbj.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalor.zbj.debug.HttpPath;
import com.caldalor.zbj.json.BaseResult;
import com.caldalor.zbj.okhttp.FBSimpleCallBack;
import com.caldalor.zbj.okhttp.OkHttpHelper;
import com.caldalor.zbj.okhttp.OnProgressListener;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadVoiceFilesTask extends AsyncTask<Void, Integer, List<String>> {

	/**
	 * These two fields are static, so each new task's constructor replaces the context and helper
	 * seen by every instance.
	 */
	private static Context context;
	private static OkHttpHelper mHttpHelper;
	private ProgressDialog progressDialog;
	TextView title;

	//回调监听
	private OnUploadFinishedListener listener;

	private String businessId;
	private List<String> voiceList;
	public UploadVoiceFilesTask(Context context, OkHttpHelper mHttpHelper, ArrayList<String> voiceList, String businessId, OnUploadFinishedListener listener) {
		this.context = context;
		this.mHttpHelper = mHttpHelper;
		this.voiceList = voiceList;
		this.businessId = businessId;
		this.listener = listener;
	}

	@Override
	protected List<String> doInBackground(Void... voids) {
		final List<String> uploadResults = new ArrayList<String>();
		// uploadIndex is advanced inside the body. lock is set when an upload starts and cleared
		// by any callback. While it is still set, the next entry waits in steps of one second.
		for (uploadIndex = 0; uploadIndex < voiceList.size(); ) {
			while (lock) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A failed upload cancelled the task: the files after it are left.
			if (isCancelled()) {
				break;
			}
			// The index is advanced before the upload starts, so progress shows files started.
			// During the second of three files the title reads 2/3.
			final String url = voiceList.get(uploadIndex);
			uploadIndex++;
			lock = true;

			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				String serverPath = HttpPath.uploadPath() + "/checkstand/v3/fileUploadRename";
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("expire", "0");
				paramMap.put("bucket", "live-assistant");
				paramMap.put("businessId", businessId);
				// The file name is the text after the last slash; with no slash, lastIndexOf gives
				// -1 and the whole path is used.
				int lastSlash = url.lastIndexOf("/");
				String fileName = url.substring(lastSlash + 1, url.length());
				paramMap.put("fileName", fileName);
				Log.i("oss上传获取本地文件路径", url);
				final File file = new File(url);
				if (HttpPath.isDebug) {
					System.out.println("---"+serverPath + paramMap);
				}
				//上传一条
				mHttpHelper.uploadAudio(serverPath, context, file, "file", paramMap, new OnProgressListener() {
					@Override
					public void onProgress(final int progress) {
						Log.i("OSS上传进度", "progress==" + progress + "，已上传" + uploadIndex + "条");
						// onProgressUpdate is called directly through the main-looper handler
						// rather than through publishProgress, so the dialog code runs on the main
						// thread.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								onProgressUpdate(new Integer[]{progress, uploadIndex, voiceList.size()});
							}
						});
					}
				}, new FBSimpleCallBack<BaseResult>(context) {
					@Override
					public void onSuccess(Response response, BaseResult baseResult) {
						if ("SUCCESS".equals(baseResult.getResultCode())) {
							String urlPath = baseResult.getResultData();
							uploadResults.add(urlPath);
							// The listener gets the live result list here, while the remote branch
							// hands it a copy.
							listener.onUploadFinished(uploadResults);
						} else {
							// A refused file ends the upload as a failure does.
							onError(response, response.code(), baseResult.getResultMsg(), null);
							return;
						}
						// Reached only on success; the refused branch returns early and clears the
						// lock inside onError.
						lock = false;
					}

					@Override
					public void onError(Response response, int code, String message, Exception e) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						Toast.makeText(context, "网络错误，请重新上传", Toast.LENGTH_LONG).show();
						// Any failure dismisses the dialog, tells the user, and cancels the task
						// before the loop may go on.
						cancel(true);
						// Clearing the lock after cancel wakes the waiting loop, which then sees
						// isCancelled and stops.
						lock = false;
					}

					@Override
					public void onFail(Request request, IOException e) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						Toast.makeText(context, "网络错误，请重新上传", Toast.LENGTH_LONG).show();
						cancel(true);
						lock = false;
					}

					@Override
					public void onRequestBefore(Request request) {

					}
				});
			} else {
				// Remote URLs are already uploaded and are kept as they are. The listener gets a copy
				// of the list so far, on the main thread like the upload callbacks.
				uploadResults.add(url);
				lock = false;
				final List<String> doneList = new ArrayList<String>(uploadResults);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onUploadFinished(doneList);
					}
				});
			}
		}
		// Holds the URLs of the files finished before any failure, in list order.
		return uploadResults;
	}


	/**
	 * Written by the background loop and read by progress callbacks on the main thread.
	 */
	int uploadIndex;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Volatile so the background loop sees the lock being cleared by callbacks on another thread.
	 */
	volatile boolean lock = false;

	@Override
	protected void onProgressUpdate(Integer... values) {
		int progress = values[0];
		int uploadIndex = values[1];
		int voiceListSize = values[2];
		// The dialog closes only when the last file reaches 100. With 3 files, 100 at index 3
		// dismisses it, while 100 at index 2 just shows 2/3 full.
		if (progress == 100 && uploadIndex == voiceListSize) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} else {
			// The dialog and its title view are built once, on the first progress value, and
			// reused for every later file.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				RelativeLayout layout = new RelativeLayout(context);
				// A height of 56 and margins of 40 are raw pixels, as RelativeLayout.LayoutParams
				// expects.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 56);
				params.topMargin = 40;
				params.leftMargin = 40;
				title = new TextView(context);
				title.setTextSize(16);
				title.setTextColor(Color.BLACK);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(title, params);
				progressDialog.setCustomTitle(layout);
				// The user cannot cancel the dialog, so it closes only when the last file
				// completes or through a failure callback.
				progressDialog.setCancelable(false);
				progressDialog.setMax(100);
				progressDialog.show();
			}
			title.setText("上传中(" + uploadIndex + "/" + voiceListSize + ")");
			progressDialog.setProgress(progress);
		}
	}

	@Override
	protected void onPostExecute(List<String> list) {
		super.onPostExecute(list);
	}
}

/*
 * Checks for a newer app build and installs it, in a chain that passes between worker threads and
 * the main thread through one Handler on the main looper. checkUpdate reads the server address
 * from the bundled version.xml, fetches the server's version.xml on a new thread into mHashMap,
 * and posts either a notice dialog or a toast. Accepting the notice opens a progress dialog and
 * starts downloadApk, which streams the file named in mHashMap, posts progress, and posts
 * installApk once the copy finishes uncancelled. mHashMap has to be filled by checkUpdate before a
 * download starts, and cancelUpdate is shared between the dialog's cancel button and the download
 * loop.
 */
package com.elvalia.everlinkapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Compares the newest version that the service describes in its version.xml (version, name, url)
 * with the installed versionCode, and offers to download and install it when it is newer.
 */
public class UpdateManager {

	private static final String TAG = "UpdateManager";

	private Context mContext;
	/**
	 * Bound to the main looper so that work posted from the worker threads touches dialogs, toasts
	 * and the progress bar on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private HashMap<String, String> mHashMap;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * volatile so that the download thread sees the value the cancel button writes on the main
	 * thread.
	 */
	private volatile boolean cancelUpdate = false;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Reads the service from "working_ip" of the bundled version.xml, then asks it off the UI
	 * thread. A service that does not answer is only logged.
	 */
	public void checkUpdate() throws Resources.NotFoundException, IOException {
		final String server;
		try {
			// A missing resource, a parse error or an absent working_ip key all end up as the
			// single IOException below.
			server = new ParseXmlService().parseXml(UpdateManager.class.getClassLoader()
					.getResourceAsStream("version.xml")).get("working_ip").trim();
		} catch (Exception e) {
			throw new IOException("no working_ip in version.xml", e);
		}
		new Thread() {
			public void run() {
				final boolean newer;
				try {
					InputStream inStream = new URL("http://" + server
							+ "/MobileService/version.xml").openStream();
					try {
						mHashMap = new ParseXmlService().parseXml(inStream);
					} finally {
						inStream.close();
					}
					int versionCode = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionCode;
					// For example, server version 2 against installed versionCode 1 gives true,
					// and equal codes give false and lead to the toast; a missing or non-numeric
					// version lands in the catch and shows nothing.
					newer = Integer.parseInt(mHashMap.get("version").trim()) > versionCode;
				} catch (Exception e) {
					Log.e(TAG, "update check failed", e);
					return;
				}
				// The result is worked out on the worker thread and only the UI step is posted,
				// because dialogs and toasts need the main thread.
				mHandler.post(new Runnable() {
					public void run() {
						if (newer) {
							showNoticeDialog();
						} else {
							Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				})
				.setNegativeButton(R.string.soft_update_later, null)
				.show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_updating)
				.setView(v)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The download loop checks this flag before each read, so it stops after
						// the current buffer and skips the install.
						cancelUpdate = true;
					}
				})
				.show();
		// Called after show so that mProgress and mDownloadDialog are set before the worker posts
		// updates to them.
		downloadApk();
	}

	/** Downloads "url" into the file "name" under download/ of the external storage. */
	private void downloadApk() {
		new Thread() {
			public void run() {
				try {
					// mkdirs leaves an existing download folder as it is.
					File dir = new File(Environment.getExternalStorageDirectory(), "download");
					dir.mkdirs();
					final File apkFile = new File(dir, mHashMap.get("name").trim());
					URLConnection conn = new URL(mHashMap.get("url").trim()).openConnection();
					long length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					byte[] buf = new byte[1024];
					long count = 0;
					int numread;
					while (!cancelUpdate && (numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
						count += numread;
						// Percentage of the content length, computed in long before the cast: 5120
						// of 10240 bytes gives 50.
						final int progress = (int) (count * 100 / length);
						mHandler.post(new Runnable() {
							public void run() {
								mProgress.setProgress(progress);
							}
						});
					}
					fos.close();
					is.close();
					// A cancelled download leaves its partial file in place and starts no install.
					if (!cancelUpdate) {
						mHandler.post(new Runnable() {
							public void run() {
								mDownloadDialog.dismiss();
								installApk(apkFile);
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "download failed", e);
				}
			}
		}.start();
	}

	private void installApk(File apkFile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Starting an activity from a context that may not be an Activity requires a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}

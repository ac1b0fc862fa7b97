/*
 * Runs TSite.get off the UI thread with the stored credentials and shows a blocking progress
 * dialog meanwhile. Back on the UI thread, it shows either the error message or the result: page 1
 * replaces the display and later pages are appended.
 */
package jp.sf.amateras.tpointviewer.accessor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jp.sf.amateras.tpointviewer.ConfigActivity;
import jp.sf.amateras.tpointviewer.MainActivity;
import jp.sf.amateras.tpointviewer.util.DialogUtils;

public class TSiteScrapingTask extends AsyncTask<TSiteScrapingTask.TSiteScrapingParam, Integer, TPointInfo> {
	
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it
	 * completes.
	 */
	private Exception error;
	
	private MainActivity activity;
	private AlertDialog dialog;
	private int page;
	
	private TSiteScrapingTask(MainActivity activity, int page) {
		this.activity = activity;
		this.page = page;
	}
	
	public static synchronized void execute(MainActivity activity, int page) {
		SharedPreferences pref = activity.getSharedPreferences(ConfigActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
		String userId = pref.getString(ConfigActivity.CONFIG_USER_ID, "");
		String password = pref.getString(ConfigActivity.CONFIG_PASSWORD, "");
		// If either setting is empty, nothing runs and no dialog appears.
		if (userId.length() != 0 && password.length() != 0) {
			TSiteScrapingTask task = new TSiteScrapingTask(activity, page);
			TSiteScrapingParam param = new TSiteScrapingParam();
			param.userId = userId;
			param.password = password;
			task.execute(param);
		}
	}
	
	@Override
	protected void onPreExecute() {
		error = null;
		dialog = DialogUtils.showBlockDialog("情報を取得中です", activity);
	}
	
	@Override
	protected void onPostExecute(TPointInfo result) {
		if (dialog != null) {
			dialog.cancel();
		}
		if (result == null) {
			if (error != null) {
				DialogUtils.showDialog(error.getMessage(), activity);
			}
		} else {
			// Any page above 1 is appended; 1 or less refreshes the display.
			if (page > 1) {
				activity.append(result);
			} else {
				activity.refresh(result);
			}
		}
	}

	@Override
	protected TPointInfo doInBackground(TSiteScrapingParam... params) {
		try {
			// Only params[0] is used; the page comes from the constructor.
			return TSite.get(params[0].userId, params[0].password, page);
		} catch (Exception ex) {
			// The exception is kept and null returned, so onPostExecute can report it on the UI
			// thread.
			error = ex;
			return null;
		}
	}
	
	public static class TSiteScrapingParam {
		public String userId;
		public String password;
	}
	
}

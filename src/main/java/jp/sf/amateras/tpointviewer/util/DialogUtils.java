/*
 * Shows Android dialogs: an OK message dialog that can close its activity, and a progress dialog
 * that the caller must cancel.
 */
package jp.sf.amateras.tpointviewer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class DialogUtils {
	
	public static void showDialog(final String message, final Activity activity) {
		// Leaves the activity open when OK is pressed.
		showDialog(message, activity, false);
	}
	
	public static void showDialog(String message, final Activity activity, final boolean finishActivity) {
		AlertDialog.Builder AlertDlgBldr =new AlertDialog.Builder(activity);
		AlertDlgBldr.setMessage(message);
		AlertDlgBldr.setPositiveButton("OK",
			// ボタンが押された時の処理
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (finishActivity) {
						activity.finish();
					}
				}
			});
		AlertDialog AlertDlg = AlertDlgBldr.create();
		AlertDlg.show(); 
	}
	
	public static AlertDialog showBlockDialog(final String message, final Activity activity) { 
		// Has no title; the returned dialog stays until the caller dismisses it, as
		// TSiteScrapingTask does on completion.
		return ProgressDialog.show(activity,null,message);
	}
	
}

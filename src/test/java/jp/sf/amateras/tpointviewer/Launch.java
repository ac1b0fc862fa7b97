package jp.sf.amateras.tpointviewer;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The start: does the host's part for a run of the app, with the T-SITE stand-in running.
 * mvn -q test -Dtest=Launch -Dtsite.url=http://localhost:PORT -Duser=ID -Dpassword=PW
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		Activity activity = start().get();
		if (activity.findViewById(R.id.UserId) != null && System.getProperty("user") != null) {
			login(activity, System.getProperty("user"), System.getProperty("password"));
		}
		awaitFetch();
		for (String text : texts(activity.getWindow().getDecorView())) {
			System.out.println(text);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println(shadowOf(dialog).getMessage());
		}
	}

	/** Starts the manifest's launcher activity as the host does. */
	static ActivityController<? extends Activity> start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<?> main = Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(main.asSubclass(Activity.class), intent).setup();
	}

	/** Types into the login form and presses save, as a user does. */
	static void login(Activity activity, String userId, String password) {
		((EditText) activity.findViewById(R.id.UserId)).setText(userId);
		((EditText) activity.findViewById(R.id.Password)).setText(password);
		activity.findViewById(R.id.ConfigSaveButton).performClick();
	}

	/** Waits while the progress dialog of a fetch shows. */
	static void awaitFetch() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Each text on the screen, one a view; a list gives one line a row. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				texts.add(String.join("  ", texts(list.getAdapter().getView(i, null, list))));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		return texts;
	}
}

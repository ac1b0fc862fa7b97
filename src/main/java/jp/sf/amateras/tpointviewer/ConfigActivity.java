/*
 * Shows a form where the user edits the saved user ID and password, with an explanatory message
 * whose HTML link can be tapped. Both fields are pre-filled from the private "tpoint" preferences
 * when the screen is created. On save, empty fields bring up a dialog instead. New values are
 * written back only if either one differs from what was loaded. A write also sets MainActivity's
 * refresh flag, so the main screen reloads page 1 the next time it starts.
 */
package jp.sf.amateras.tpointviewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.sf.amateras.tpointviewer.util.DialogUtils;

public class ConfigActivity extends Activity {
	
	public static final String PREFERENCE_NAME = "tpoint";
	public static final String CONFIG_USER_ID="USER_ID";
	public static final String CONFIG_PASSWORD="PASSWORD";

	public static final String MESSAGE = "このアプリケーションを使用するにはT-SITEでユーザ登録を行う必要があります。" +
			"未登録の場合は" +
			"<a href=\"https://tsite.jp/tm/pc/register/STKIp0101000.do\">こちら</a>" +
			"から登録を行ってください。";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.config);
	    
	    CharSequence message = Html.fromHtml(MESSAGE);
	    TextView messageText = (TextView)findViewById(R.id.Message);
	    messageText.setText(message);
	    // Html.fromHtml only styles the anchor; without LinkMovementMethod the link would show but
	    // taps would do nothing.
	    messageText.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    SharedPreferences pref = this.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	    
	    final EditText userId = (EditText)this.findViewById(R.id.UserId);
	    // An empty default means a first run shows blank fields, and saving is then refused until
	    // both are filled.
	    final String initUserId = pref.getString(CONFIG_USER_ID, "");
	    userId.setText(initUserId);
	    
	    final EditText password = (EditText)this.findViewById(R.id.Password);
	    final String initPassword = pref.getString(CONFIG_PASSWORD, "");
	    password.setText(initPassword);
	    
	    Button button = (Button)this.findViewById(R.id.ConfigSaveButton);
	    
	    button.setOnClickListener(new View.OnClickListener() {
	    	
	    	public void onClick(View v) {
	    		
	    		if(userId.getText().length() == 0 
	    				|| password.getText().length() == 0)
	    		{
	    			DialogUtils.showDialog("ユーザIDとパスワードを入力してください",ConfigActivity.this);
	    		} else {
	    			
	    			// The loaded values are captured once in onCreate, so retyping the same ID and
	    			// password counts as unchanged and skips both the write and the reload
	    			// request.
	    			if(!initUserId.equals(userId.getText().toString())
	    					|| !initPassword.equals(password.getText().toString()))
	    			{
	    				SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME, 
	    						Context.MODE_PRIVATE);
	    				SharedPreferences.Editor editor = pref.edit();
	    				editor.putString(CONFIG_USER_ID, userId.getText().toString());
	    				editor.putString(CONFIG_PASSWORD, password.getText().toString());
	    				// commit() writes synchronously, so the values are stored before finish()
	    				// returns the user to the main screen, whose onStart reads them.
	    				editor.commit();
	    				MainActivity.requestRefresh();
	    			}
	    			
	    			// Reached on any valid save, changed or not; only the empty-field case keeps
	    			// this screen open.
	    			finish();
	    		}
	    		
	    	}
	    });

	}
}

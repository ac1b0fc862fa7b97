/*
 * Main screen that shows point totals and a paged history list, or the credentials form inline
 * when no user ID or password is stored. Data arrives from TSiteScrapingTask, which is given this
 * activity and a page number and presumably calls refresh for page 1 and append for later pages.
 * The static mode field records which layout is showing, and it decides whether onStart loads data
 * and whether the options menu has items. The static requestRefresh flag is set by initListView
 * and ConfigActivity and cleared in onStart after page 1 is requested. Tapping a TPointHistoryNext
 * row requests that row's page.
 */
package jp.sf.amateras.tpointviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import jp.sf.amateras.tpointviewer.accessor.TPointHistory;
import jp.sf.amateras.tpointviewer.accessor.TPointHistoryNext;
import jp.sf.amateras.tpointviewer.accessor.TPointInfo;
import jp.sf.amateras.tpointviewer.accessor.TSiteScrapingTask;
import jp.sf.amateras.tpointviewer.util.DialogUtils;

public class MainActivity extends Activity {

	private static final int MENU_CONFIG = 0;
	private static final int MENU_RELOAD = 1;
	private static final int MENU_TSITE = 2;
	
	private HistoryListViewAdapter historyListViewAdapter;
	
	/**
	 * Holds the layout resource ID last set by this activity, or 0 before onCreate picks one;
	 * being static, it survives across instances.
	 */
	private static int mode = 0;
	
	/**
	 * Starts true so the first onStart that sees the main layout loads page 1.
	 */
	private static boolean requestRefresh = true;

	public static void requestRefresh() {
		requestRefresh = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences pref = this.getSharedPreferences(
				ConfigActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
		String userId = pref.getString(ConfigActivity.CONFIG_USER_ID, "");
		String password = pref.getString(ConfigActivity.CONFIG_PASSWORD, "");
		// With either value missing, the config layout is shown here instead of launching
		// ConfigActivity, so mode stays config and no load runs until the form is saved.
		if (userId.length() == 0 || password.length() == 0)
		{

			mode = R.layout.config;
			this.setContentView(R.layout.config);

			CharSequence message = Html.fromHtml(ConfigActivity.MESSAGE);
			TextView messageText = (TextView) findViewById(R.id.Message);
			messageText.setText(message);
			messageText.setMovementMethod(LinkMovementMethod.getInstance());

			final EditText userIdText = (EditText) this.findViewById(R.id.UserId);
			final EditText passwordText = (EditText) this.findViewById(R.id.Password);

			Button button = (Button)this.findViewById(R.id.ConfigSaveButton);

			button.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					if(userIdText.getText().length() == 0 || passwordText.getText().length() == 0)
					{
						DialogUtils.showDialog("ユーザIDとパスワードを入力してください",MainActivity.this);
					} else {
						SharedPreferences pref = getSharedPreferences(
								ConfigActivity.PREFERENCE_NAME,
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString(ConfigActivity.CONFIG_USER_ID, userIdText
								.getText().toString());
						editor.putString(ConfigActivity.CONFIG_PASSWORD, passwordText
								.getText().toString());
						editor.commit();
						// Switches to the list layout first, so the task has the list views and
						// adapter to fill when it runs.
						initListView();
						// onStart is not called again after this click, so page 1 is requested
						// directly here.
						TSiteScrapingTask.execute(MainActivity.this,1);
					}
				}
			});

		} else {
			initListView();		
		}

	}
	
	private void initListView(){

		mode = R.layout.main;
		this.setContentView(R.layout.main);
		this.historyListViewAdapter = new HistoryListViewAdapter(this,R.layout.rowdata, getResources());
    	ListView historyListView = (ListView) findViewById(R.id.HistoryListView);
		historyListView.setAdapter(this.historyListViewAdapter);
		
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TPointHistory history = historyListViewAdapter.getItem(position);
				
				// Only the placeholder row reacts to taps; its page field tells the task which
				// page to fetch next.
				if(history instanceof TPointHistoryNext){
					int nextPage = ((TPointHistoryNext)history).page;
					TSiteScrapingTask.execute(MainActivity.this,nextPage);
				}
			}
		});
		
		// Setting the flag here lets the following onStart fetch page 1 when this runs from
		// onCreate.
		requestRefresh();

	}
	
	public void onStart(){
		super.onStart();
		
		// Runs after onCreate and again each time the activity comes back into view, for example
		// after ConfigActivity finishes. It fetches only when the list is showing and a refresh
		// was requested.
		if(mode == R.layout.main && requestRefresh){
			TSiteScrapingTask.execute(this,1);
			requestRefresh = false;
		}
	}
	
	public void refresh(TPointInfo info){

		TextView totalPoint = (TextView)this.findViewById(R.id.TotalPoint);
		totalPoint.setText(info.totalPoint);

		TextView pointLimit = (TextView)this.findViewById(R.id.PointLimit);
		pointLimit.setText("："+info.pointLimit);

		TextView rentalLimit = (TextView)this.findViewById(R.id.RentalLimit);
		rentalLimit.setText("："+info.rentalLimit);

		TextView cardLimit = (TextView)this.findViewById(R.id.CardLimit);
		cardLimit.setText("："+info.cardLimit);
		
		// Replaces the whole list, so this is for a fresh page-1 load rather than for adding more
		// pages.
		historyListViewAdapter.clear();

		for(TPointHistory history:info.historyList){
			historyListViewAdapter.add(history);
		}
	}
	
	public void append(TPointInfo info){
		
		// Drops the current last row, expected to be the "show more" placeholder, before adding
		// the new page. A placeholder in info.historyList then ends up last again.
		TPointHistory tmpHistory = historyListViewAdapter.getItem(historyListViewAdapter.getCount()-1);
		historyListViewAdapter.remove(tmpHistory);
		
		for(TPointHistory history:info.historyList){
			historyListViewAdapter.add(history);
		}
		
	}
	
	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Items are added only while the list layout is showing, so the credentials form has no
		// config, reload, or site menu.
		boolean result = super.onCreateOptionsMenu(menu);
		
		if(mode == R.layout.main)
		{
			menu.add(0, MENU_CONFIG, 0, "設定").setIcon(android.R.drawable.ic_menu_manage);
			menu.add(0, MENU_RELOAD, 0, "更新").setIcon(android.R.drawable.ic_menu_rotate);
			menu.add(0, MENU_TSITE, 0, "T-SITEを開く").setIcon(android.R.drawable.ic_menu_info_details);
		}
		
		return result;
		
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == MENU_CONFIG) {
			Intent intent = new Intent(
					getApplicationContext(), ConfigActivity.class);
			startActivity(intent);
		}
		else if(item.getItemId() == MENU_RELOAD){
			TSiteScrapingTask.execute(this,1);
		}
		else if(item.getItemId() == MENU_TSITE){
			Uri uri = Uri.parse("http://tsite.jp/");  
			Intent i =new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}
		// Returns true for every item, including IDs not handled above.
		return true;
	}
	
}

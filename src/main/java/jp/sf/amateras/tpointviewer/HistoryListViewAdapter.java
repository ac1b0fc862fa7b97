/*
 * Builds one list row per history entry, reusing a recycled row view when one is given and
 * inflating the rowdata layout otherwise. Entries of the TPointHistoryNext subtype are drawn as a
 * centered "show more" row with blank date and point fields. Other entries show their applied and
 * used dates, detail text, and type with points. MainActivity fills and trims the adapter and
 * treats a tap on a TPointHistoryNext row as a request for the next page.
 */
package jp.sf.amateras.tpointviewer;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.sf.amateras.tpointviewer.accessor.TPointHistory;
import jp.sf.amateras.tpointviewer.accessor.TPointHistoryNext;

public class HistoryListViewAdapter extends ArrayAdapter<TPointHistory> {

	private LayoutInflater inflater;

	public HistoryListViewAdapter(Context context, int textViewResourceId, Resources mRes) {
		super(context, textViewResourceId);
		
		inflater = (LayoutInflater) 
			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		TPointHistory history = this.getItem(position);

		View view = convertView;

		// Any existing row is reused as is, so every text field and the detail gravity are set
		// again below to clear what the previous entry left behind.
		if (view == null) {
			view = inflater.inflate(R.layout.rowdata, null);
		}

		if (history != null) {
			
			if(history instanceof TPointHistoryNext)
			{
				TextView date = (TextView) view.findViewById(R.id.Date);
				date.setText("");
				
				TextView detail = (TextView) view.findViewById(R.id.Detail);
		    	detail.setText("続きを表示");
		    	// Centering must be undone for normal rows (see the LEFT below) or a recycled
		    	// "show more" row would leave ordinary entries centered.
		    	detail.setGravity(Gravity.CENTER);
		    	
		    	TextView point = (TextView) view.findViewById(R.id.Point);
		    	point.setText("");
		    	
			} else {
				
				TextView date = (TextView) view.findViewById(R.id.Date);
				date.setText("反映日："+history.appliedDate+" / 利用日："+history.usedDate);
				
				TextView detail = (TextView) view.findViewById(R.id.Detail);
		    	detail.setGravity(Gravity.LEFT);
				detail.setText(history.detail);
				
				TextView point = (TextView) view.findViewById(R.id.Point);
				point.setText("["+history.type+"] "+history.point+"ポイント");
			}
		}

		return view;
	}

}

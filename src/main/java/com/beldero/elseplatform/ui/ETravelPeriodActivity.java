/*
 * Lets the user pick a travel date range on a calendar that runs from today to five years ahead,
 * and returns it to the caller. The done item returns the first and last selected dates as
 * "start_date" and "end_date". The clear item returns RESULT_OK with no extras. Pressing done with
 * nothing selected finishes without setting a result, so the caller gets Android's default
 * cancelled result.
 */
package com.beldero.elseplatform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.ui.base.EBaseActivity;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;

public class ETravelPeriodActivity extends EBaseActivity {
    //==============================================================================================
    // Class Members
    //==============================================================================================
	public static final int CALENDAR_REQUEST_CODE = 10;
	private final static String TAG = "TravelPeriodActivity";
	
	private CalendarPickerView calendar;
	
    //==============================================================================================
    // Overriden class Methods
    //==============================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_period);
		
		// Calendar: range selection from today to five years ahead
	    Calendar fiveYearsAhead = Calendar.getInstance();
	    fiveYearsAhead.add(Calendar.YEAR, 5);
	      
	    calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
	    
	    // RANGE mode lets the user mark a start and an end day inside this window.
	    calendar.init(new Date(), fiveYearsAhead.getTime())
	        .inMode(CalendarPickerView.SelectionMode.RANGE);
	    
	    calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			
			@Override
			public void onDateUnselected(Date date) {
				
			}
			
			@Override
			public void onDateSelected(Date date) {
				
			}
		});
	    
	    getActionBar().setDisplayUseLogoEnabled(false);
	    getActionBar().setTitle(R.string.select_a_travel_period);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.travel_period_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    if (id == R.id.action_travel_done) {
	    	Log.e(TAG, "calendar " + calendar.getSelectedDates());
	    	// The selected list is treated as ordered: its first and last entries become the range
	    	// ends, and a single selected day gives the same date for both.
	    	if (calendar.getSelectedDates() != null && calendar.getSelectedDates().size() > 0) {
	    		int datesCount = calendar.getSelectedDates().size();
	    		Intent intent = new Intent();
	    		intent.putExtra("start_date", calendar.getSelectedDates().get(0));
	    		intent.putExtra("end_date", calendar.getSelectedDates().get(datesCount - 1));
	    		
	    		ETravelPeriodActivity.this.setResult(RESULT_OK, intent);
	    		finish();
	    	} else {
	    		finish();
	    	}
	    } else if (id == R.id.action_travel_empty) {
	    	Intent intent = new Intent();

	    	ETravelPeriodActivity.this.setResult(RESULT_OK, intent);
    		
	    	finish();
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
}

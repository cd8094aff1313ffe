/*
 * Edits config.newrule in place: its seven day flags, enable flag and start and end times. On save
 * it is stored into config.rulelist and sent with BLE_CMD_SETRULE. A start or end hour of 255
 * means that time is unused; its checkbox is cleared and its view greyed. The ISEDIT extra chooses
 * between replacing the entry at config.curRule and appending a new one.
 */
package com.welvabex.meterplug;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

public class ruleeditActivity extends Activity {
	/**
	 * True replaces the rule at config.curRule on save; false appends.
	 */
	private boolean isEdit = false;
	private CheckBox checkoff,checkon,everyday;
	/**
	 * Indices 0 to 6 line up with isday and with the weeklist labels.
	 */
	private TextView[] textday = new TextView[7];
	private CheckBox[] checkday = new CheckBox[7];
	private TextView startview,endview;
	private ToggleButton enBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ruleedit);
		enBtn = (ToggleButton)findViewById(R.id.enablebtn);
		startview = (TextView)findViewById(R.id.rulestart);
		endview = (TextView)findViewById(R.id.ruleend);
		checkoff = (CheckBox)findViewById(R.id.checkoff);
		checkon = (CheckBox)findViewById(R.id.checkon);
		checkday[0] = (CheckBox)findViewById(R.id.checkday0);
		checkday[1] = (CheckBox)findViewById(R.id.checkday1);
		checkday[2] = (CheckBox)findViewById(R.id.checkday2);
		checkday[3] = (CheckBox)findViewById(R.id.checkday3);
		checkday[4] = (CheckBox)findViewById(R.id.checkday4);
		checkday[5] = (CheckBox)findViewById(R.id.checkday5);
		checkday[6] = (CheckBox)findViewById(R.id.checkday6);
		everyday = (CheckBox)findViewById(R.id.everyday);
		textday[0] = (TextView)findViewById(R.id.textday1);
		textday[1] = (TextView)findViewById(R.id.textday2);
		textday[2] = (TextView)findViewById(R.id.textday3);
		textday[3] = (TextView)findViewById(R.id.textday4);
		textday[4] = (TextView)findViewById(R.id.textday5);
		textday[5] = (TextView)findViewById(R.id.textday6);
		textday[6] = (TextView)findViewById(R.id.textday7);
		for( int i = 0; i < 7; i++ )
			textday[i].setText(getResources().getStringArray(R.array.weeklist)[i]);
		isEdit = this.getIntent().getBooleanExtra("ISEDIT", false);
		ShowInterface();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * When all seven flags are 1, only everyday is checked and the day boxes are left as they are.
	 * Otherwise each box mirrors its flag; example: isday {1,1,1,1,1,0,0} checks the first five
	 * boxes.
	 */
	private void ShowInterface(){
		if( config.newrule.isday[0] == 1 && config.newrule.isday[1] == 1 
				&& config.newrule.isday[2] == 1 && config.newrule.isday[3] == 1
				&& config.newrule.isday[4] == 1 && config.newrule.isday[5] == 1
				&& config.newrule.isday[6] == 1 )
			everyday.setChecked(true);
		else
		for ( int i = 0; i < 7; i++ )
			checkday[i].setChecked(config.newrule.isday[i]==1);
		
		enBtn.setChecked(config.newrule.isEnable == 1);
		// A start hour of 255 is the unused marker; the view keeps its layout text, which
		// OnCheckOn later parses.
		if (config.newrule.start[0] == 255 ){
			startview.setEnabled(false);
			startview.setTextColor(Color.GRAY );
			checkon.setChecked(false);
		}else{
			String startTime = String.format("%02d:%02d", config.newrule.start[0], config.newrule.start[1]);
			startview.setText(startTime);
			checkon.setChecked(true);
		}
		if (config.newrule.end[0] == 255){
			endview.setEnabled(false);
			endview.setTextColor(Color.GRAY );
			checkoff.setChecked(false);
		}else{
			String endTime = String.format("%02d:%02d", config.newrule.end[0], config.newrule.end[1]);
			endview.setText(endTime);
			checkoff.setChecked(true);
		}
	}
	/**
	 * The picked 24-hour time goes into config.newrule.start right away, even while checkon is
	 * unchecked. OnRuleSave then replaces it with 255.
	 */
	public void OnStartTime(View v ){
		 TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute ) {
					config.newrule.start[0] = hourOfDay;
					config.newrule.start[1] = minute;
					String startTime = String.format("%02d:%02d", config.newrule.start[0], config.newrule.start[1]);
					startview.setText(startTime);
				}
			}, config.newrule.start[0], config.newrule.start[1], true );
			dlg.show(); 
	}
	public void OnEndTime(View v ){
		TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute ) {
				config.newrule.end[0] = hourOfDay;
				config.newrule.end[1] = minute;
				String endTime = String.format("%02d:%02d", config.newrule.end[0], config.newrule.end[1]);
				endview.setText(endTime);
			}
		}, config.newrule.end[0], config.newrule.end[1], true );
		dlg.show(); 
	}
	public void OnBack(View v){
		finish();
	}
	
	/**
	 * Flips the flag on its own without reading enBtn, so the two stay in step only if every click
	 * reaches here.
	 */
	public void OnSwitchBtn(View v ) {
		if (config.newrule.isEnable == 1)
			config.newrule.isEnable = 0;
		else
			config.newrule.isEnable = 1;
	}
	
	/**
	 * Re-reads the end time from the view's HH:mm text, replacing any 255 marker. This needs the
	 * text to hold two colon-separated numbers.
	 */
	public void OnCheckOff(View v) {
		endview.setEnabled(checkoff.isChecked());
		if (checkoff.isChecked()){
			endview.setTextColor(Color.RED);
			String[] str = endview.getText().toString().split(":");
			config.newrule.end[0] = Integer.parseInt(str[0]);
			config.newrule.end[1] = Integer.parseInt(str[1]);
		} else
			endview.setTextColor(Color.GRAY );
	}

	public void OnCheckOn(View v) {
		startview.setEnabled(checkon.isChecked());
		if (checkon.isChecked()) {
			String[] str = startview.getText().toString().split(":");
			config.newrule.start[0] = Integer.parseInt(str[0]);
			config.newrule.start[1] = Integer.parseInt(str[1]);
			startview.setTextColor(Color.BLUE);
		} else
			startview.setTextColor(Color.GRAY);
	}
	/**
	 * Sets every flag to 1 or 0 and clears the single-day boxes, so unchecking everyday leaves no
	 * day selected.
	 */
	public void OnEveryDay(View v){
		for ( int i = 0; i < 7; i++ ){
			config.newrule.isday[i] = everyday.isChecked()?1:0;
			checkday[i].setChecked(false);
		}
	}
	
	/**
	 * Clears everyday and rebuilds all seven flags from the boxes, so isday always matches what is
	 * shown.
	 */
	public void OnCheckDay(View v) {
		everyday.setChecked(false);
		for( int i = 0; i < 7; i++ )
			config.newrule.isday[i] = checkday[i].isChecked()?1:0;
	}
	
	/**
	 * Unchecked times become 255 only here, so switching a time off and back on before saving
	 * keeps its value. The message is sent with a null handler before the screen closes.
	 */
	public void OnRuleSave(View v) {
		if (!checkoff.isChecked()) {
			config.newrule.end[0] = 255;
			config.newrule.end[1] = 255;
		}
		if (!checkon.isChecked()) {
			config.newrule.start[0] = 255;
			config.newrule.start[1] = 255;
		}
		if (isEdit ) {
			config.rulelist.set(config.curRule, config.newrule);
		} else {
			config.rulelist.add(config.newrule);
		}
		config.SendMsg(null, config.BLE_CMD_SETRULE,null);
		finish();
	}
}

/*
 * Shows and controls a countdown timer for the selected meter over BLE. On resume it asks the
 * device for its timer through config.SendMsg with mHandler. The reply arrives in handleMessage,
 * and AnalyTimer then either shows the hour and minute pickers or turns the device's target
 * date-time into remaining seconds and starts the countdown. The Start and Stop buttons send a
 * 15-byte set-timer frame and switch between the picker layout and the progress layout. The delay
 * field and the GetSec runnable are shared state: each tick takes one second off delay and reposts
 * itself until delay drops below zero.
 */
package com.welvabex.meterplug;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

public class timerActivity extends Activity {

	private Button stoptimerbtn;
	private Button starttimerbtn;
	private RoundProgressBar mRoundProgressBar1;
	/**
	 * Remaining seconds of the countdown, set by AnalyTimer or OnStart and decremented by GetSec.
	 */
	private long delay = 0;
	private TextView portname;
	private RelativeLayout datalayout;
	private RelativeLayout timerlayout;
	NumberPicker number1;
	NumberPicker number2;
	
	Runnable GetSec = new Runnable(){

		@Override
		public void run() {
			// The decrement comes before the check, so the first tick already shows one second
			// less; for example, delay 60 shows 00:00:59.
			delay--;
			if(delay>=0)
			{
				// The runnable reposts only while delay is nonnegative, so the chain ends one
				// second after 00:00:00, when delay is -1 and the else branch restores the picker
				// layout.
				mHandler.postDelayed(this,1000);
				// For example, delay 3725 is shown as 01:02:05.
				String str = String.format("%02d:%02d:%02d",delay/3600,(delay%3600)/60,delay%60);
		        mRoundProgressBar1.setStr(str);
				mRoundProgressBar1.setProgress((int)delay);
			}
			else if(delay<0)
			{
				stoptimerbtn.setVisibility(View.GONE);
				timerlayout.setVisibility(View.GONE);
				starttimerbtn.setVisibility(View.VISIBLE);
				datalayout.setVisibility(View.VISIBLE);
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timer);
		
		config.timerHandler = mHandler;
		
		timerlayout = (RelativeLayout)findViewById(R.id.timerlayout);
		
		stoptimerbtn = (Button)findViewById(R.id.stoptimerbtn);
		starttimerbtn = (Button)findViewById(R.id.starttimerbtn);
		
		portname = (TextView)findViewById(R.id.portname);
		
		mRoundProgressBar1 = (RoundProgressBar)findViewById(R.id.roundProgressBar1); 
		
		datalayout = (RelativeLayout)findViewById(R.id.timelayout);
		
		number1 = (NumberPicker) this.findViewById(R.id.number1);
        number2 = (NumberPicker) this.findViewById(R.id.number2);
        // The displayed labels run 00 to 23, and the max value is set from the array length, so
        // the picker index equals the hour.
        String[] numbers1 = new String[24];
    	for(int i=0; i<numbers1.length; i++)
    		numbers1[i] = String.format("%02d", i);
    	number1.setDisplayedValues(numbers1);
    	number1.setMinValue(0);
    	number1.setMaxValue(numbers1.length - 1);
    	number1.setValue(0);
    	
    	String[] numbers2 = new String[60];
    	for(int i=0; i<numbers2.length; i++)
    		numbers2[i] = String.format("%02d", i);
    	number2.setDisplayedValues(numbers2);
    	number2.setMinValue(0);
    	number2.setMaxValue(numbers2.length - 1);
    	// The minute picker starts at 1, so pressing Start without changes gives a 60-second
    	// timer.
    	number2.setValue(1);
		
		portname.setText(config.lights.get(config.curMeter).name);
	}
	
	@Override
	protected void onPause() {
		// Stops the tick chain while paused; onResume asks the device again, so the countdown is
		// recomputed from the device's target time rather than continued from delay.
		mHandler.removeCallbacks(GetSec);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		GetTimer();
		
	}
	
	private void GetTimer()
	{
		byte[] dest = new byte[9];
		dest[0] = 0x0f;
		dest[1] = 0x05;
		dest[2] = 0x09;
		dest[6] = 0x0a;
		dest[7] = (byte)0xff;
		dest[8] = (byte)0xff;
    	config.SendMsg(mHandler, config.BLE_GETTIMER, dest);
	}
	
	private void AnalyTimer(byte[] dest)
	{
		// Otherwise bytes 5 to 11 hold seconds, minutes, hour, day, month and a two-byte
		// high-first year, the same layout OnStart sends.
		if(dest[4]==0)//Disable
        {
            datalayout.setVisibility(View.VISIBLE);
    		starttimerbtn.setVisibility(View.VISIBLE);
            timerlayout.setVisibility(View.GONE);
    		stoptimerbtn.setVisibility(View.GONE);
        }
        else
        {        	
        	// Widening keeps bytes above 127 positive, so 0xE8 reads as 232, not -24.
        	short[] tt = new short[dest.length];
        	for(int i=0;i<dest.length;i++)
        		tt[i] = (short)(dest[i]&0xFF);
        	Calendar nowDate = Calendar.getInstance();
        	Calendar proDate = Calendar.getInstance();
        	//set(int year, int month, int day, int hourOfDay, int minute, int second)
        	// the device reports a 1-based month, Calendar counts from 0
        	proDate.set(tt[10]*256+tt[11], tt[9]-1, tt[8], tt[7], tt[6], tt[5]);
        	// Whole seconds from now until the device's target, also used as the progress maximum,
        	// so the bar starts full.
        	delay = (proDate.getTimeInMillis()-nowDate.getTimeInMillis())/1000;
        	mRoundProgressBar1.setMax((int)delay);
            mHandler.post(GetSec);
            datalayout.setVisibility(View.GONE);
        	starttimerbtn.setVisibility(View.GONE);
        	timerlayout.setVisibility(View.VISIBLE);
        	stoptimerbtn.setVisibility(View.VISIBLE);
        }
	}

	public void OnStart(View v)
	{
		// Picker values equal hours and minutes; for example, 1 and 30 give 5400 seconds.
		delay = number1.getValue()*3600+number2.getValue()*60;
		Calendar nowDate = Calendar.getInstance();
		// The frame carries an absolute date-time, computed as now plus delay, not a duration.
		nowDate.add(Calendar.SECOND, (int) delay);
		short[] sendData = new short[15]; 
	
		sendData[0] = 0x00f;
		sendData[1] = 0x0b;
		sendData[2] = 0x08;
		sendData[4] = 0x02;
		sendData[5] = (short)nowDate.get(Calendar.SECOND);	
		sendData[6] = (short)nowDate.get(Calendar.MINUTE);		
		sendData[7] = (short)nowDate.get(Calendar.HOUR_OF_DAY);		
		sendData[8] = (short)nowDate.get(Calendar.DAY_OF_MONTH);
		sendData[9] = (short)(nowDate.get(Calendar.MONTH)+1);
		// The year is split high byte first, matching how AnalyTimer rebuilds it as
		// tt[10]*256+tt[11].
		sendData[10] = (short)(nowDate.get(Calendar.YEAR)/256);
		sendData[11] = (short)(nowDate.get(Calendar.YEAR)%256);

		sendData[13] = 0xff;
		sendData[14] = 0xff;
		// checksum over bytes 2..11, seeded with 1
		int sum = 0x01;
		for(int i=2;i<12;i++)
			sum += sendData[i];
		sendData[12] = (short)(sum&0xFF);
		// Values are narrowed to bytes only after the sum, so the checksum uses the full short
		// values.
		byte[] dest = new byte[sendData.length];

		for(int i=0;i<sendData.length;i++)
			dest[i] = (byte)(sendData[i]&0xFF);

        config.SendMsg(mHandler, config.BLE_SETTIMER, dest);
        mRoundProgressBar1.setMax((int)delay);
        // The countdown starts locally at once, without waiting for a device reply.
        mHandler.post(GetSec);
        datalayout.setVisibility(View.GONE);
    	starttimerbtn.setVisibility(View.GONE);
    	timerlayout.setVisibility(View.VISIBLE);
    	stoptimerbtn.setVisibility(View.VISIBLE);
	}
	
	public void OnStop(View v)
	{
		// This is the same frame as in OnStart, but byte 4 and the date fields stay zero, whereas
		// OnStart sets byte 4 to 2.
		short[] sendData = new short[15]; 
		
		sendData[0] = 0x00f;
		sendData[1] = 0x0b;
		sendData[2] = 0x08;

		sendData[13] = 0xff;
		sendData[14] = 0xff;
		// Only byte 2 is nonzero in the summed range, so the checksum here is always 1 + 8 = 9.
		int sum = 0x01;
		for(int i=2;i<12;i++)
			sum += sendData[i];
		sendData[12] = (short)(sum&0xFF);
		byte[] dest = new byte[sendData.length];

		for(int i=0;i<sendData.length;i++)
			dest[i] = (byte)(sendData[i]&0xFF);

        config.SendMsg(mHandler, config.BLE_SETTIMER, dest);
        mHandler.removeCallbacks(GetSec);
        datalayout.setVisibility(View.VISIBLE);
    	starttimerbtn.setVisibility(View.VISIBLE);
        timerlayout.setVisibility(View.GONE);
		stoptimerbtn.setVisibility(View.GONE);
	}
	
	public void OnTimerBack(View v)
	{
		finish();
	}
	
	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The reply bytes are read from the "DATA" key of the message bundle; other message
			// codes are ignored.
			case config.BLE_GETTIMER:
				AnalyTimer(msg.getData().getByteArray("DATA"));
				break;
			default:
				break;
			}
		}};
}

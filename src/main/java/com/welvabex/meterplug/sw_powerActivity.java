/*
 * Shows the power reading of meter config.curMeter as a number and a rotating needle, and sends
 * on/off and test-power frames. While the screen is resumed, GetWatt reruns every 10 s. It reads
 * mConnectionState and watt from config.lights, which this screen never updates itself, and
 * redraws. onPause removes the pending run. The toggle is loaded from isOn on resume and written
 * back before a switch frame is sent.
 */
package com.welvabex.meterplug;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class sw_powerActivity extends Activity {
	private TextView wattView;
	private ImageView posicon;
	private ProgressBar poswait;
	private ToggleButton enbtn;
	/**
	 * Full-scale value of the dial, reselected from each reading in updatedata.
	 */
	private int maxdata = 100;
	private TextView[] scaletext = new TextView[10]; 
	private Bitmap bitmapOrg;// 需要旋转的图标
	private ImageView bigtick;
    
	/**
	 * First runs 200 ms after onResume, then reschedules itself every 10000 ms.
	 */
	Runnable GetWatt = new Runnable() {
		public void run() {
	          AnalyWatt();	            
	            mHandler.postDelayed(this, 10000);
	        }
		};
	private  Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			
			default:

				break;
			}
		}
	};
			
	public void AnalyWatt() {
		// A disconnected meter shows the spinner instead of the reading.
		if (config.lights.get(config.curMeter).mConnectionState == config.DISCONNECTED)
		{
			poswait.setVisibility(View.VISIBLE);
        	posicon.setVisibility(View.GONE);
        	
		}
	    else 
        {
			poswait.setVisibility(View.GONE);
	   		posicon.setVisibility(View.VISIBLE);
   		// watt is divided by 1000 and shown with two decimals; for example, 23456 becomes "23.46".
   		String value = String.format("%.2f", config.lights.get(config.curMeter).watt
				/ 1000);
   		wattView.setText(value);
   		updatedata(config.lights.get(config.curMeter).watt
				/ 1000);
        }
	}
    private void updatedata(float pos)
    {
    	float angle = 0;
    	// Picks the scale: below 100 gives 100, below 500 gives 500, otherwise the next whole
    	// thousand. For example, pos 1234 gives (int)(2.234)*1000 = 2000, and pos 2500 gives 3000.
    	if(pos<100)
    		maxdata = 100;
    	else if(pos<500)
    		maxdata = 500;
    	else
    		maxdata = (int)(1+pos/1000)*1000;
    	// Full scale maps to a 250-degree sweep; pos 50 on a 100 scale gives 125 degrees.
    	angle = (250*pos)/maxdata;
    	for(int i=1;i<11;i++)
    	{
    		// Labels show tenths of full scale; with maxdata 500 they read 50, 100, up to 500.
    		scaletext[i-1].setText(Integer.toString(i*maxdata/10));
    	}
    	ViewGroup.LayoutParams params = bigtick.getLayoutParams();
    	Matrix matrix = new Matrix();
    	// Scales the source bitmap to the view's layout size and then rotates it; each update
    	// builds a new bitmap from the unrotated original.
    	matrix.postScale((float)params.width/bitmapOrg.getWidth(), (float)params.height/bitmapOrg.getHeight());
    	matrix.postRotate(angle);
    	Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
    	bigtick.setImageBitmap(resizedBitmap);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sw_powerb);
		 wattView = (TextView) findViewById(R.id.mainwatt);
		 posicon = (ImageView) findViewById(R.id.posicon);
		 poswait = (ProgressBar) findViewById(R.id.poswait);
		 enbtn = (ToggleButton) findViewById(R.id.enablebtn);
		 for(int i=0;i<10;i++)
		 {
			 // The ten label ids scaletext1..scaletext10 are consecutive integers.
			 scaletext[i] = (TextView) findViewById(R.id.scaletext1+i);
		 }
		 bigtick = (ImageView) findViewById(R.id.bigtick);
		 config.powerHandler = mHandler;
		 bitmapOrg = BitmapFactory.decodeResource(this.getResources(), R.drawable.tick_b);
	}
	@Override
	protected void onPause() {
		mHandler.removeCallbacks(GetWatt);
		super.onPause();
	}
	@Override
	protected void onResume() {
		
		// The toggle mirrors the stored state before polling starts.
		enbtn.setChecked(config.lights.get(config.curMeter).isOn);
		mHandler.postDelayed(GetWatt, 200);
		super.onResume();
	}
	
	public void OnHome(View v)
	{
		finish();
	}
	//********************************************************************
	//* function: switch button event
	//********************************************************************
	public void OnSwitchBtn(View v) 
	{
		config.lights.get(config.curMeter).isOn = enbtn.isChecked();
		// Ten-byte switch frame whose checksum at val[7] is 1 plus bytes 2 to 5: on gives
		// 1+3+0+1+0 = 5, off gives 4.
		byte[] val = new byte[10];
		val[0] = 15;
		val[1] = 6;
		val[2] = 3;
		val[3] = 0x00;
		val[4] = (byte) (config.lights.get(config.curMeter).isOn ? 0x01 : 0x00);
		val[5] = 0x00;
		val[6] = 0x00;
		val[8] = (byte) 0xff;
		val[9] = (byte) 0xff;
		int sum = 1;
		for (int i = 2; i < 6; i++) {
			sum += val[i];
		}
		val[7] = (byte) (sum & 0xff);
		config.SendMsg(null, config.BLE_SWITCH, val);
    	            
	}
	/**
	 * Nine-byte test-power request sent with no reply handler; bytes 3 to 5 stay at zero.
	 */
	public void OnGetTestPower(View v)
	{
		 
		 byte[] val = new byte[9];
			val[0] = 15;
			val[1] = 5;
			val[2] = 51;			
			val[6] = 52;
			val[7] = (byte)255;
			val[8] = (byte)255;
			config.SendMsg(null, config.BLE_TEST_POWER,val);
	}
	
}

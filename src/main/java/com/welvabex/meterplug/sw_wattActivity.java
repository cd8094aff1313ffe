/*
 * Shows a plug's energy history as a chart and lets the user set the electricity price. Two radio
 * groups pick the period (24 hourly values, the last 7 days or 30 days) and whether values show as
 * energy or cost, and both choices are kept in shared config fields. When a period's data has not
 * yet arrived, a request frame goes out through config.SendMsg behind a progress dialog. mHandler
 * passes replies to AnalyHistoryData, which decodes them into dWatt or mWatt; updateview then has
 * Caldata fill config's chart arrays and redraws the WattView and WattCoordinate. The price dialog
 * stores the price on the current meter and sends a set-cash frame, and mHandler confirms it with
 * a toast.
 */
package com.welvabex.meterplug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class sw_wattActivity extends Activity {
	
	private TextView cyctime;
	private TextView unitcost;
	private TextView tunit,cashcost;
	private RadioGroup radiotimer,radiotype;
	private RadioButton radio1,radio2,radio3;
	private RelativeLayout costlayout;
	private HorizontalScrollView scrollView;
	private String startTime="";
	private WattView wview = null;
	private WattCoordinate wcoor = null;
	/**
	 * Daily values from a type-11 history reply, each raw count divided by 1000; the week view
	 * reads only the last 7 of the 30.
	 */
	private float mWatt[] = new float [30];
	/**
	 * Hourly values from a type-10 history reply, each raw count divided by 1000.
	 */
	private float dWatt[] = new float [24];
	
	/**
	 * dTime and mTime are set once hourly or daily data has been decoded, so switching periods can
	 * redraw instead of asking the plug again.
	 */
	private boolean mTime=false,dTime=false,yTime=false;
    private Dialog showdialog;
    /**
     * Currency symbols indexed by a meter's unit field; the price picker and every label use this
     * same index.
     */
    private String strCash[]={"\u20ac","$","\u00a5","CHF"};
    
    @Override
    protected void onPause() {
    	// Clearing the flags makes onResume request fresh history each time the screen comes back.
    	yTime=false;
		mTime=false;
		dTime=false;
		super.onPause();

    }    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sw_watt);
        wview = (WattView) findViewById(R.id.chartview);
        wcoor = (WattCoordinate) findViewById(R.id.wattcor);
        radiotimer = (RadioGroup)findViewById(R.id.radiotimer);
        radiotype = (RadioGroup)findViewById(R.id.radiotype);
        tunit  = (TextView) findViewById(R.id.tunit);
        unitcost  = (TextView) findViewById(R.id.unitcost);
        cashcost  = (TextView) findViewById(R.id.cashcost);
        costlayout = (RelativeLayout) findViewById(R.id.costlayout);
        scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);        
        cyctime  = (TextView) findViewById(R.id.cyctime);
        radio1 = (RadioButton) findViewById(R.id.radio1);
        radio2 = (RadioButton) findViewById(R.id.radio2);
        radio3 = (RadioButton) findViewById(R.id.radio3);
        showdialog = new Dialog(this,R.style.NoBorderDialog);
        showdialog.setContentView(R.layout.dialog_progress);        
        // Registers this activity's handler in config so plug replies can reach it.
        config.wattHandler=mHandler;	
        config.unit_y=getResources().getString(R.string.power);
        
        radiotimer.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// The selected button turns white and the others blue; a request or redraw happens
				// only when the period actually changes.
				if (arg1 == R.id.radio1)
				{
					radio1.setTextColor(0xffffffff);
					radio2.setTextColor(0xff0099ff);
					radio3.setTextColor(0xff0099ff);					
					if (config.cur_history_wat!=0)
					{
						config.unit_x=getString(R.string.day);
						config.cur_history_wat=0;
						if (dTime==false)
							GetHistoryWatt(0);
						else
							updateview();
				
					}
				}
				else if (arg1 == R.id.radio2)
				{
					radio1.setTextColor(0xff0099ff);
					radio2.setTextColor(0xffffffff);
					radio3.setTextColor(0xff0099ff);					
					if (config.cur_history_wat!=1)
					{
						config.unit_x=getString(R.string.week);
						config.cur_history_wat=1;
						if (mTime==false)
							GetHistoryWatt(1);	
						else
							updateview();
					} 
				}
				else if (arg1 == R.id.radio3)
				{
					radio1.setTextColor(0xff0099ff);
					radio2.setTextColor(0xff0099ff);
					radio3.setTextColor(0xffffffff);					
					if (config.cur_history_wat!=2)
					{
						config.unit_x=getString(R.string.month);
						config.cur_history_wat=2;
						// the month view uses the same 30-day history as the week view
						if (mTime==false)
						{
							GetHistoryWatt(1);	
						}
						else
							updateview();
					}
				}
			}
		});
        
        // Switching between energy and cost needs no new data, because cost is derived from the
        // stored price in updateview.
        radiotype.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				if (arg1 == R.id.radio5)
				{
					if (config.cur_type_wat!=0)
					{
						config.cur_type_wat=0;
						updateview();
					}
				}
				else if (arg1 == R.id.radio6)
				{
					if (config.cur_type_wat!=1)
					{
						config.cur_type_wat=1;
						updateview();
					}
				}
			}
		});
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
		// The radio listeners do nothing when config already holds the checked value, so onResume
		// requests or redraws the current period itself.
		if (config.cur_type_wat==0)
	    	radiotype.check(R.id.radio5);
    	else
    		radiotype.check(R.id.radio6);
		
    	if (config.cur_history_wat==0)
    	{
        	radiotimer.check(R.id.radio1);
        	if (dTime==false)
        		GetHistoryWatt(0); 
        	else
    			updateview();
    	}
    	else if (config.cur_history_wat==1)
    	{
        	radiotimer.check(R.id.radio2);
			if (mTime==false)
				GetHistoryWatt(1);	
			else
				updateview();
        	
    	}
    	else if (config.cur_history_wat==2)
    	{
        	radiotimer.check(R.id.radio3);
			if (mTime==false)
				GetHistoryWatt(1);	
			else
				updateview();
        	
    		
    	}
    	else
    		updateview();

    }
    
    /**
     * Opens a dialog with three pickers: currency, whole units 0 to 2, and hundredths 00 to 99,
     * preset from the current meter.
     */
    public void SetCash(View v)
    {
    	int initValue[]=new int[2];
		// The stored price is split into whole units and hundredths; e.g. 1.25 gives 125, then 1
		// and 25. Rounded, since a float such as 1.05 times 100 falls just short of 105.
		int ca=Math.round(config.lights.get(config.curMeter).cash*100);
		initValue[0]=ca/100;
		initValue[1]=ca%100;
        LayoutInflater factory = getLayoutInflater();  
        final View viewinput = factory.inflate(R.layout.inputcost, null);  
        final NumberPicker unit = (NumberPicker)viewinput.findViewById(R.id.unit);
        final NumberPicker data1 = (NumberPicker)viewinput.findViewById(R.id.data1);
        final NumberPicker data2 = (NumberPicker)viewinput.findViewById(R.id.data2);
		unit.setDisplayedValues(strCash);
        unit.setMinValue(0);  
        unit.setMaxValue(strCash.length-1);
        unit.setValue(config.lights.get(config.curMeter).unit); 
        data1.setDisplayedValues(new String[]{"0","1","2"});
        data1.setMinValue(0);  
        data1.setMaxValue(2);
        data1.setValue(initValue[0]); 
        
        // Two-digit labels for the hundredths picker, so 5 shows as "05".
        String val[]=new String[100];
        for (int i=0;i<100;i++)
        	val[i]=String.format("%02d", i);
        data2.setDisplayedValues(val);
        data2.setMinValue(0);  
        data2.setMaxValue(99);
        data2.setValue(initValue[1]); 

        new AlertDialog.Builder(this)  
            .setTitle(R.string.costtitle) 
            .setView(viewinput)  
            .setPositiveButton("ok", new DialogInterface.OnClickListener() {  
                public void onClick(DialogInterface dialog, int whichButton) {
                	// A price of 0.00 is ignored and nothing is stored or sent. The frame carries the
                	// hundredths in one byte, so a price above 2.55 is refused.
                	if (data1.getValue()*100+data2.getValue()>255)
                		AnalyCash(config.RESULT_FAILED);
                	else if (!(data1.getValue()==0&&data2.getValue()==0))
                	{
                		config.lights.get(config.curMeter).unit=unit.getValue();
                		// The two picker values are joined back into a price; for example 1 and 5
                		// give 105, and 105/100 gives 1.05.
                		config.lights.get(config.curMeter).cash=(float)(data1.getValue()*100+data2.getValue())/100;
                		SendCash();
                	}

                }  
            })  
            .create().show();  
    }
    private void SendCash()
    {
    	// The labels change at once, before the plug confirms the new price.
    	unitcost.setText(Float.toString(config.lights.get(config.curMeter).cash));
    	tunit.setText(strCash[config.lights.get(config.curMeter).unit]);
    	// A 10-byte frame; byte 7 is filled with the checksum below and the last two bytes are
    	// 0xFF.
    	byte[] send=new byte[10];
		send[0]=0x0F;
		send[1]=0x06;
		send[2]=0x0F;
		send[3]=0x00;
		send[4]=0x03;
		
		// The price goes out in hundredths, rounded as in SetCash.
		send[5]=(byte)Math.round(config.lights.get(config.curMeter).cash*100) ;	/* Cash */
		send[6]=(byte) config.lights.get(config.curMeter).unit;	/* Unit */
		send[8]=(byte) 0xff;
		send[9]=(byte) 0xff;
		// checksum: 1 plus the sum of bytes 2..6
		int check=1;
		// Bytes are added as signed Java bytes. For a price of 1.25 with currency 0, the sum is
		// 1+15+0+3+125+0 = 144, so byte 7 is 0x90.
		for (int i=2;i<7;i++)
			check=check+send[i];
		send[7]=(byte)(check&0xFF);
		
		// The plug's reply arrives at mHandler as BLE_SETCASH, which reports success.
		config.SendMsg(mHandler, config.BLE_SETCASH, send);
    }
	/**
	 * Shows a centred toast; on success it also redraws, so the cost figures use the new price.
	 */
	private void AnalyCash(int ret)
	{
		Toast toast;
		if (ret==config.RESULT_OK)
		{
			toast =  Toast.makeText(this, getString(R.string.successful),  Toast.LENGTH_LONG);
			toast.setGravity( Gravity.CENTER, 0, 0);
			updateview();
		}
		else
		{
			toast =  Toast.makeText(this, getString(R.string.failed),  Toast.LENGTH_LONG);
			toast.setGravity( Gravity.CENTER, 0, 0);		
		}
		toast.show();
	}

	/**
	 * Id 0 asks for the hourly history (type 10) and id 1 for the daily history (type 11). Byte 2
	 * of the reply carries that type back and picks the decoder in AnalyHistoryData.
	 */
	public void GetHistoryWatt(int id)
    {
    	
    	byte[] send=new byte[9];
		send[0]=0x0F;
		send[1]=0x05;
		
		send[2]=10;
		
		send[6]=0x0B;
		send[7]=(byte) 0xFF;
		send[8]=(byte) 0xff;		

		if (id==1)
		{
			send[2]=11;
			send[6]=0x0c;
		}		

		config.SendMsg(null, config.BLE_GET_HISTORY, send);
		
		// The progress dialog stays up until AnalyHistoryData dismisses it when a reply is
		// decoded.
		showdialog.show();
    }
    
	/**
	 * Created on the UI thread during field setup, so its messages run on the main thread and can
	 * touch views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case config.BLE_GET_HISTORY:
			{
				// The raw reply frame is carried in the message bundle under "DATA".
				AnalyHistoryData(msg.getData().getByteArray("DATA"));
				break;			
			}
			case config.BLE_SETCASH:
				// the plug has stored the new price
				AnalyCash(config.RESULT_OK);
				break;
				
			default: 
				break;
			}
		}
	};
	private void AnalyHistoryData(byte[] data)
	{
		int total;
		showdialog.dismiss();
		// Replies of any other type are not decoded, but the view is still redrawn.
		switch (data[2])
		{
			case 10:
			{
				// 24 hourly values, 2 bytes each
				dTime=true;
				for (int i=0;i<24;i++)
				{
					// Each hourly value is big-endian from bytes 4 and 5 of its pair; for example
					// 0x01,0xF4 gives 500, stored as 0.5.
					total=(data[i*2+4]&0xff)<<8;
					total=total+(data[i*2+5]&0xff);	
					dWatt[i]=total/1000.0f;	
				}
			}
			break;
			case 11:
			{
				// 30 daily values, 4 bytes each
				mTime=true;
				for (int i=0;i<30;i++)
				{
					// Each daily value is a 32-bit big-endian number in four bytes; 00 01 86 A0
					// gives 1*65536 + 34464 = 100000, stored as 100.0.
					total=(data[i*4+4]&0xff)<<8;
					total=total+(data[i*4+5]&0xff);
					total=total*65536;	
					total=total+((data[i*4+6]&0xff)<<8);
					total=total+(data[i*4+7]&0xff);	
					
					mWatt[i]=total/1000.0f;	
				}
				
			}
			break;	
		}	
    	updateview();			
	}
	
    public void updateview()
    {
    	// The total stays 0 unless the period is 0, 1 or 2.
    	float tot=0;

    	switch (config.cur_history_wat)
    	{
        	case 0:
				tot=Caldata(24,dWatt);
				break;
        	case 1:
				tot=Caldata(7,mWatt);
				break;
        	case 2:
				tot=Caldata(30,mWatt);
				break;
    	}
   	    	System.out.printf("watt_type=%d\n",config.cur_type_wat);
    	// Energy mode hides the price panel and shows the total with two decimals.
    	if (config.cur_type_wat==0)
    	{
    		costlayout.setVisibility(View.GONE);
    		String strTot=String.format("%.2f", tot);
    		tunit.setText(getString(R.string.kwh));
    		cashcost.setText(strTot+" "+getString(R.string.kwh));
    	}
    	else
    	{
    		costlayout.setVisibility(View.VISIBLE);
    		unitcost.setText(String.format("%.2f", config.lights.get(config.curMeter).cash));
    		// Cost is the price times the energy total; for example 1.25 times 4.00 shows 5.00.
    		String strTot=String.format("%.2f", config.lights.get(config.curMeter).cash*tot);
    		tunit.setText(strCash[config.lights.get(config.curMeter).unit]);
    		cashcost.setText(strTot+" "+strCash[config.lights.get(config.curMeter).unit]);
    	}
		cyctime.setText(startTime);
    	// Both views redraw from the config arrays that Caldata has just filled.
    	wcoor.invalidate();
		wview.invalidate();
    }
    
    

    /**
     * Copies maxpt values from dat, starting at offset lv, into config.lineData and sums them. It
     * also sets the axis range, sizes the two views, and builds the x labels and the startTime
     * range text. The returned total is summed before any cost scaling.
     */
    public float Caldata(int maxpt,float dat[])
    {
    	float totalwatt=0;
    	int lv=0;
		// the week view shows the last 7 of the 30 daily values
		if (maxpt==7)
			lv=23;
		config.max_x=maxpt;
		// The chart grows one interval per point and scrolls sideways, while the coordinate view
		// stays one interval wide.
		android.widget.LinearLayout.LayoutParams pa = new android.widget.LinearLayout.LayoutParams(
    			maxpt*config.chart_interval,config.end_y+70);
		wview.setLayoutParams(pa);
		android.widget.LinearLayout.LayoutParams pa1 = new android.widget.LinearLayout.LayoutParams(
    			config.chart_interval,config.end_y+70);
		wcoor.setLayoutParams(pa1);				
	    Calendar cal = Calendar.getInstance();
	    Calendar calnow = Calendar.getInstance();		
		// The maximum starts from the first copied value, not from zero.
		float dmax=dat[lv];
		for (int i=0;i<maxpt;i++)
		{
			config.lineData[i]=dat[i+lv];
			totalwatt+=config.lineData[i];
			if (config.lineData[i]>dmax)
				dmax=config.lineData[i];
		}
		config.min_y=0;
		// The axis top is 0.1 below 0.1 and 1 between 0.1 and 1; otherwise it is the integer part
		// plus one, so 3.4 gives 4, and exactly 0.1 also gives 1.
		if (dmax<0.1)
			config.max_y=0.1f;
		else if (dmax>0.1&&dmax<1)
			config.max_y=1;
		else
			config.max_y=(int)dmax+1;
		
		// In cost mode the axis and the points are scaled by the price, but totalwatt was already
		// summed unscaled, so updateview multiplies it by the price separately.
		if (config.cur_type_wat!=0)
		{
			config.max_y=config.max_y*config.lights.get(config.curMeter).cash;
				for (int i=0;i<maxpt;i++)
					config.lineData[i]=config.lineData[i]*config.lights.get(config.curMeter).cash;
		}

		
		if (maxpt==7)
		{
			// The weekday labels run from six days ago through today, indexed into weeklist by
			// DAY_OF_WEEK minus 1, so Sunday maps to index 0.
			cal.add(Calendar.DATE, -6);
			startTime=String.format("%02d/%02d/%d - %02d/%02d/%d", cal.get(Calendar.MONTH)+1,cal.get(Calendar.DATE),cal.get(Calendar.YEAR),calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DATE),calnow.get(Calendar.YEAR));
			for (int i=0;i<maxpt;i++)
			{
				config.cood_x[i]=getResources().getStringArray(R.array.weeklist)[cal.get(Calendar.DAY_OF_WEEK)-1];
				cal.add(Calendar.DATE, +1);
			}
			return totalwatt;
		}
		if (maxpt==30)
		{
			// Day-of-month labels run from 29 days ago through today.
			cal.add(Calendar.DATE, -29);
			startTime=String.format("%02d/%02d/%d - %02d/%02d/%d", cal.get(Calendar.MONTH)+1,cal.get(Calendar.DATE),cal.get(Calendar.YEAR),calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DATE),calnow.get(Calendar.YEAR));
			for (int i=0;i<maxpt;i++)
			{
				config.cood_x[i]=String.format("%02d",cal.get(Calendar.DATE));
				cal.add(Calendar.DATE, +1);
			}
		}
		else if (maxpt==12)
		{
			// For 12 points the labels are month numbers covering the last twelve months.
			cal.add(Calendar.MONTH, -11);
			startTime=String.format("%02d/%d - %02d/%d", cal.get(Calendar.MONTH)+1,cal.get(Calendar.YEAR),calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.YEAR));
			for (int i=0;i<maxpt;i++)
			{
				config.cood_x[i]=String.format("%02d",cal.get(Calendar.MONTH)+1);
				cal.add(Calendar.MONTH, +1);
			}
		}
		else
		{
			// Hour labels run from 23 hours ago to the current hour; at 14:xx the first label is
			// 15:00 of the day before and the last is 14:00.
			cal.add(Calendar.HOUR_OF_DAY, -23);
			startTime=String.format("%02d/%02d/%d %02d - %02d/%02d/%d %02d", cal.get(Calendar.MONTH)+1,cal.get(Calendar.DATE),cal.get(Calendar.YEAR),cal.get(Calendar.HOUR_OF_DAY),calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DATE),calnow.get(Calendar.YEAR),calnow.get(Calendar.HOUR_OF_DAY));
			for (int i=0;i<maxpt;i++)
			{
				config.cood_x[i]=String.format("%d:00",cal.get(Calendar.HOUR_OF_DAY));
				cal.add(Calendar.HOUR_OF_DAY, +1);
			}
		}
		return totalwatt;
    }
    public void OnHome(View v)
    {
    	// Closes this screen and returns to the previous one.
    	finish();
    }
}

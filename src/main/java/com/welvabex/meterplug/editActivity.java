/*
 * Screen for the meter at config.curMeter: it shows the meter's name and firmware version and lets
 * the user rename it, toggle its LED or restore it. Each action builds a byte frame that starts
 * with 0x0F and a length byte and ends with 0xff 0xff. The frame is handed to config.SendMsg with
 * a null reply Handler. mHandler is registered as config.setHandler from onCreate to onDestroy.
 * There it applies a rename once BLE_SETNAME arrives and shows a toast on BLE_CTRL_RESET.
 */
package com.welvabex.meterplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class editActivity extends Activity {
	private TextView fwVer,tname;
	private ToggleButton ledbtn;	
	private String savename;
	private Dialog showdialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.edit);
	    config.setHandler=mHandler;
	    showdialog=new Dialog(this,R.style.NoBorderDialog);
	    showdialog.setContentView(R.layout.wait_progress);

	    fwVer=(TextView)findViewById(R.id.fwVer);
	    tname=(TextView)findViewById(R.id.tname);
	    ledbtn=(ToggleButton)findViewById(R.id.enablebtn);
	    // config.curMeter must index an existing entry in config.lights, or get throws.
	    fwVer.setText(config.lights.get(config.curMeter).ver);
	    tname.setText(config.lights.get(config.curMeter).name);
	    
	}
	public Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {		
			switch(msg.what){
			case config.BLE_SETNAME:
				// The new name is stored only when BLE_SETNAME arrives, using savename from the
				// most recent SetName call.
				config.lights.get(config.curMeter).name=savename;
				tname.setText(config.lights.get(config.curMeter).name);
				break;
			case config.BLE_CTRL_RESET:
		        AnalyReset();
				break;
			}
  		}
  	};
  	
  	public void OnRestore(View v){
  		// The length byte is the frame size minus 4 (10 - 4 = 6). cmd[7] is fixed at 0x10, which
  		// matches the checksum rule used elsewhere: 1 + 0x0F, with cmd[3..6] all zero.
  		byte[] cmd=new byte[10];
		cmd[0]=0x0F;			
		cmd[1]=0x06;
		cmd[2]=0x0F;				
		cmd[7]=0x10;
		cmd[8]=(byte)0xff;		
		cmd[9]=(byte)0xff;				
		config.SendMsg(null, config.BLE_CTRL_RESET, cmd);			
  	}
	@Override
	protected void onResume() { 
		
		// Syncs the toggle with the stored LED state on every resume, since another screen may
		// have changed it.
		ledbtn.setChecked(config.lights.get(config.curMeter).led);
			super.onResume(); 
	} 
	public void OnName(View v)
	{		
  		AlertDialog.Builder builder=new AlertDialog.Builder(this).
						        setTitle(getResources().getString(R.string.name)).
						        setIcon(android.R.drawable.ic_dialog_info);
		final MyEditText nameEdit=new MyEditText(this); 
        builder.setView(nameEdit).
        setPositiveButton(getResources().getString(R.string.ok), 
        		new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		SetName(nameEdit.getText().toString());        		
        	}
         }).
        setNegativeButton(getString(R.string.cancel), null).
        show(); 
        // The text is filled in after show(), and the cursor is placed at its end.
        nameEdit.setText(config.lights.get(config.curMeter).name);
        nameEdit.setSelection((nameEdit.getText().toString().length()));
	}
	private void SetName(String name){
		
		// Held until the BLE_SETNAME message reaches mHandler.
		savename=name;
  		byte[] bname=name.getBytes();
  		byte[] cmd=new byte[27];
		cmd[0]=0x0F;			
		// 0x17 is 23 = 27 - 4, the same length rule as the 10-byte frames' 0x06.
		cmd[1]=0x17;//len
		cmd[2]=0x02;
		cmd[25]=(byte)0xff;
		cmd[26]=(byte)0xff;	
		// name is limited to 20 bytes
		if(bname.length>20){
	  	  	for(int i=0;i<20;i++)
	  	  		cmd[i+4]=bname[i];
		}
	  	else{
	  	  	for(int i=0;i<bname.length;i++)
	  	  		cmd[i+4]=bname[i];
	  	}	
		// The checksum is 1 plus cmd[2..23], and its low byte goes in cmd[24]. Signed bytes do not
		// change that low byte. Example: the name "A" gives 1 + 0x02 + 0x41 = 0x44.
		short checksum=1;
  		for(int i=2;i<24;i++){
  			checksum+=cmd[i];			
  		}
  		cmd[24]=(byte)(checksum&0xff);	
		config.SendMsg(null, config.BLE_SETNAME, cmd); 
	}	
	public void OnSwitchBtn(View v)
	{
		// The local flag changes before the send, and mHandler does not handle any BLE_SETLED
		// reply.
		config.lights.get(config.curMeter).led=ledbtn.isChecked();
		byte[] cmd=new byte[10];
		cmd[0]=0x0F;			
		cmd[1]=0x06;
		cmd[2]=0x0F;				
		cmd[4]=0x01;
		cmd[5]=(byte)(config.lights.get(config.curMeter).led?1:0);
		cmd[8]=(byte)0xff;		
		cmd[9]=(byte)0xff;
		// The checksum covers cmd[2..6]: 1 + 0x0F + 0x01 + led gives 0x11 when off and 0x12 when
		// on, stored in cmd[7].
		short checksum=1;
  		for(int i=2;i<7;i++){
  			checksum+=cmd[i];
  		}
  		cmd[7]=(byte)(checksum&0xff);
		config.SendMsg(null, config.BLE_SETLED, cmd); 		
	}

	@Override
	protected void onDestroy() {		
		// Clears the slot so later BLE replies are not routed to this destroyed activity.
		config.setHandler=null;
		super.onDestroy();
	}	
	public void OnBack(View v){
		finish();
	}	
	   private void AnalyReset(){

  		// Runs only when a BLE_CTRL_RESET message reaches mHandler.
  		Toast toast=Toast.makeText(this, getString(R.string.successful), Toast.LENGTH_LONG);
  		toast.setGravity(Gravity.CENTER,0,0);
  		toast.show();
			
	    }
}

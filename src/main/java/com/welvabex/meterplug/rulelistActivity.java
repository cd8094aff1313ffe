/*
 * Shows the plug's schedule rules in a list and drives fetching, editing and deleting them over
 * BLE through shared state in config. Each resume shows a progress dialog and, 1.5 s later, hands
 * a get-rule frame to config.SendMsg with mHandler as the target. A BLE_GETRULE message carrying a
 * "DATA" byte array is parsed by AnalyRule into config.rulelist, and the adapter is then
 * refreshed. CONFIG_RULE and CONFIG_EDITRULE messages act on the rule at config.curRule, so that
 * index must be set before they arrive.
 */
package com.welvabex.meterplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class rulelistActivity extends Activity{
	 ArrayList<HashMap<String, Object>> listItem;
	 private ListView myList;
	 private Dialog showdialog;
	 private BaseAdapter listitemAdapter = null;
     /**
      * Dispatches on msg.what; onCreate publishes this handler as config.ruleHandler so code
      * outside the activity can post rule messages to it.
      */
     public Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.CONFIG_RULE:					
				AnalyConfigRule();
				break;	
			case config.CONFIG_EDITRULE:					
				AnalyMenu();
				break;	
			case config.BLE_CMD_SETRULE:		
				AnalySetRule();
				break;							
			case config.BLE_GETRULE:				
				AnalyRule(msg.getData().getByteArray("DATA"));			
				break;
			}
		}
     };

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.rulelist);
			config.ruleHandler = mHandler;
			myList = (ListView)findViewById(R.id.listrule);
            listItem = new ArrayList<HashMap<String, Object>>();	      		
            showdialog = new Dialog(this,R.style.NoBorderDialog);
            showdialog.setContentView(R.layout.dialog_progress);
            listitemAdapter= new MyRuleItem(this,mHandler);
            myList.setAdapter(listitemAdapter);
		}
		@Override
		protected void onResume() {	
			showdialog.show();
			// Runs on the main thread after 1500 ms and dismisses the dialog as soon as the
			// request is handed off, not when the reply arrives.
			mHandler.postDelayed(new Runnable() {							
				@Override
				public void run() {
					GetRule();
					showdialog.dismiss();	
				}
			},1500 );		
			super.onResume();
		}
		@Override
		protected void onStop() {				
			// The pending fetch goes with the screen; onResume posts it again.
			mHandler.removeCallbacksAndMessages(null);
			super.onStop();
		}
		
	//********************************************************************
	//* function: GetRule
	//********************************************************************
	private void GetRule() 
	{		
		System.out.println("Get RULE");
		// Bytes 3 to 5 stay at zero from array initialisation; the last two bytes are 0xFF.
		byte[] val = new byte[9];
		val[0] = 15;
		val[1] = 5;
		val[2] = 7;		
		val[6] = 8;
		val[7] = (byte)255;
		val[8] = (byte)255;
		config.SendMsg(mHandler, config.BLE_GETRULE,val);
	}
	 /**
	  * The reply holds up to five 22-byte records, with record i's flag at offset 4+i*22. Parsing
	  * stops at the first flag that isn't 1; for example, a flag other than 1 at offset 48 (i=2)
	  * yields two rules. Reading all five records touches indexes up to 113.
	  */
	 private void AnalyRule(byte[] res) 
	 {
		config.rulelist.clear();	
		for(int i=0;i<5;i++)
		{
			if(res[4+i*22]!=1)
				break;
			config.rulestruct  rule = new config.rulestruct();
			// Bit 7 is the enable flag and bits 0 to 6 fill isday[0..6]; for example, 0x85 gives
			// enabled with isday[0] and isday[2] set.
			int dat = res[21 + i * 22] & 255;
			if ((dat & 128) > 0)
				rule.isEnable = 1;
			else
				rule.isEnable = 0;
			for(int j=0;j<7;j++)
			{
				if ( ((1<<j) & dat) > 0 )					
					rule.isday[j]	=1;
				else
					rule.isday[j]	=0;
			}	
			// Each time byte is masked to an unsigned 0 to 255.
			rule.start[0] = res[22 + i * 22] & 255;
			rule.start[1] = res[23 + i * 22] & 255;
			rule.end[0] = res[24 + i * 22] & 255;
			rule.end[1] = res[25 + i * 22] & 255;			
			config.rulelist.add(rule);		
		}	
		listitemAdapter.notifyDataSetChanged();						     	    
	 }
	private void AnalyConfigRule()
	{
		Intent intent = new Intent();
		intent.setClass(rulelistActivity.this, ruleeditActivity.class);
		intent.putExtra("ISEDIT", true);
		
		// newrule is the same object as the list entry, not a copy, so changes made through it
		// change config.rulelist directly.
		config.newrule = config.rulelist.get(config.curRule);
		startActivity(intent);			 
	}
	private void AnalyMenu() 
	{						
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.edit))
				.setItems(
						new String[] { getString(R.string.edit),getString(R.string.delete) },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) 
							{
								// Item 0 is edit and item 1 is delete.
								if(which==0)
									AnalyConfigRule();
								else
								{
									// The entry is removed before the rule frame goes out, since
									// BleThread builds the frame from config.rulelist.
									config.rulelist.remove(config.curRule);
									// When a BLE_CMD_SETRULE message reaches mHandler,
									// AnalySetRule shows the success toast.
									config.SendMsg(mHandler, config.BLE_CMD_SETRULE,null);
									listitemAdapter.notifyDataSetChanged();
								}
								dialog.dismiss();
								
							}
						}).setNegativeButton(getString(R.string.cancel), null)
						.show();
	}
	public void OnRuleAdd(View v)
	{
		// A fresh rule together with ISEDIT false tells the editor that it is adding, not editing.
		config.newrule = new config.rulestruct();
		Intent intent = new Intent();
		intent.putExtra("ISEDIT", false);
		intent.setClass(rulelistActivity.this, ruleeditActivity.class);
		startActivity(intent);
	}
	private void AnalySetRule()
	{
		Toast toast = Toast.makeText(this,getString(R.string.successful), Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
	}
	public void OnBack(View v)
	{
		finish();
	}
}

/*
 * Main screen of the meter app: on creation it picks drawing sizes in config from the screen
 * height, loads the saved meter list from preferences, starts the shared BLE and network threads
 * and brings up Bluetooth so BluetoothLeService can be bound. Binding leads to a scan through
 * scanService. When the scan stops, the meter list is shown and a self-repeating runnable polls
 * meter state every 10 seconds. mHandler, published as config.Mhandler, is the hub: the service
 * connection and the list adapters post to it, and it also handles scan-stop, state-update and
 * finish messages. onDestroy undoes this setup by stopping the scan, polling and BLE thread and
 * clearing the handler references held in config.
 */
package com.welvabex.meterplug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity
{
	/**
	 * Rebuilt in every onResume. STATE_UPDATE messages redraw it through notifyDataSetChanged.
	 */
	private BaseAdapter adapter = null;
	private ListView list_view;

	/**
	 * Non-null only while scanService runs from this activity, so BLE_SCAN_STOP and onDestroy can
	 * stop the same intent.
	 */
	private Intent scanintent = null;
    /**
     * mainView stays visible until a finished scan finds saved meters. UpdateList then hides it
     * and shows mainMeter.
     */
    private RelativeLayout mainView;
    private LinearLayout mainMeter;
	private TextView appver;

	private Dialog showdialog;
	/**
	 * Set whenever bindService is called, so onDestroy knows whether there is a binding to
	 * release.
	 */
	private boolean bound = false;


	// Polls the meter state every 10 seconds
	Runnable GetState = new Runnable() {
		@Override
		public void run() {
			// The runnable posts itself again, so polling continues until removeCallbacks.
			// UpdateList removes it before posting, which keeps only one chain running, and
			// onDestroy removes it for good.
			config.SendMsg(mHandler,config.BLE_SYNC,null);			
            mHandler.postDelayed(this, 10000);
		}
	};	

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);


		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Fills the shared DisplayMetrics first, because the size tier and the centring offsets
		// below read its height and width.
		getWindowManager().getDefaultDisplay().getMetrics(config.dm);
		mainView=(RelativeLayout)findViewById(R.id.mainView);
		mainMeter=(LinearLayout)findViewById(R.id.mainmeter);
	    list_view =(ListView)findViewById(R.id.lightlist);
	    appver=(TextView)findViewById(R.id.appver);

	    // Progress dialog the user cannot cancel. Only the BLE_SCAN_STOP message dismisses it.
	    showdialog = new Dialog(MainActivity.this,R.style.NoBorderDialog);
	    showdialog.setContentView(R.layout.dialog_progress);	        
	    showdialog.setCancelable(false);
	    

	       
		System.out.printf("x=%d y=%d\n",config.dm.widthPixels,config.dm.heightPixels);
		appver.setText(config.appver);

	    // Screen height picks the size tier: above 1750 px is level 2 and above 1150 px is level
	    // 1. A height of 1150 or less leaves config.reslevel as it was, and any level other than 1
	    // or 2 falls to the smallest set of values below.
	    if (config.dm.heightPixels>1750){
    		config.reslevel=2;
    	} else if (config.dm.heightPixels>1150){
    	    config.reslevel=1;
    	}
	    
	    // Chart spacing per tier. Level 1 is two thirds of level 2: 90→60, 135→90 and 720→480.
	    if (config.reslevel==2){
	    	config.chart_width=90;
	    	config.end_y=720;
	    	config.chart_interval=135;
	    } else if (config.reslevel==1){
	    	config.chart_width=60;
	    	config.end_y=480;
	    	config.chart_interval=90;			    	
	    } else {
	    	config.chart_width=40;
	    	config.end_y=360;	    	
	    	config.chart_interval=60;
	    }

		
		// Published before any list adapter exists, since their click listeners reach this handler
		// only through config.Mhandler.
		config.Mhandler=mHandler;
		// Loaded before Bluetooth is started, because onServiceConnected chooses the scan mode
		// from the number of saved meters.
		ReadList();
		
		System.out.printf("light size=%d\n",config.lights.size());

		
		// Layout geometry per tier. layX centres a square of side lysize across the screen, and
		// clrX/clrY centre the colour area inside that square. Example at level 2 on a 1080 px
		// wide screen: layX=(1080-950)/2=65, clrX=clrY=(950-780)/2=85, Lay_Radius=950/2-40=435.
		if (config.reslevel==2){
	    	config.clr_width=780;
	    	config.clr_height=780;
	    	config.lysize=950;
	    	config.RADIUS=129;
	    	config.SIZE=270;
	    	config.layX=(config.dm.widthPixels-config.lysize)/2;
	    	config.layY=400;
	
	    	config.clrX=(config.lysize-config.clr_width)/2;
	    	config.clrY=(config.lysize-config.clr_height)/2;
	    	config.Lay_Radius=config.lysize/2-40;
	    	config.Rot_Radius=390;
	    	config.Btn_Radius=180;
	    	config.Br_Radius=90;
	    	config.layScene=300;
	    	config.laySceneX=270;
	    	config.laySceneY=318;
	    	config.ptX=60;
	    	config.ptY=105;	  
	    	config.ploc=75;
	    	config.point_width=120;
	    	config.point_height=120;
		} else if(config.reslevel==1) {
	    	config.clr_width=554;
	    	config.clr_height=554;
	    	config.lysize=680;
	    	config.RADIUS=86;
	    	config.SIZE=180;
	    	config.layX=(config.dm.widthPixels-config.lysize)/2;
	    	config.layY=229;	    	
	    	config.clrX=(config.lysize-config.clr_width)/2;
	    	config.clrY=(config.lysize-config.clr_height)/2;
	    	config.Lay_Radius=315;
	    	config.Rot_Radius=277;
	    	config.Btn_Radius=120;
	    	config.Br_Radius=70;
	    	config.layScene=200;
	    	config.laySceneX=180;
	    	config.laySceneY=212; 	    	
	    	config.ptX=40;
	    	config.ptY=70;
	    	config.ploc=50;
	    	config.point_width=80;
	    	config.point_height=80;	    	
		} else {
	    	config.clr_width=380;
	    	config.clr_height=380;
	    	config.lysize=460;
	    	config.RADIUS=58;
	    	config.SIZE=120;
	    	config.layX=(config.dm.widthPixels-config.lysize)/2;
	    	config.layY=147;
	    	config.clrX=(config.lysize-config.clr_width)/2;
	    	config.clrY=(config.lysize-config.clr_height)/2;
	    	config.Lay_Radius=211;
	    	config.Rot_Radius=190;
	    	config.Btn_Radius=80;
	    	config.Br_Radius=46;
	    	
	    	config.layScene=130;
	    	config.laySceneX=120;
	    	config.laySceneY=140;
			
	    	config.ptX=28;
	    	config.ptY=46;
	    	config.ploc=32;
	    	config.point_width=46;
	    	config.point_height=46;		    	
		}

		// The threads are kept in config, so a re-created activity reuses the existing ones
		// instead of starting more. onDestroy ends only the BLE thread.
		if (config.bleThread==null){
			config.bleThread=new BleThread(this);
			config.bleThread.start();
		}
		if (config.netThread==null){
			config.netThread=new NetThread();
			config.netThread.start();
		}
		
		// Registered before InitBle runs. When Bluetooth is off, InitBle only calls enable(), and
		// the STATE_ON broadcast received here is what binds the service.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);		
		InitBle();	

		initSlidingMenu(savedInstanceState);

	}
	
	  /**
	  * 初始化左侧去
	  */
	  private void initSlidingMenu(Bundle savedInstanceState) {
	    // 设置滑动菜单的视图界面
	    setBehindContentView(R.layout.menu_frame);
	    // Puts a FindActivity instance into menu_frame, the view behind the main content that the
	    // sliding menu reveals.
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    transaction.replace(R.id.menu_frame,new FindActivity());
	    transaction.commit();
	    // 实例化滑动菜单对象
	    SlidingMenu slidingMenu = getSlidingMenu();
	    // 设置滑动阴影的宽度
	    slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
	    // 设置滑动菜单阴影的图像资源
	    slidingMenu.setShadowDrawable(R.drawable.shadow);
	    // 设置滑动菜单视图的宽度
	    slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	    // 设置渐入渐出效果的值
	    slidingMenu.setFadeDegree(0.35f);
	    // 设置触摸屏幕的模式,这里设置为全屏
	    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

	  }
	
	/**
	 * Handles adapter state changes. STATE_ON binds BluetoothLeService, which completes the path
	 * InitBle starts when it finds Bluetooth disabled. Off and turning-off states are only logged.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("action:"+action);
			 if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {  
			        // Reads the current state from the adapter that InitBle stored in config, not
			        // from the intent extras.
			        switch (config.mBluetoothAdapter.getState()) {  
			        case BluetoothAdapter.STATE_ON:  
			        	System.out.println("-- BluetoothAdapter STATE_ON --"); 
		                    Intent gattServiceIntent = new Intent(MainActivity.this, BluetoothLeService.class);
		                    bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);			            
		                    bound = true;
			            break;  
			        case BluetoothAdapter.STATE_TURNING_OFF:  
			        case BluetoothAdapter.STATE_OFF:  
			        	System.out.println("-- BluetoothAdapter STATE_OFF --"); 
			            break; 
			        default:
			        		break;  
			        }  
			 } else {
				 	System.out.println("no devices found");
			 }
		}		
	};
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Stores the service in config for other classes. If initialize() fails, the activity
			// finishes and no scan starts.
			config.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!config.mBluetoothLeService.initialize()) {
				Log.e("TAG", "Unable to initialize Bluetooth");
				finish();
				return;
			}
			// arg1 tells the scan whether any meters were saved: 0 for an empty list, 1 otherwise.
			// The handler copies it into config.newmodule before starting scanService.
			Message msg=new Message();
			msg.what=config.BLE_SCAN_START;
			if (config.lights.size()==0)
				msg.arg1=0;
			else
				msg.arg1=1;
			mHandler.sendMessage(msg);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Nulled so code that checks config.mBluetoothLeService for null, as CMD_FINISH does,
			// stops using it.
			config.mBluetoothLeService = null;
		}
	};
	
	public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case config.BLE_SCAN_START:
	            	config.newmodule=(byte) msg.arg1;
	                // Kept in scanintent so the same service can be stopped later.
	                scanintent=new Intent(MainActivity.this,scanService.class);
	                startService(scanintent);
	            	break;
	            // End of a scan: stop the scan service, drop the progress dialog, then either show
	            // the meter view or report that no meter was found.
	            case config.BLE_SCAN_STOP:
	            	stopService(scanintent);
			        scanintent=null;
			        showdialog.dismiss();
			        UpdateList();
	            	break;
	            // Redraws the rows from config.lights, using the adapter that onResume set.
	            case config.STATE_UPDATE:
	            	adapter.notifyDataSetChanged();
	                break;
	            // A tapped row opens frameActivity only if the meter at config.curMeter is
	            // connected. The adapter sets that index just before posting. Otherwise the tap
	            // does nothing.
	            case config.BTN_ITEM:
	            	if (config.lights.get(config.curMeter).mConnectionState==BluetoothProfile.STATE_CONNECTED){
	                    Intent intent=new Intent();
	            		intent.setClass(MainActivity.this, frameActivity.class);
	       	            startActivity(intent);
	            	}
	                break;	                
                // Resets config.new_checksum, then closes and forgets the BLE service before
                // finishing. onDestroy does the rest of the cleanup.
                case config.CMD_FINISH:
                	config.new_checksum=0;
                	if (config.mBluetoothLeService!=null){
                		config.mBluetoothLeService.close();
                		config.mBluetoothLeService=null;
                	}
    		    	finish();
                    break;
            }
      }
    };	

	/**
	 * Has three outcomes. With no BLE feature or no adapter it shows a toast, finishes and returns
	 * false. With Bluetooth off it turns Bluetooth on and leaves binding to the receiver. With
	 * Bluetooth on it binds the service at once.
	 */
	private boolean InitBle(){
		boolean ret=true;
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.ble_not_supported), Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.BOTTOM | Gravity. CENTER_HORIZONTAL, 0, 100);
	        toast.setDuration(1000);
	        toast.show();		        
	        finish();
	        ret=false;
	    } else {
		    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		    config.mBluetoothAdapter = bluetoothManager.getAdapter();
		    if (config.mBluetoothAdapter == null){
		        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.BOTTOM | Gravity. CENTER_HORIZONTAL, 0, 100);		        
		        toast.setDuration(1000);
		        toast.show();
		        finish();
		        ret=false;
		    } else {
			    // enable() returns before the adapter is on, so binding waits for the STATE_ON
			    // broadcast instead of happening here.
			    if (!config.mBluetoothAdapter.isEnabled() ){
			    	config.mBluetoothAdapter.enable();
			        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.enable_ble), Toast.LENGTH_LONG);
			        toast.setGravity(Gravity.BOTTOM | Gravity. CENTER_HORIZONTAL, 0, 100);
			        toast.setDuration(2000);
			        toast.show();			
			    } else {
	                Intent gattServiceIntent = new Intent(MainActivity.this, BluetoothLeService.class);
	                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	                bound = true;
			    }
		    }
	    }
		return ret;
	}
	
	
	public void UpdateList(){
		System.out.printf("updatelist = %d\n",config.lights.size());
		if (config.lights.size()>0){
			// Removing the runnable before posting keeps a single polling chain even if scans
			// finish more than once. The first poll runs at once, then one follows every 10
			// seconds.
			mHandler.removeCallbacks(GetState);
			mHandler.post(GetState);
			// The view swap runs one second after the first poll has been posted.
			mHandler.postDelayed(new Runnable(){
	            public void run(){
	            	mainView.setVisibility(View.GONE);
	            	mainMeter.setVisibility(View.VISIBLE);
	            }
	        }, 1000);
			
		} else {
			// With no meters the start view stays up, and a toast is the only report.
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.nodevice), Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.CENTER, 0, 100);		        
	        toast.setDuration(3000);
	        toast.show();
		}
	}

	
	@Override
	protected void onDestroy() {
		// Stops the scan service only if this activity still has one running.
		if (scanintent!=null){
	        stopService(scanintent);
	        scanintent=null;
		}
		unregisterReceiver(mReceiver);
		mHandler.removeCallbacks(GetState);
	
		if (config.bleThread!=null){
			config.bleThread.exit();
			config.bleThread=null;
		}

		// Drops each meter's GATT references. The meters stay in config.lights after the activity
		// is gone, so without this they would keep stale connection objects.
		for (int i=0;i<config.lights.size();i++){
			config.lights.get(i).mGattServer=null;
			config.lights.get(i).mGattWrite=null;
			config.lights.get(i).mGattReadVer=null;
			config.lights.get(i).mBluetoothGatt=null;
		}		
		super.onDestroy();
		// Unbinding a connection that was never bound throws.
		if (bound)
			unbindService(mServiceConnection);
		// Clears every handler reference held in config, including those of other screens, so
		// nothing reaches a destroyed screen's handler through config.
		config.Mhandler=null;
	    config.ruleHandler=null;
	    config.timerHandler=null;
	    config.sceHandler=null;
	    config.editHandler=null;   
	    config.wattHandler=null;
	    config.powerHandler=null;
	    config.setHandler=null;		
	    config.frameHandler=null;

	}

	@Override
	protected void onPause(){
		super.onPause();		
	}
	
	@Override
	protected void onResume(){
	    // A new adapter on each resume makes the list show the current config.lights after
	    // returning from another screen.
	    adapter =new MyListView(this, config.lights, mHandler);
	    list_view.setAdapter(adapter);		
		super.onResume();
	}
	
	
	/**
	 * Opens or closes the sliding menu. The View parameter matches the signature Android needs for
	 * a layout onClick handler.
	 */
	public void OnRefresh(View v){
		toggle();
	}

	
	
	public void ReadList(){
		
		config.sharedPreferences = getSharedPreferences("LightList", Context.MODE_PRIVATE);
        // The default "[]" makes a first run give an empty list instead of an error.
        String saved = config.sharedPreferences.getString("list", "[]");	
        // Cleared first so that repeated calls do not duplicate meters.
        config.lights.clear();
        
        try {
			JSONArray list=new JSONArray(saved);
			for (int i=0;i<list.length();i++){
				// Each element needs "addr" and "name". A missing key or malformed text throws
				// JSONException, which ends the loop and keeps only the meters read before the
				// failure.
				JSONObject obj = list.getJSONObject(i);
				config.meter mt=new config.meter();
				mt.address=obj.getString("addr");
				mt.name=obj.getString("name");
				System.out.printf("read name=%s\n",mt.name);
				config.lights.add(mt);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}


	@Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
       boolean ret=true;
	   // Back and Menu both ask for confirmation: OK finishes the activity and Cancel only closes
	   // the dialog. Returning true consumes the key, so Back does not also finish the activity on
	   // its own.
	   if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU){  
		    new AlertDialog.Builder(this)
	        .setMessage(R.string.quitapp)
	        .setNegativeButton(R.string.cancel,
	        new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            }
	        })
            .setPositiveButton(R.string.ok,   
            new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
            }   
        }).show();
        } else {
           ret=super.onKeyDown(keyCode, event);
        	}
        return ret;
       }	
	


}

/*
 * Runs one five-second BLE scan when the service is created and collects plugs advertised under
 * two names into config.lights. A device already in the list gets isfind set. A new one is added
 * with isfind true only while the list holds fewer than ten entries and config.newmodule is 0.
 * When the timer fires, the scan stops and BLE_SCAN_STOP goes to whichever of config.findHandler
 * and config.Mhandler is non-null. onBind returns null, so the service can only be started, not
 * bound.
 */
package com.welvabex.meterplug;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class scanService extends Service {
	private static final String TAG = "scanService";
	@Override
	public void onCreate() {
		
		super.onCreate();
		scanLeDevice(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
	}
	//********************************************************************
	//* function: LE Scan call back
	//********************************************************************
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Devices with no advertised name are skipped; the name match is exact and
			// case-sensitive.
			if (device.getName() != null) {
				System.out.println(device.getName());
				if (device.getName().equals("SATECHIPLUG") || device.getName().equals("VEMITER")) 
				{	
					if(!isExist(device.getAddress()))
					{			
						config.meter mt = new config.meter();
						mt.address = device.getAddress();
						
						if(config.lights.size()<10&&config.newmodule==0)
						{
							mt.isfind = true;
							config.lights.add(mt);		
						}											
					}
									
				}
			}
		}
	};
	
	/**
	 * Matches addresses case-insensitively, and as a side effect marks the matching entry as found
	 * again.
	 */
	private boolean isExist(String addr) {
		boolean isExist = false;
		for (int i = 0; i < config.lights.size(); i++) {
			
			if (config.lights.get(i).address.equalsIgnoreCase(addr)) {
				config.lights.get(i).isfind = true;
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	//********************************************************************
	//* function: Scan the BLE
	//********************************************************************
	private  Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			

			default:

				break;
			}
		}
	};

	/**
	 * The stop runnable is posted before scanning begins; passing false stops the scan at once.
	 */
	public void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
					System.out.println("stop scan 22222222222222222222222222");
					if(config.findHandler!=null)
					{
						config.findHandler.sendEmptyMessage(config.BLE_SCAN_STOP);						
					}									
					if(config.Mhandler!=null)
					{
						config.Mhandler.sendEmptyMessage(config.BLE_SCAN_STOP);				
					}								
					
				}
			}, 5000);
			config.mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			config.mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

}

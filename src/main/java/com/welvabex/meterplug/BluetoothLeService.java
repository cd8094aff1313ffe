/*
 * Runs each plug's Bluetooth LE GATT link inside a bound service and turns every link event into a
 * message for the app's BLE thread. A caller binds through LocalBinder, calls initialize to fetch
 * the adapter, then calls connect for each plug. Each link gets its own GattCallback carrying the
 * plug's tag, so every event reaches post with the right index. Reads, writes and notification
 * changes find the link by tag in config.lights, so they act only after connect has stored it and
 * before close clears it. Reads and notifications make sense only once 1012 has arrived.
 */
package com.welvabex.meterplug;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT link of each plug; tag is the plug's index in config.lights, and its gatt goes in
 * that meter's mBluetoothGatt. What a link reports is posted to config.bleThread's handler with the
 * tag as int "TAG" and the bytes as "EXTRA_DATA": 1010 connected, 1011 disconnected, 1012 services
 * discovered, 1013 notification, 1014 name read (2A00), 1015 version read (FFF1).
 */
public class BluetoothLeService extends Service {
	/**
	 * Standard client characteristic configuration descriptor; writing it is what makes the plug
	 * send notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Hands the service object itself to the client, which works only for a bind from the same
	 * process.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Must succeed before connect, which returns false while the adapter is still null; false here
	 * means no Bluetooth manager or no adapter.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Returns true once the request is issued, not once the link is up; that comes later as 1010.
	 * tag must be an index into config.lights. The meter's state and gatt are set at once, so the
	 * other methods find the link while it is still opening.
	 */
	public boolean connect(int tag, String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		config.meter mt = config.lights.get(tag);
		mt.mConnectionState = config.CONNECTING;
		// autoConnect false asks for a direct attempt now rather than a background wait for the
		// plug to appear.
		mt.mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, new GattCallback(tag));
		return true;
	}

	/**
	 * Closes every plug's link.
	 */
	public void close() {
		// Nulling each gatt after closing it makes later read, write and notification calls for
		// that tag do nothing.
		for (int i = 0; i < config.lights.size(); i++) {
			if (config.lights.get(i).mBluetoothGatt != null) {
				config.lights.get(i).mBluetoothGatt.close();
				config.lights.get(i).mBluetoothGatt = null;
			}
		}
	}

	public void readCharacteristic(int tag, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = config.lights.get(tag).mBluetoothGatt;
		if (gatt != null && characteristic != null) {
			gatt.readCharacteristic(characteristic);
		}
	}

	public void writeCharacteristic(int tag, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = config.lights.get(tag).mBluetoothGatt;
		if (gatt != null && characteristic != null) {
			gatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * Turns notifications on or off locally and in the plug's client configuration descriptor.
	 */
	public void setCharacteristicNotification(int tag, BluetoothGattCharacteristic characteristic, boolean enabled) {
		BluetoothGatt gatt = config.lights.get(tag).mBluetoothGatt;
		if (gatt == null || characteristic == null) {
			return;
		}
		// The local flag only routes notifications to onCharacteristicChanged; the plug sends them
		// only after the descriptor write below.
		gatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	public List<BluetoothGattService> getSupportedGattServices(int tag) {
		BluetoothGatt gatt = config.lights.get(tag).mBluetoothGatt;
		// null means this tag has no link, which callers must tell apart from a link that lists no
		// services yet.
		return gatt == null ? null : gatt.getServices();
	}

	/**
	 * Events that arrive while config.bleThread is null are dropped. State events carry null
	 * bytes.
	 */
	private static void post(int tag, int what, byte[] data) {
		Message msg = new Message();
		Bundle b = new Bundle();
		msg.what = what;
		b.putInt("TAG", tag);
		b.putByteArray("EXTRA_DATA", data);
		msg.setData(b);
		if (config.bleThread != null) {
			config.bleThread.getHandler().sendMessage(msg);
		}
	}

	private class GattCallback extends BluetoothGattCallback {
		private final int tag;

		GattCallback(int tag) {
			this.tag = tag;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// status is not checked, and the in-between states post nothing. Discovery starts
			// right away, so 1012 follows each successful connect.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				post(tag, config.ACTION_GATT_CONNECTED, null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				post(tag, config.ACTION_GATT_DISCONNECTED, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery posts nothing, so no 1012 arrives for that link.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				post(tag, config.ACTION_GATT_SERVICES_DISCOVERED, null);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			// UUIDs on the Bluetooth base, such as 00002A00-0000-1000-..., are version 1, so
			// timestamp() is allowed. With the middle fields zero, it returns the first 32 bits,
			// here 0x2A00. Reads of any other characteristic post nothing.
			switch ((int) characteristic.getUuid().timestamp()) {
			case 0x00002A00:
				post(tag, config.ACTION_DATA_NAME, characteristic.getValue());
				break;
			case 0x0000FFF1:
				post(tag, config.ACTION_DATA_VER, characteristic.getValue());
				break;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Every notification is posted, whatever characteristic sent it.
			post(tag, config.ACTION_DATA_AVAILABLE, characteristic.getValue());
		}
	}
}

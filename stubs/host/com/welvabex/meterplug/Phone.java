package com.welvabex.meterplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the phone's part that Robolectric leaves out, the least that Android would do: a
 * fresh app process, Bluetooth (on or off) with the LE feature, BluetoothLeService bound to its real
 * binder, the adapter's state changes broadcast, started services created and stopped ones
 * destroyed, LE scans hearing the stand-in plugs in range, and time moved on in 100 ms steps so that
 * the app's timers, BleThread's and NetThread's loopers run.
 */
public class Phone {
	private static final long STEP = 100;
	public final Application app = RuntimeEnvironment.getApplication();
	public final BluetoothAdapter adapter;
	public final List<StandInPlug> plugs = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Set<BluetoothAdapter.LeScanCallback> heard = new HashSet<>();
	private int state;

	public Phone(boolean bluetoothOn) {
		// A new process: the app's static state starts as its class gives it.
		if (config.bleThread != null) {
			config.bleThread.exit();
		}
		if (config.netThread != null && config.netThread.getHandler() != null) {
			config.netThread.getHandler().getLooper().quit();
		}
		config.bleThread = null;
		config.netThread = null;
		config.lights.clear();
		config.rulelist.clear();
		config.mBluetoothLeService = null;
		config.curMeter = 0;
		config.newmodule = 0;
		config.cur_history_wat = 0;
		config.cur_type_wat = 0;
		config.meter.cash = 0.1f;
		config.meter.unit = 255;

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(bluetoothOn);
		state = adapter.getState();
		BluetoothLeService le = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				le.onBind(new Intent(app, BluetoothLeService.class)));
	}

	public StandInPlug addPlug(String advertised, String address, String name, int powerMw) {
		StandInPlug plug = new StandInPlug(adapter, advertised, address, name, powerMw);
		plugs.add(plug);
		return plug;
	}

	/** Lets ms of time pass. */
	public void run(long ms) {
		for (long t = 0; t < ms; t += STEP) {
			settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
		}
		settle();
	}

	/** Runs what is due now on every looper, and does the phone's part of it. */
	public void settle() {
		for (int i = 0; i < 3; i++) {
			idle(config.bleThread == null ? null : config.bleThread.getHandler());
			idle(config.netThread == null ? null : config.netThread.getHandler());
			shadowOf(Looper.getMainLooper()).idle();
			if (adapter.getState() != state) {
				state = adapter.getState();
				app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
						.putExtra(BluetoothAdapter.EXTRA_STATE, state));
			}
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
			}
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> s = services.remove(intent.getComponent().getClassName());
				if (s != null) {
					s.destroy();
				}
			}
			for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
				if (heard.add(cb)) {
					for (StandInPlug plug : plugs) {
						if (plug.inRange) {
							cb.onLeScan(plug.device, -60, new byte[0]);
						}
					}
				}
			}
		}
	}

	public boolean running(Class<? extends Service> service) {
		return services.containsKey(service.getName());
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> s = services.get(name);
		try {
			if (s == null) {
				s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, s);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		s.startCommand(0, 1);
	}

	private static void idle(android.os.Handler handler) {
		if (handler != null) {
			shadowOf(handler.getLooper()).idle();
		}
	}
}

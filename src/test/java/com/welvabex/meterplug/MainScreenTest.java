package com.welvabex.meterplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5 and 14: start, find, connect and sync, switch, side menu, quit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Phone phone;
	private StandInPlug desk, kettle;

	private void plugs() {
		desk = phone.addPlug("SATECHIPLUG", "00:11:22:33:44:01", "Desk lamp", 12345);
		kettle = phone.addPlug("SATECHIPLUG", "00:11:22:33:44:02", "Kettle", 1850000);
	}

	@Before
	public void setUp() {
		phone = new Phone(true);
		plugs();
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsVersionAndBindsService() {
		MainActivity main = start();
		phone.settle();
		assertEquals("1.04", ((TextView) main.findViewById(R.id.appver)).getText().toString());
		assertNotNull(config.mBluetoothLeService);
	}

	@Test
	public void startWithoutBleToastsAndFinishes() {
		shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		MainActivity main = start();
		assertEquals(main.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void startWithBluetoothOffEnablesThenBindsOnStateOn() {
		phone = new Phone(false);
		start();
		assertTrue(phone.adapter.isEnabled());
		assertNull(config.mBluetoothLeService);
		phone.settle();
		assertNotNull(config.mBluetoothLeService);
	}
}

/*
 * Robolectric tests that drive MainActivity through startup, scanning, the first poll, switching,
 * the side menu and quitting. setUp builds a Phone with Bluetooth on and adds two SATECHIPLUG
 * devices. Each test starts the activity, moves on with phone.run or phone.settle, then reads list
 * rows, config globals or the StandInPlug fields. Rows are rebuilt from the adapter each time, so
 * they show the data at that moment.
 */
package com.welvabex.meterplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5 and 14: start, find, connect and sync, switch, side menu, quit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Phone phone;
	private StandInPlug desk, kettle;

	private void plugs() {
		// The last arguments are power readings in milliwatts: 12345 shows as 12.35 W and 1850000
		// as 1850.00 W.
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
		// Without the BLE feature, startup must toast and finish.
		shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		assertEquals(main.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		// as Android does, unbinding a connection that was never bound throws
		shadowOf(phone.app).setUnbindServiceShouldThrowIllegalArgument(true);
		// With the shadow set to throw, destroy passes only if the activity skips unbinding a
		// service it never bound.
		c.destroy();
	}

	@Test
	public void startWithBluetoothOffEnablesThenBindsOnStateOn() {
		// Bluetooth starts off: the activity must switch it on, and it binds the service only once
		// settle delivers the state change.
		phone = new Phone(false);
		start();
		assertTrue(phone.adapter.isEnabled());
		assertNull(config.mBluetoothLeService);
		phone.settle();
		assertNotNull(config.mBluetoothLeService);
	}

	private static View row(MainActivity main, int i) {
		ListView list = (ListView) main.findViewById(R.id.lightlist);
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void scanAddsOnlyPlugsWhileNoneIsSaved() {
		// A device with another name must be left out, so only the two plugs are added, in
		// discovery order.
		phone.addPlug("OTHERDEV", "00:11:22:33:44:03", "Other", 1);
		start();
		phone.run(5000);
		assertEquals(2, config.lights.size());
		assertEquals(desk.device.getAddress(), config.lights.get(0).address);
		assertEquals(kettle.device.getAddress(), config.lights.get(1).address);
	}

	@Test
	public void scanOnlyMarksSavedPlugsFound() {
		// With a saved list, the scan only marks saved plugs found; Desk lamp, in range but not
		// saved, is not added.
		phone.app.getSharedPreferences("LightList", Context.MODE_PRIVATE).edit()
				.putString("list", "[{\"addr\":\"00:11:22:33:44:02\",\"name\":\"Kettle\"}]").commit();
		start();
		phone.run(5000);
		assertEquals(1, config.lights.size());
		assertTrue(config.lights.get(0).isfind);
	}

	@Test
	public void firstPollConnectsSyncsAndListsEachPlug() {
		// A price of 25 with currency 2 must come back as cash 0.25 and unit 2, so prices are in
		// hundredths.
		kettle.price = 25;
		kettle.currency = 2;
		desk.price = 25;
		desk.currency = 2;
		desk.on = false;
		MainActivity main = start();
		phone.run(5500);
		String saved = phone.app.getSharedPreferences("LightList", Context.MODE_PRIVATE).getString("list", "");
		assertTrue(saved, saved.contains("\"Desk lamp\"") && saved.contains("\"Kettle\""));
		assertEquals("Desk lamp", text(row(main, 0), R.id.lightname));
		assertEquals("12.35 W", text(row(main, 0), R.id.textwatt));
		assertFalse(((ToggleButton) row(main, 0).findViewById(R.id.switchlight)).isChecked());
		assertEquals("1850.00 W", text(row(main, 1), R.id.textwatt));
		assertTrue(((ToggleButton) row(main, 1).findViewById(R.id.switchlight)).isChecked());
		assertEquals("3.20", config.lights.get(1).ver);
		assertEquals(0.25f, config.meter.cash, 0.001f);
		assertEquals(2, config.meter.unit);
	}

	@Test
	public void silentPlugIsGreyedAfterThreePolls() {
		MainActivity main = start();
		phone.run(5500);
		assertTrue(row(main, 1).findViewById(R.id.switchlight).isEnabled());
		BluetoothGatt link = config.lights.get(1).mBluetoothGatt;
		kettle.inRange = false;
		phone.run(40000);
		assertFalse(row(main, 1).findViewById(R.id.switchlight).isEnabled());
		assertTrue(row(main, 0).findViewById(R.id.switchlight).isEnabled());
		// the link given up is closed, and word of its end coming after that stops nothing
		assertTrue(shadowOf(link).isClosed());
		kettle.dropLink();
		desk.powerMw = 20000;
		phone.run(10000);
		assertEquals("20.00 W", text(row(main, 0), R.id.textwatt));
	}

	@Test
	public void aReplyThatNeverCompletesStopsNoLaterOne() {
		MainActivity main = start();
		phone.run(5500);
		// A notification the app never sees completed must not hold up the next reading.
		desk.send(new byte[] {0x0f, 0x10, 0x07, 0, 1, 2, 3, 4, 5, 6});
		desk.powerMw = 20000;
		phone.run(20000);
		assertEquals("20.00 W", text(row(main, 0), R.id.textwatt));
	}

	@Test
	public void switchInRowTurnsThatPlugOff() {
		MainActivity main = start();
		phone.run(5500);
		// Only the tapped row's plug turns off, and after later polls its row reads the off state
		// back.
		row(main, 1).findViewById(R.id.switchlight).performClick();
		phone.settle();
		assertFalse(kettle.on);
		assertTrue(desk.on);
		phone.run(10000);
		assertFalse(((ToggleButton) row(main, 1).findViewById(R.id.switchlight)).isChecked());
	}

	@Test
	public void sideMenuListsPlugsAndScansForNew() {
		MainActivity main = start();
		phone.run(5500);
		SlidingMenu menu = main.getSlidingMenu();
		assertFalse(menu.isShown());
		// OnRefresh opens the menu. The find button must reset config.newmodule to 0 and start
		// scanService.
		main.OnRefresh(null);
		assertTrue(menu.isShown());
		ListView plugs = (ListView) main.findViewById(R.id.lightview);
		assertEquals(2, plugs.getAdapter().getCount());
		assertEquals("Kettle", text(plugs.getAdapter().getView(1, null, plugs), R.id.devname));
		config.newmodule = 1;
		main.findViewById(R.id.findbtn).performClick();
		phone.settle();
		assertEquals(0, config.newmodule);
		assertTrue(phone.running(scanService.class));
	}

	@Test
	public void backAsksAndOkQuitsAndPollingStops() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		phone.run(5500);
		// Back only asks; the positive button finishes. After destroy, no GetState callback may
		// remain on mHandler, so polling has ended.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
		assertTrue(main.isFinishing());
		c.pause().stop().destroy();
		assertFalse(main.mHandler.hasCallbacks(main.GetState));
	}
}

/*
 * Robolectric tests for the firmware and app update checks that frameActivity starts when a plug
 * is opened. setUp starts UpdateServer and sets the plug's version byte to 25, so its version
 * reads 3.25. openPlug connects it through MainActivity and makes the server offer the installed
 * app version, so no app update is pending. It then opens frameActivity for plug 0. Tests answer
 * the dialogs and check the plug's firmware bytes, its version and the last toast.
 */
package com.welvabex.meterplug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 and 13: the checks frameActivity starts, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	private Phone phone;
	private StandInPlug plug;
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		server = new UpdateServer();
		server.use();
		phone = new Phone(true);
		plug = phone.addPlug("SATECHIPLUG", "00:11:22:33:44:01", "Lamp", 1000);
		// Version byte 25 reads as 3.25; with 30, the tests expect no firmware offer.
		plug.version[12] = 25;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private frameActivity openPlug() {
		Robolectric.buildActivity(MainActivity.class).setup();
		phone.run(5500);
		server.appVersion = frameActivity.getVersionCode(phone.app);
		config.curMeter = 0;
		frameActivity f = Robolectric.buildActivity(frameActivity.class).setup().get();
		phone.settle();
		return f;
	}

	@Test
	public void newerFirmwareUpgradesThePlug() {
		phone.addPlug("SATECHIPLUG", "00:11:22:33:44:02", "Away", 0).inRange = false;
		phone.app.getSharedPreferences("LightList", Context.MODE_PRIVATE).edit().putString("list",
				"[{\"addr\":\"00:11:22:33:44:01\",\"name\":\"Lamp\"},{\"addr\":\"00:11:22:33:44:02\",\"name\":\"Away\"}]")
				.commit();
		openPlug();
		// the plug chosen while the upgrade runs is another, never connected one
		config.curMeter = 1;
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The upgrade must still go to plug 0, the plug the check began with.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
		assertEquals("Lamp Upgrade successful", ShadowToast.getTextOfLatestToast());
		assertEquals("3.30", plug.versionText());
		assertEquals("3.30", config.lights.get(0).ver);
		// The plug must get the server's firmware byte for byte, compared as ISO-8859-1.
		assertArrayEquals(server.firmware.getBytes(StandardCharsets.ISO_8859_1), plug.firmware.toByteArray());
	}

	@Test
	public void sameFirmwareAsksNothing() {
		plug.version[12] = 30;
		openPlug();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void checksumMismatchStopsBeforeData() {
		// A wrong checksum must close the progress dialog, send no data and leave the version at
		// 3.25.
		server.checksum++;
		frameActivity f = openPlug();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
		assertFalse(((Dialog) ReflectionHelpers.getField(f, "showdialog")).isShowing());
		assertEquals(0, plug.firmware.size());
		assertEquals("3.25", plug.versionText());
	}

	@Test
	public void newerAppIsOfferedButAnUnsignedDownloadIsRefused() throws Exception {
		plug.version[12] = 30;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		frameActivity f = openPlug();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Raising the server's app version makes checkVersion offer the app update.
		server.appVersion++;
		f.checkVersion();
		phone.settle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(f.getString(R.string.newappmsg), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		phone.settle();
		File apk = new File(phone.app.getFilesDir(), "updata.apk");
		boolean downloaded = false;
		// Polls on the real clock, up to 200 × 50 ms (about 10 s), until the file has appeared and
		// then been deleted.
		for (int i = 0; i < 200 && !(downloaded && !apk.exists()); i++) {
			downloaded |= apk.exists();
			Thread.sleep(50);
		}
		assertTrue(downloaded);
		assertFalse(apk.exists());
		phone.settle();
		// The refused download must start no install, close the progress dialog and toast the
		// failure.
		assertNull(shadowOf(f).getNextStartedActivity());
		assertFalse(progress.isShowing());
		assertEquals("Upgrade failed", ShadowToast.getTextOfLatestToast());
	}
}

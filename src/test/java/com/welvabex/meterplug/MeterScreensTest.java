/*
 * Robolectric tests for each per-plug screen, with every screen built straight from its class
 * rather than through its tab. setUp adds an in-range plug, Lamp, and an out-of-range one, Away,
 * and saves both so the scan keeps them in that order. It then lets the first poll connect Lamp
 * and points config.curMeter at it. open builds a screen and settles its pending work. Assertions
 * read that screen's views and the StandInPlug fields its commands changed.
 */
package com.welvabex.meterplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6-11: a plug's screens, each built as its tab would hold it, against a connected plug. */
@RunWith(RobolectricTestRunner.class)
public class MeterScreensTest {
	private Phone phone;
	private StandInPlug plug;
	private MainActivity main;

	@Before
	public void setUp() {
		phone = new Phone(true);
		plug = phone.addPlug("SATECHIPLUG", "00:11:22:33:44:01", "Lamp", 123456);
		// Price 20 is in hundredths and shows later as a unit cost of 0.20.
		plug.price = 20;
		phone.addPlug("SATECHIPLUG", "00:11:22:33:44:02", "Away", 0).inRange = false;
		phone.app.getSharedPreferences("LightList", Context.MODE_PRIVATE).edit().putString("list",
				"[{\"addr\":\"00:11:22:33:44:01\",\"name\":\"Lamp\"},{\"addr\":\"00:11:22:33:44:02\",\"name\":\"Away\"}]")
				.commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		phone.run(5500);
		// The screens act on the meter at config.curMeter; index 0 is Lamp.
		config.curMeter = 0;
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		phone.settle();
		return a;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View row(Activity a, int listId, int i) {
		ListView list = (ListView) a.findViewById(listId);
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void tapOpensOnlyAConnectedPlug() {
		// Row 1 is Away, which never connected, so tapping it must start nothing.
		row(main, R.id.lightlist, 1).performClick();
		phone.settle();
		assertNull(shadowOf(main).getNextStartedActivity());
		row(main, R.id.lightlist, 0).performClick();
		phone.settle();
		assertEquals(frameActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void livePowerScaleSwitchAndSpinner() {
		sw_powerActivity p = open(sw_powerActivity.class, null);
		phone.run(300);
		View screen = p.getWindow().getDecorView();
		// 123456 mW shows as 123.46. The scale labels go from 50/500 to 100/1000 once the reading
		// grows to 700 W.
		assertEquals("123.46", text(screen, R.id.mainwatt));
		assertEquals("50", text(screen, R.id.scaletext1));
		assertEquals("500", text(screen, R.id.scaletext10));
		plug.powerMw = 700000;
		phone.run(10000);
		assertEquals("100", text(screen, R.id.scaletext1));
		assertEquals("1000", text(screen, R.id.scaletext10));

		p.findViewById(R.id.enablebtn).performClick();
		phone.settle();
		assertFalse(plug.on);
		p.OnGetTestPower(null);
		phone.settle();
		// Only the number of the last command the plug received is checked.
		assertEquals(51, plug.lastCommand);

		// A disconnected meter makes AnalyWatt show the wait indicator in place of the power icon.
		config.lights.get(0).mConnectionState = config.DISCONNECTED;
		p.AnalyWatt();
		assertEquals(View.VISIBLE, p.findViewById(R.id.poswait).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.posicon).getVisibility());
	}

	@Test
	public void energyDayWeekMonthAndCost() {
		// Day is 0+100+…+2300 = 27600 Wh, shown as 27.60 kWh. Week is the last seven daily values,
		// 24000 to 30000, for 189.00 kWh. Month is all thirty, 465 kWh. At 0.20 per unit, that
		// costs 93.00 $.
		for (int i = 0; i < 24; i++) {
			plug.hourly[i] = i * 100;
		}
		for (int i = 0; i < 30; i++) {
			plug.daily[i] = (i + 1) * 1000;
		}
		sw_wattActivity w = open(sw_wattActivity.class, null);
		assertEquals("27.60 kWh", text(w.getWindow().getDecorView(), R.id.cashcost));
		RadioGroup period = (RadioGroup) w.findViewById(R.id.radiotimer);
		period.check(R.id.radio2);
		phone.settle();
		assertEquals("189.00 kWh", text(w.getWindow().getDecorView(), R.id.cashcost));
		period.check(R.id.radio3);
		assertEquals("465.00 kWh", text(w.getWindow().getDecorView(), R.id.cashcost));
		((RadioGroup) w.findViewById(R.id.radiotype)).check(R.id.radio6);
		assertEquals("0.20", text(w.getWindow().getDecorView(), R.id.unitcost));
		assertEquals("93.00 $", text(w.getWindow().getDecorView(), R.id.cashcost));
	}

	/**
	 * The three pickers give the currency, the whole units and the hundredths; the positive button
	 * sends them.
	 */
	private void setCash(sw_wattActivity w, int unit, int whole, int hundredths) {
		w.SetCash(null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) d.findViewById(R.id.unit)).setValue(unit);
		((NumberPicker) d.findViewById(R.id.data1)).setValue(whole);
		((NumberPicker) d.findViewById(R.id.data2)).setValue(hundredths);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
	}

	@Test
	public void setCashSendsPriceAndShowsSuccessButNotZero() {
		sw_wattActivity w = open(sw_wattActivity.class, null);
		// Currency 1 with 1 and 5 means 1.05, which reaches the plug as price 105.
		setCash(w, 1, 1, 5);
		assertEquals(105, plug.price);
		assertEquals(1, plug.currency);
		assertEquals(w.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A zero price is not sent and shows no toast.
		setCash(w, 2, 0, 0);
		assertEquals(105, plug.price);
		assertEquals(1, plug.currency);
		assertNull(ShadowToast.getTextOfLatestToast());
		// one byte carries the hundredths: 2.80 is refused, not sent as 0.24
		setCash(w, 2, 2, 80);
		assertEquals(105, plug.price);
		assertEquals(w.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Packs five 22-byte rule slots into 110 bytes. Byte 0 marks a slot as used, and bytes 17 to
	 * 21 take each record's five values. The assertions below read these as the day byte, then
	 * start hour and minute, then stop hour and minute, with 255 meaning no stop.
	 */
	private static byte[] rules(int[]... records) {
		byte[] r = new byte[110];
		for (int i = 0; i < records.length; i++) {
			r[i * 22] = 1;
			for (int j = 0; j < 5; j++) {
				r[i * 22 + 17 + j] = (byte) records[i][j];
			}
		}
		return r;
	}

	@Test
	public void rulesListedAddedEditedDeleted() {
		// The assertions tie these day bytes to Workdays, Weekend, Every day and Mon,Wed; 0x7f has
		// no 0x80 bit, yet it still lists.
		plug.rules = rules(new int[] {0x80 | 0x3e, 7, 0, 8, 30}, new int[] {0x80 | 0x41, 9, 0, 255, 255},
				new int[] {0x7f, 10, 0, 11, 0}, new int[] {0x80 | 0x0a, 12, 0, 13, 0});
		rulelistActivity list = open(rulelistActivity.class, null);
		phone.run(1600);
		View r0 = row(list, R.id.listrule, 0);
		assertEquals("07:00", text(r0, R.id.starttext));
		assertEquals("08:30", text(r0, R.id.stoptext));
		assertEquals("Workdays", text(r0, R.id.textday));
		assertEquals("Weekend", text(row(list, R.id.listrule, 1), R.id.textday));
		assertEquals(View.GONE, row(list, R.id.listrule, 1).findViewById(R.id.stoptext).getVisibility());
		assertEquals("Every day", text(row(list, R.id.listrule, 2), R.id.textday));
		assertEquals("Mon,Wed", text(row(list, R.id.listrule, 3), R.id.textday));

		list.OnRuleAdd(null);
		ruleeditActivity add = open(ruleeditActivity.class, shadowOf(list).getNextStartedActivity());
		add.OnRuleSave(null);
		phone.settle();
		// The new rule takes the first free slot, 4, at offset 88. Its day byte 0x80 alone shows
		// as Once, and it keeps start hour 6 from the add screen.
		assertEquals(1, plug.rules[88]);
		assertEquals((byte) 0x80, plug.rules[88 + 17]);
		assertEquals(6, plug.rules[88 + 18]);
		assertEquals(list.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
		assertEquals("Once", text(row(list, R.id.listrule, 4), R.id.textday));

		row(list, R.id.listrule, 0).performClick();
		phone.settle();
		ruleeditActivity edit = open(ruleeditActivity.class, shadowOf(list).getNextStartedActivity());
		// Toggling enable on rule 0 clears the 0x80 bit, which leaves 0x3e.
		edit.findViewById(R.id.enablebtn).performClick();
		edit.OnRuleSave(null);
		phone.settle();
		assertEquals(0x3e, plug.rules[17]);

		// a long press by touch opens the menu and not the edit screen too
		View pressed = ((ListView) list.findViewById(R.id.listrule)).getChildAt(1);
		long down = SystemClock.uptimeMillis();
		pressed.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The finger is held past the long-press timeout before being lifted.
		phone.run(ViewConfiguration.getLongPressTimeout() + 100);
		pressed.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		phone.settle();
		assertNull(shadowOf(list).getNextStartedActivity());
		// Item 1 deletes the rule. Later slots shift up, so slot 1 now holds the former slot 2's
		// 0x7f and slot 4 is cleared.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		phone.settle();
		assertEquals(0x7f, plug.rules[22 + 17]);
		assertEquals(0, plug.rules[88]);
	}

	/**
	 * Reads the plug's target from timer bytes 1 to 7: seconds, minutes, hours, day, month from 1,
	 * then a big-endian year. It returns the seconds still to go.
	 */
	private long timerSecondsAhead() {
		Calendar target = Calendar.getInstance();
		byte[] t = plug.timer;
		target.set((t[6] & 0xff) * 256 + (t[7] & 0xff), t[5] - 1, t[4], t[3], t[2], t[1]);
		return (target.getTimeInMillis() - System.currentTimeMillis()) / 1000;
	}

	@Test
	public void timerStartsCountsDownReadsBackAndStops() {
		timerActivity t = open(timerActivity.class, null);
		assertEquals(View.VISIBLE, t.findViewById(R.id.timelayout).getVisibility());
		// 1 h 30 min puts the target 5400 s ahead. Byte 0 is 2 while the timer is set and 0 after
		// OnStop.
		t.number1.setValue(1);
		t.number2.setValue(30);
		t.OnStart(null);
		phone.settle();
		assertEquals(2, plug.timer[0]);
		assertEquals(5400, timerSecondsAhead(), 2);
		phone.run(2000);
		RoundProgressBar ring = (RoundProgressBar) t.findViewById(R.id.roundProgressBar1);
		assertEquals("01:29:57", ReflectionHelpers.getField(ring, "str"));

		// A newly opened screen reads the running timer back from the plug and shows the
		// countdown.
		timerActivity again = open(timerActivity.class, null);
		assertEquals(View.VISIBLE, again.findViewById(R.id.timerlayout).getVisibility());
		String shown = ReflectionHelpers.getField(again.findViewById(R.id.roundProgressBar1), "str");
		assertTrue(shown, shown.startsWith("01:29:"));

		again.OnStop(null);
		phone.settle();
		assertEquals(0, plug.timer[0]);
		assertEquals(View.VISIBLE, again.findViewById(R.id.timelayout).getVisibility());

		// a target past the ends of months of unequal length: the next month's first, or the
		// first of the one after where this month and the next are as long
		Calendar target = Calendar.getInstance();
		int days = target.getActualMaximum(Calendar.DAY_OF_MONTH);
		target.set(Calendar.DAY_OF_MONTH, 1);
		target.add(Calendar.MONTH, 1);
		if (target.getActualMaximum(Calendar.DAY_OF_MONTH) == days) {
			target.add(Calendar.MONTH, 1);
		}
		int year = target.get(Calendar.YEAR);
		plug.timer = new byte[] {2, (byte) target.get(Calendar.SECOND), (byte) target.get(Calendar.MINUTE),
				(byte) target.get(Calendar.HOUR_OF_DAY), 1, (byte) (target.get(Calendar.MONTH) + 1), (byte) (year >> 8), (byte) year};
		timerActivity far = open(timerActivity.class, null);
		// delay is in seconds and must match the target within 2 s, even across month ends.
		assertEquals(timerSecondsAhead(), (long) ReflectionHelpers.getField(far, "delay"), 2);
	}

	@Test
	public void settingsShowRenameLedAndRestore() {
		editActivity e = open(editActivity.class, null);
		assertEquals("3.20", text(e.getWindow().getDecorView(), R.id.fwVer));
		assertEquals("Lamp", text(e.getWindow().getDecorView(), R.id.tname));
		e.OnName(null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("Desk lamp");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
		assertEquals("Desk lamp", plug.name);
		assertEquals("Desk lamp", text(e.getWindow().getDecorView(), R.id.tname));

		// The enable button turns the LED off; OnRestore turns it back on and toasts success.
		e.findViewById(R.id.enablebtn).performClick();
		phone.settle();
		assertFalse(plug.led);

		e.OnRestore(null);
		phone.settle();
		assertTrue(plug.led);
		assertEquals(e.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
	}
}

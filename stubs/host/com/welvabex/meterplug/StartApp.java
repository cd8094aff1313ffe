package com.welvabex.meterplug;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on Robolectric with two stand-in plugs in range and no plug saved, lets
 * it scan, connect and poll, and prints what the main screen lists.
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Phone phone = new Phone(true);
		phone.addPlug("SATECHIPLUG", "00:11:22:33:44:01", "Desk lamp", 12345);
		phone.addPlug("SATECHIPLUG", "00:11:22:33:44:02", "Kettle", 1850000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		phone.run(12000);
		ListView list = (ListView) main.findViewById(R.id.lightlist);
		StringBuilder out = new StringBuilder("\n== main screen ==\n");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.append(String.format("%-12s %12s  switch %s%n",
					((TextView) row.findViewById(R.id.lightname)).getText(),
					((TextView) row.findViewById(R.id.textwatt)).getText(),
					((ToggleButton) row.findViewById(R.id.switchlight)).isChecked() ? "on" : "off"));
		}
		System.err.println(out);
	}
}

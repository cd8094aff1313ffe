package com.welvabex.meterplug;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * The side menu's page: the known plugs by name, a tap opens that plug. Its handler is
 * config.findHandler, and 2002 (scan stopped or a name read) redraws the list. The find button asks
 * the main screen for a scan that adds new plugs.
 */
public class FindActivity extends Fragment {
	private BaseAdapter adapter = null;

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case config.BLE_SCAN_STOP:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scanview, container, false);
		ListView lightview = (ListView) view.findViewById(R.id.lightview);
		adapter = new MyLightList(getActivity(), config.lights, mHandler);
		lightview.setAdapter(adapter);
		config.findHandler = mHandler;
		view.findViewById(R.id.findbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// arg1 0 lets the scan add plugs that are not in the list yet.
				Message msg = new Message();
				msg.what = config.BLE_SCAN_START;
				msg.arg1 = 0;
				config.Mhandler.sendMessage(msg);
			}
		});
		return view;
	}
}

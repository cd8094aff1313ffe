package com.welvabex.meterplug;

import android.content.Context;
import android.widget.EditText;

/**
 * The rename field of editActivity's name dialog.
 */
public class MyEditText extends EditText {
	public MyEditText(Context context) {
		super(context);
	}
}

/*
 * Draws the numeric labels of the chart's vertical axis, one per horizontal grid line, placed with
 * the same config geometry that WattView uses for those lines.
 */
package com.welvabex.meterplug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WattCoordinate extends View{
    private Paint paint = new Paint();
	public WattCoordinate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int i;
		Float num;
    	String str;
        paint.setColor(Color.GRAY);
    	if(config.reslevel == 2){
    		paint.setTextSize(36);
    	}
    	else if(config.reslevel == 1){
    		paint.setTextSize(24);
    	}
    	else{
    		paint.setTextSize(16);
    	}
    	for(i=0;i<config.sect_y+1;i++){
        	// Labels count down from max_y at the top to min_y at the bottom; with min_y 0, max_y
        	// 100 and sect_y 4, i=1 gives 75.
        	num = config.min_y + (config.max_y-config.min_y)*(config.sect_y-i)/config.sect_y;
        	// Values of 10 or more print as whole numbers, smaller ones with three decimals.
        	if(num>=10){
        		str = String.format("%d", num.intValue());
        	}
        	else{
        		str = String.format("%.3f", num);
        	}
        	canvas.drawText(str, 5, config.start_y+ (config.end_y-config.start_y)*i/config.sect_y, paint);
    	}
	}
}

/*
 * Draws a bar chart from static config values: the axes, horizontal grid lines, one vertical line
 * and x label per column, then a filled bar for each entry of lineData.
 */
package com.welvabex.meterplug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WattView extends View{
	
    private Paint paint = new Paint();

	public WattView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int i, j;
    	paint.setAntiAlias(true);// 设置画笔的锯齿效果
    	paint.setColor(Color.WHITE);
    	// Text size grows with reslevel, the same three-way choice WattCoordinate makes.
    	if(config.reslevel == 2){
    		paint.setTextSize(36);
    	}
    	else  if(config.reslevel == 1){
    		paint.setTextSize(26);
    	}
    	else{
    		paint.setTextSize(20);
    	}
    	
    	paint.setColor(Color.GRAY);
        canvas.drawLine( config.start_x, config.end_y, config.max_x*(config.chart_width+config.chart_interval), config.end_y, paint);
        canvas.drawLine( config.start_x, config.start_y, config.start_x, config.end_y, paint);
        for(i=0;i<config.sect_y+1;i++){
            // Grid line i sits at the same height as label i in WattCoordinate, so the labels line
            // up with the lines.
            canvas.drawLine( config.start_x, config.start_y+(config.end_y-config.start_y)*i/config.sect_y, config.max_x*(config.chart_interval), config.start_y+(config.end_y-config.start_y)*i/config.sect_y, paint);
        }
        // The x label is drawn 30 pixels below the baseline, at the left edge of its column.
        for(i=0;i<config.max_x;i++){
        	paint.setColor(Color.rgb(0, 153, 255));
        	canvas.drawText(config.cood_x[i], config.start_x +config.chart_interval*i, config.end_y +30, paint);
        	paint.setColor(Color.GRAY);
        	canvas.drawLine( config.start_x+config.chart_interval*i, config.end_y, config.start_x+config.chart_interval*i, config.start_y, paint);
        }
       
        paint.setColor(Color.rgb(0, 153, 255));
        for(j=0;j<config.max_x;j++){
        // Bar height is lineData[j]/max_y of the plot height: with start_y 0, end_y 400, max_y 100
        // and lineData[j] 50, the bar top is at 200.
        canvas.drawRect(config.start_x + config.chart_interval*j, config.end_y-(config.end_y-config.start_y)*config.lineData[j]/config.max_y, config.start_x + config.chart_interval*j + config.chart_width, config.end_y, paint);
        }
	}
	
}

/*
 * Draws a ring progress indicator with an optional centred label. Its look comes from attributes
 * read once in the constructor, and three setters change the values and ask for a redraw. onDraw
 * paints the background circle, then the progress arc, then the text. All three share one Paint,
 * so each step sets its style, width and colour again.
 */
package com.welvabex.meterplug;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * timerActivity's ring: the full ring in roundColor, the arc for progress/max in
 * roundProgressColor from the top, and the string in the middle. Style STROKE (0) draws the arc as a
 * line, FILL (1) as a sector.
 */
public class RoundProgressBar extends View {
	public static final int STROKE = 0;
	public static final int FILL = 1;
	private Paint paint = new Paint();
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private int max;
	private boolean textIsDisplayable;
	private int style;
	private int progress = 0;
	private String str = "";

	/**
	 * Each attribute falls back to the default shown when the layout leaves it out.
	 */
	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.GRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.rgb(0, 153, 255));
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.rgb(0, 153, 255));
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only the width is used, so the view is laid out square. The radius is pulled in by half
		// the stroke so the ring stays inside; width 200 with roundWidth 5 gives centre 100 and
		// radius 97.5.
		float centre = getWidth() / 2f;
		float radius = centre - roundWidth / 2;
		paint.setAntiAlias(true);
		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		canvas.drawCircle(centre, centre, radius, paint);

		paint.setColor(roundProgressColor);
		RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
		// The max > 0 test avoids a division by zero. For example, progress 25 of 100 sweeps 90
		// degrees clockwise from -90, which is the top.
		if (max > 0 && progress > 0) {
			if (style == FILL) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawArc(oval, -90, 360f * progress / max, true, paint);
			} else {
				canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
			}
		}

		if (textIsDisplayable) {
			// Width 0 and FILL draw the label solid instead of with the ring's thick stroke.
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			// x centres the measured string; adding half the text size to the baseline roughly
			// centres it vertically.
			canvas.drawText(str, centre - paint.measureText(str) / 2, centre + textSize / 2, paint);
		}
	}

	/**
	 * postInvalidate lets these setters be called off the UI thread.
	 */
	public void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	public void setStr(String str) {
		this.str = str;
		postInvalidate();
	}
}

/*
 * Keeps the last 120 samples in a fixed array, shifting every entry one slot left as each new
 * sample lands at the end, and draws them as line segments scaled between a settable minimum and
 * maximum. Both setters call invalidate, so the drawing itself happens on the next onDraw pass.
 */
package ky.labsource.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A scrolling trace: each updateWaveform call appends its samples at the right and the oldest
 * ones scroll out on the left.
 */
public class GraphView extends View {
	private static final int SAMPLES = 120;

	private final short[] mSamples = new short[SAMPLES];
	private int mCount = 0;
	private float mMin = 0.0f;
	private float mMax = 1.0f;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.BLUE);
		mPaint.setStrokeWidth(3.0f);
	}

	public void setMinMaxValue(float min, float max) {
		mMin = min;
		mMax = max;
		invalidate();
	}

	public void updateWaveform(short[] wave) {
		for (short sample : wave) {
			System.arraycopy(mSamples, 1, mSamples, 0, SAMPLES - 1);
			mSamples[SAMPLES - 1] = sample;
			mCount = Math.min(mCount + 1, SAMPLES);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth(), h = getHeight();
		float step = w / (SAMPLES - 1);
		// Only the rightmost mCount slots hold samples, and each segment joins slot i-1 to slot i,
		// so zero or one sample draws nothing and two samples draw one segment.
		for (int i = SAMPLES - mCount + 1; i < SAMPLES; i++) {
			canvas.drawLine((i - 1) * step, y(mSamples[i - 1], h), i * step, y(mSamples[i], h), mPaint);
		}
	}

	private float y(short sample, float h) {
		return h - (sample - mMin) / (mMax - mMin) * h;
	}
}

/*
 * Draws its text as a marquee by hand. init snapshots the text, its pixel width and the view
 * width, and startScroll arms the scroll. onDraw then moves the text one pixel left per frame and
 * invalidates itself so frames keep coming. After repeatTimes passes, drawing falls back to the
 * normal TextView rendering. init must run after setText and before startScroll, because onDraw
 * draws the snapshot, not the live text.
 */
package com.obriNia.android.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 自动滚动的文本：文字从右侧进入、向左移出视图，重复指定次数
 */
public class AutoScrollTextView extends TextView {
	/** 每次重绘移动的像素 */
	private static final float STEP = 1.0f;

	private int repeatTimes = 0;
	private int scrolledTimes = 0;
	private boolean isScrolling = false;
	private String text = "";
	private float textLength = 0;
	private float viewWidth = 0;
	private float offset = 0;

	public AutoScrollTextView(Context context) {
		super(context);
	}

	public void setRepeatTimes(int times) {
		repeatTimes = times;
	}

	/**
	 * 测量文字，视图尚未布局时以屏幕宽度为视图宽度
	 */
	public void init(WindowManager windowManager) {
		text = getText().toString();
		textLength = getPaint().measureText(text);
		viewWidth = getWidth();
		if (viewWidth == 0 && windowManager != null) {
			viewWidth = windowManager.getDefaultDisplay().getWidth();
		}
		offset = 0;
		scrolledTimes = 0;
	}

	public void startScroll() {
		// With repeatTimes still 0, or all passes used up, nothing scrolls and the plain text
		// stays.
		isScrolling = scrolledTimes < repeatTimes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isScrolling) {
			super.onDraw(canvas);
			return;
		}
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		// ascent is negative, so paddingTop minus ascent puts the glyph tops at the top padding.
		float y = getPaddingTop() - paint.ascent();
		canvas.drawText(text, viewWidth - offset, y, paint);
		// With a 480 px view and 120 px of text, a pass ends once offset exceeds 600, when the
		// text's right edge is past the left border.
		offset += STEP;
		// 文字完全移出左边界即完成一次滚动
		if (offset > viewWidth + textLength) {
			offset = 0;
			scrolledTimes++;
			isScrolling = scrolledTimes < repeatTimes;
		}
		// Invalidating from onDraw asks for the next frame; after the last pass it yields one more
		// ordinary draw.
		invalidate();
	}
}

package com.telmemex.isuper.quickcontrol.wheel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import com.telmemex.isuper.quickcontrol.util.iLog;

/**
 * Wheel showing a few items of its adapter with the current one in the middle. A vertical drag
 * moves the current item by one for every item height dragged; a cyclic wheel wraps around.
 */
public class WheelView extends View {
	private static final String TAG = "WheelView";

	/** Rows shown, the current one in the middle */
	private static final int VISIBLE_ITEMS = 5;
	private static final int TEXT_SIZE_SP = 20;
	/**
	 * Milliseconds taken by the snap back after a drag.
	 */
	private static final int JUSTIFY_DURATION = 400;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private Interpolator interpolator;

	// drag offset of the rows from their places, less than one item height
	private int scrollingOffset = 0;
	private float lastTouchedY;
	private ValueAnimator justifyAnimator;

	private Paint itemPaint;
	private Paint currentPaint;
	private Paint linePaint;
	private int defaultItemHeight;

	public WheelView(Context context) {
		super(context);
		initPaints(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	private void initPaints(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				TEXT_SIZE_SP, context.getResources().getDisplayMetrics());
		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(textSize);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		itemPaint.setColor(0xFF999999);

		currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		currentPaint.setTextSize(textSize);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setColor(0xFF000000);

		linePaint = new Paint();
		linePaint.setColor(0xFF33B5E5);
		linePaint.setStrokeWidth(2);

		// Used for measuring and until the view has a height. With 20 sp at density 2, the text is
		// 40 px, an item 80 px, and five rows 400 px plus padding.
		defaultItemHeight = (int) (textSize * 2);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// A new adapter always starts at item 0.
		currentItem = 0;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	/**
	 * Makes index the current item. An index out of range wraps on a cyclic wheel and is ignored
	 * on any other.
	 */
	public void setCurrentItem(int index) {
		// With no adapter, or no items, nothing changes.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (isCyclic) {
				// Java's % keeps the sign of the dividend, hence the added count. With count 24,
				// -1 gives 23 and 25 gives 1.
				index = ((index % count) + count) % count;
			} else {
				return;
			}
		}
		// Setting the item already current keeps any drag offset.
		if (index != currentItem) {
			currentItem = index;
			scrollingOffset = 0;
			invalidate();
		}
	}

	/**
	 * The adapter's text at the current item.
	 */
	public String getCurrentItemValue() {
		// Needs an adapter. With StrericWheelAdapter, an empty array gives null.
		return adapter.getItem(currentItem);
	}

	private String getItemText(int index) {
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			// Rows before the first item or after the last come back null and stay blank on a
			// wheel that is not cyclic.
			if (!isCyclic) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		return adapter.getItem(index);
	}

	private int getItemHeight() {
		if (getHeight() > 0) {
			// Five rows fill the view: 400 px tall gives 80 px rows. Any remainder is left unused.
			return getHeight() / VISIBLE_ITEMS;
		}
		return defaultItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = adapter != null ? adapter.getMaximumLength() : 0;
		// Wide enough for the longest item plus two more digits. With "0" at 22 px and items 2
		// long, that is 88 px plus padding. The cast applies to measureText only.
		int width = (int) currentPaint.measureText("0") * (maxLength + 2)
				+ getPaddingLeft() + getPaddingRight();
		int height = defaultItemHeight * VISIBLE_ITEMS + getPaddingTop()
				+ getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		int centerY = getHeight() / 2;
		float centerX = getWidth() / 2f;

		// The two lines frame the middle row, one item height apart.
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);

		// one more row each side fills the edges while dragging
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			Paint paint = i == 0 ? currentPaint : itemPaint;
			float y = centerY + i * itemHeight + scrollingOffset;
			// ascent is negative and descent positive, so this centres the glyphs on y.
			float baseline = y - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, centerX, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// end() jumps to the final value, so scrollingOffset is 0 before the new drag starts.
			if (justifyAnimator != null) {
				// a new touch puts the rows in place at once
				justifyAnimator.end();
			}
			lastTouchedY = event.getY();
			if (getParent() != null) {
				// Keeps parents such as scroll views from taking the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the whole-pixel part is applied to lastTouchedY, so fractions carry over to the
			// next move.
			int distance = (int) (event.getY() - lastTouchedY);
			if (distance != 0) {
				lastTouchedY += distance;
				doScroll(distance);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			justify();
			break;
		}
		// Consumes every touch, even with no items.
		return true;
	}

	/**
	 * Moves the rows by delta pixels; each whole item height moves the current item by one (a drag
	 * down shows the items before it).
	 */
	private void doScroll(int delta) {
		int itemHeight = getItemHeight();
		int count = adapter.getItemsCount();
		// scrollingOffset is kept below one item height by the steps taken below.
		scrollingOffset += delta;

		// Truncates toward zero: with 80 px items, 170 gives 2 steps, leaving 10; -170 gives -2,
		// leaving -10.
		int steps = scrollingOffset / itemHeight;
		int pos = currentItem - steps;
		if (isCyclic) {
			pos = ((pos % count) + count) % count;
		} else if (pos < 0) {
			// At either end of a wheel that is not cyclic, steps shrink to what is left, so the
			// excess stays in the offset and is then capped.
			steps = currentItem;
			pos = 0;
		} else if (pos >= count) {
			steps = currentItem - count + 1;
			pos = count - 1;
		}

		int offset = scrollingOffset - steps * itemHeight;
		if (!isCyclic) {
			// the first and last items move at most half an item past the middle
			if (pos == 0 && offset > itemHeight / 2) {
				offset = itemHeight / 2;
			} else if (pos == count - 1 && offset < -itemHeight / 2) {
				offset = -itemHeight / 2;
			}
		}
		if (pos != currentItem) {
			iLog.d(TAG, "current item:" + currentItem + " -> " + pos);
			// setCurrentItem zeroes scrollingOffset, which is why offset is worked out first and
			// stored after.
			setCurrentItem(pos);
		}
		scrollingOffset = offset;
		invalidate();
	}

	/**
	 * After a drag, settles on the item nearest the middle and moves the rows back into place.
	 */
	private void justify() {
		int itemHeight = getItemHeight();
		int count = adapter.getItemsCount();
		int offset = scrollingOffset;
		// More than half an item toward the previous row moves to it. With 80 px items, 50 selects
		// the previous item and leaves -30 to animate to 0.
		if (offset > itemHeight / 2 && (isCyclic || currentItem > 0)) {
			setCurrentItem(currentItem - 1);
			offset -= itemHeight;
		} else if (offset < -itemHeight / 2 && (isCyclic || currentItem < count - 1)) {
			setCurrentItem(currentItem + 1);
			offset += itemHeight;
		}
		scrollingOffset = offset;
		// Already in place: no animation.
		if (offset == 0) {
			invalidate();
			return;
		}
		justifyAnimator = ValueAnimator.ofInt(offset, 0);
		justifyAnimator.setDuration(JUSTIFY_DURATION);
		if (interpolator != null) {
			justifyAnimator.setInterpolator(interpolator);
		}
		justifyAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame moves the rows toward 0; with an overshooting interpolator they pass
				// 0 before settling.
				scrollingOffset = (Integer) animation.getAnimatedValue();
				invalidate();
			}
		});
		justifyAnimator.start();
	}
}

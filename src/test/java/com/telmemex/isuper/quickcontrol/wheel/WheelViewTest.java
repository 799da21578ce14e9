/*
 * Checks that vertical drags move a ten-item wheel's current item by whole rows, stopping at the
 * ends unless cyclic and wrapping when cyclic. The wheel is measured and laid out by hand, and the
 * helper feeds it one down event, a move every 10 px, then an up event.
 */
package com.telmemex.isuper.quickcontrol.wheel;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
	private static final int ITEM_HEIGHT = 100; // 5 rows in 500 px

	/** Drags from y to y + dy in 10 px moves. */
	private void drag(WheelView wheel, int y, int dy) {
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
		int step = dy > 0 ? 10 : -10;
		// Moves stop at the last whole 10 px step not past dy. For dy -200 that is twenty moves,
		// -10 through -200.
		for (int moved = step; Math.abs(moved) <= Math.abs(dy); moved += step) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, y + moved, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, y + dy, 0));
	}

	@Test
	public void verticalDragMovesCurrentItem() {
		String[] items = new String[10];
		for (int i = 0; i < items.length; i++) {
			items[i] = "0" + i;
		}
		WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
		wheel.setAdapter(new StrericWheelAdapter(items));
		wheel.setCurrentItem(2);
		wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(5 * ITEM_HEIGHT, View.MeasureSpec.EXACTLY));
		wheel.layout(0, 0, 200, 5 * ITEM_HEIGHT);
		assertEquals("02", wheel.getCurrentItemValue());

		drag(wheel, 400, -2 * ITEM_HEIGHT); // up: the next items come to the middle
		assertEquals("04", wheel.getCurrentItemValue());

		drag(wheel, 100, ITEM_HEIGHT); // down: back one
		assertEquals("03", wheel.getCurrentItemValue());

		// From 03, five rows down would pass 00 by two, so the item stops at 00.
		drag(wheel, 100, 5 * ITEM_HEIGHT); // not cyclic: stops at the first item
		assertEquals("00", wheel.getCurrentItemValue());

		wheel.setCyclic(true);
		// From 00, two rows down wrap through 09 to 08. The next drag, three rows up, goes 09, 00,
		// 01.
		drag(wheel, 100, 2 * ITEM_HEIGHT); // cyclic: wraps past the first item
		assertEquals("08", wheel.getCurrentItemValue());
		drag(wheel, 400, -3 * ITEM_HEIGHT);
		assertEquals("01", wheel.getCurrentItemValue());
	}
}

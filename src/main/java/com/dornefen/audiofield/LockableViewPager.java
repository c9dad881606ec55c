package com.dornefen.audiofield;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by touch can be switched off, e.g. while the editor is opening.
 */
public class LockableViewPager extends ViewPager {

	private boolean isTouchEventEnabled = true;

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchEventEnabled(boolean enabled) {
		isTouchEventEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isTouchEventEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isTouchEventEnabled && super.onTouchEvent(event);
	}
}

package com.norvevia.zdzf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 侧滑菜单的容器：把在子控件上的横向拖动报告给监听者，点击仍交给子控件
 */
public class LayoutRelative extends RelativeLayout {

	private GestureDetector gestureDetector;
	private OnScrollListener onScrollListener;
	// 本次触摸是否已开始横向拖动
	private boolean scrolling = false;

	public LayoutRelative(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					scrolling = true;
					if (onScrollListener != null) {
						onScrollListener.doOnScroll(e1, e2, distanceX, distanceY);
					}
				}
				return false;
			}
		});
		gestureDetector.setIsLongpressEnabled(false);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			scrolling = false;
		}
		gestureDetector.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP && onScrollListener != null) {
			onScrollListener.doOnRelease();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 横向拖动开始后拦截，子控件收到取消，不再当作点击
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrolling;
	}

	/**
	 * 没有子控件接收的触摸也留在这里，拖动照样报告
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}

	public interface OnScrollListener {
		void doOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

		void doOnRelease();
	}
}

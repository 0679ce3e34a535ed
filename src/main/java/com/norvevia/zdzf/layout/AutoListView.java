package com.norvevia.zdzf.layout;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvevia.zdzf.R;

/**
 * 下拉刷新、滑到底部自动加载更多的列表
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * 每页条数，与服务器的分页大小一致
	 */
	private static final int PAGE_SIZE = 15;

	// 手指移动距离与头部露出距离之比
	private static final int RATIO = 3;

	// 头部的状态
	private static final int NONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private View header;
	private ProgressBar refreshing;
	private TextView tip;
	private TextView lastUpdate;
	private ImageView arrow;
	private int headerHeight;

	private View footer;
	private TextView loadFull;
	private TextView noData;
	private TextView more;
	private ProgressBar loading;

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	private int state = NONE;
	private boolean isRecorded;
	private int startY;
	private int firstVisibleItem;
	private boolean isLoading;
	private boolean isLoadFull;
	private long lastUpdated = -1;

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		header = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		refreshing = (ProgressBar) header.findViewById(R.id.refreshing);
		tip = (TextView) header.findViewById(R.id.tip);
		lastUpdate = (TextView) header.findViewById(R.id.lastUpdate);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		setTopPadding(-headerHeight);
		refreshHeader();
		addHeaderView(header, null, false);

		footer = inflater.inflate(R.layout.listview_footer, this, false);
		loadFull = (TextView) footer.findViewById(R.id.loadFull);
		noData = (TextView) footer.findViewById(R.id.noData);
		more = (TextView) footer.findViewById(R.id.more);
		loading = (ProgressBar) footer.findViewById(R.id.loading);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				load();
			}
		});
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * 刷新结束，收起头部（没有刷新时调用也无妨）
	 */
	public void onRefreshComplete() {
		lastUpdated = System.currentTimeMillis();
		state = NONE;
		refreshHeader();
	}

	/**
	 * 加载更多结束（没有加载时调用也无妨），失败时底部恢复为加载更多
	 */
	public void onLoadComplete() {
		isLoading = false;
		loading.setVisibility(View.GONE);
		if (!isLoadFull) {
			showFooter(more);
		}
	}

	/**
	 * 按本次返回的条数决定底部显示：无数据、已全部加载或加载更多
	 */
	public void setResultSize(int resultSize) {
		loading.setVisibility(View.GONE);
		if (resultSize == 0 && rowCount() == 0) {
			isLoadFull = true;
			showFooter(noData);
		} else if (resultSize < PAGE_SIZE) {
			isLoadFull = true;
			showFooter(loadFull);
		} else {
			isLoadFull = false;
			showFooter(more);
		}
	}

	private int rowCount() {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return 0;
		}
		return adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}

	private void showFooter(TextView shown) {
		loadFull.setVisibility(shown == loadFull ? View.VISIBLE : View.GONE);
		noData.setVisibility(shown == noData ? View.VISIBLE : View.GONE);
		more.setVisibility(shown == more ? View.VISIBLE : View.GONE);
	}

	private void load() {
		if (isLoading || isLoadFull || state == REFRESHING || onLoadListener == null) {
			return;
		}
		isLoading = true;
		more.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		onLoadListener.onLoad();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动时底部可见即加载下一页
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			load();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstVisibleItem == 0) {
				isRecorded = true;
				startY = (int) ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			whenMove(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == PULL) {
				state = NONE;
				refreshHeader();
			} else if (state == RELEASE) {
				state = REFRESHING;
				refreshHeader();
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			}
			isRecorded = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void whenMove(MotionEvent ev) {
		if (!isRecorded && firstVisibleItem == 0) {
			isRecorded = true;
			startY = (int) ev.getY();
		}
		if (!isRecorded || state == REFRESHING) {
			return;
		}
		int space = ((int) ev.getY() - startY) / RATIO;
		int oldState = state;
		if (space <= 0) {
			state = NONE;
		} else if (space < headerHeight) {
			state = PULL;
		} else {
			state = RELEASE;
		}
		if (state != NONE) {
			setTopPadding(space - headerHeight);
		}
		if (state != oldState) {
			refreshHeader();
		}
	}

	private void setTopPadding(int topPadding) {
		header.setPadding(header.getPaddingLeft(), topPadding, header.getPaddingRight(), header.getPaddingBottom());
	}

	private void refreshHeader() {
		switch (state) {
		case NONE:
			setTopPadding(-headerHeight);
			tip.setText(R.string.pull_to_refresh);
			refreshing.setVisibility(View.GONE);
			arrow.setVisibility(View.VISIBLE);
			arrow.setRotation(0);
			lastUpdate.setText(updatedText());
			break;
		case PULL:
			tip.setText(R.string.pull_to_refresh);
			arrow.setRotation(0);
			lastUpdate.setText(updatedText());
			break;
		case RELEASE:
			tip.setText(R.string.release_to_refresh);
			arrow.setRotation(180);
			break;
		case REFRESHING:
			setTopPadding(0);
			tip.setText(R.string.refreshing);
			refreshing.setVisibility(View.VISIBLE);
			arrow.setVisibility(View.GONE);
			break;
		}
	}

	private String updatedText() {
		if (lastUpdated == -1) {
			return getContext().getString(R.string.not_updated_yet);
		}
		if (System.currentTimeMillis() - lastUpdated < 60 * 1000) {
			return getContext().getString(R.string.updated_just_now);
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastUpdated));
		return getContext().getString(R.string.updated_at, time);
	}

	/**
	 * 下拉刷新的监听
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * 加载更多的监听
	 */
	public interface OnLoadListener {
		public void onLoad();
	}
}

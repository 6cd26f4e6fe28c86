/*
 * Shows a swipeable full-screen gallery of poster images for one group, fetching each group's list
 * once and caching it by group id. showPosters stores the group and start position, then either
 * renders from listCache at once or sends a PosterListRequest. That request's callback caches the
 * reply and posts message 1, so refreshPosters runs through the handler. The inner adapter takes
 * its items from the cached list, loads each image at screen width and tags each page view with
 * the group id, so pages of another group are rebuilt. Tapping an image or page slides the
 * description bar in or out.
 */
package cn.velnebex.aider.ttpao.page.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.remote.image.ImageLoader;
import cn.velnebex.aider.ttpao.io.remote.promise.callback.ResponseCallback;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.BaseResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.ListResponse;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.TagImage;
import cn.velnebex.aider.ttpao.io.remote.promise.request.PosterListRequest;
import cn.velnebex.aider.ttpao.ui.viewflow.CircleFlowIndicator;
import cn.velnebex.aider.ttpao.ui.viewflow.ViewFlow;
import cn.velnebex.aider.ttpao.ui.widget.DetectImageView;
import cn.velnebex.aider.ttpao.ui.widget.FullScreenDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class TagImageDialog extends FullScreenDialog implements Handler.Callback, View.OnClickListener {
	/** 头图位置指示组件 */
	private CircleFlowIndicator								indicator;
	/**
	 * Slide animations for the description bar, loaded in onCreate and played by toggleListener.
	 */
	private Animation										slideIn;

	private Animation										slideOut;
	/** 头图组件 */
	private ViewFlow										viewFlow;
	/** text view for loading progress */
	private TextView										loadingText;
	/** 重新载入海报图片所需要的海报位置信息 */
	private int												position;
	/** 重新载入海报图片所需要的海报图片的组id */
	long													posterId;
	/**
	 * Built with this dialog as its callback, so message 1 from the request callback runs
	 * refreshPosters on the looper of the thread that constructed the dialog.
	 */
	final Handler	 handler	= new Handler(this);
	/** 海报的描述信息文字组件 */
	private TextView	despText;
	/** 主要海报图的适配器 */
	private TagImageAdapter	       adapter;
	/** 海报列表缓存，以海报组id为键 */
	HashMap<Long, List<TagImage>>	listCache;
	/** 适配器使用的屏幕宽度信息 */
	private int												screenWidth;
	/** 海报所在辅助分级id */
	private long											primaryId;
	private final int										pageSize	= 1;
	private View.OnClickListener										toggleListener;

	public TagImageDialog(final Context context, long primaryId) {
		super(context, R.layout.dialog_view_tagimage, true);

		// Translucent window background drawn behind the gallery.
		getWindow().setBackgroundDrawableResource(R.color.common_transparent_black_bg_color);

		// 获得屏幕信息供后面使用
		Activity activity = (Activity) context;
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels; // 宽度

		// Keyed by group id. Only successful non-null lists are ever stored, so a failed group is
		// requested again next time.
		listCache = new HashMap<Long, List<TagImage>>();

		this.primaryId = primaryId;
	}

	/**
	 * 刷新海报图列表
	 */
	private void refreshPosters() {
		List<TagImage> posters = listCache.get(posterId);

		// A missing or empty list leaves the loading text visible, showing the failure message
		// instead.
		if ((posters == null) || (posters.size() == 0)) {
			loadingText.setText(getContext().getString(R.string.data_load_failed));
		} else {
			loadingText.setVisibility(View.GONE);

			// Items are refilled in place and the same adapter instance is reattached, with the
			// flow starting at the stored position.
			adapter.items.clear();
			for (final TagImage poster : posters) {
				adapter.items.add(poster);
			}
			viewFlow.setAdapter(adapter, position);
			viewFlow.setFlowIndicator(indicator);
			// position must be inside the list, because showDescription reads it with items.get.
			adapter.showDescription(position);
		}
	}

	/**
	 * 展示展示某个具体的海报图对话窗。
	 * 
	 * @param posterType
	 * @param targetPosterId
	 * @param position
	 */
	public final void showPosters(int posterType, long targetPosterId, int position) {
		// The base show comes first; on the first call it runs onCreate, which creates the views
		// and adapter used below.
		super.show();

		// 在刚刚打开窗口的第一幅图的时候就不加载前一个的图片，直接显示默认加载中
		// 只有在切换到新的photopacks id组的时候才刷新列表
		if (loadingText != null) {
			loadingText.setText(getContext().getText(R.string.xlistview_header_hint_loading));
			loadingText.setVisibility(View.VISIBLE);
			// posterId still holds the previous group here, since it is updated only after this
			// block.
			if (posterId != targetPosterId) {
				// 切换photopacks的时候，要清空适配器并重新设置。以避免ViewFlow缓存导致显示错误。
				int itemCount = adapter.items.size();
				adapter.items.clear();
				// Observers are notified only when the list actually held items before clearing.
				if (itemCount > 0) {
					adapter.notifyDataSetChanged();
				}
				viewFlow.setAdapter(adapter);
			}
		}

		this.position = position;
		this.posterId = targetPosterId;

		// No need to reload it at all
		if (listCache.containsKey(posterId)) {
			// A cached group renders immediately with no request.
			refreshPosters();
		} else {
			// Refresh poster list
			PosterListRequest posterListRequest = new PosterListRequest();
			// posterType is sent as the request type.
			posterListRequest.getParams().setGameId(MainApp.getInstance().getGameId()).setPosterId(posterId).setPrimaryId(primaryId)
					.setType(posterType);

			// The reply is cached under the group it was requested for, even if another group
			// is opened before it arrives.
			final long requestedPosterId = posterId;
			posterListRequest.send(new ResponseCallback<ListResponse<TagImage>>() {
				@Override
				public final void onSuccess(BaseResponse result) {
					ListResponse<TagImage> posterListResponse = (ListResponse<TagImage>) result;

					if (posterListResponse != null) {
						if (posterListResponse.list != null) {
							listCache.put(requestedPosterId, posterListResponse.list);
						}
					}

					// 海报列表加载完成
					handler.sendEmptyMessage(1);
				}

				// TODO 处理异常错误的显示
				@Override
				public final void onFailure(Exception e) {
					handler.sendEmptyMessage(1);
				}
			});
		}
	}

	@Override
	public final boolean handleMessage(Message msg) {
		switch (msg.what) {
			// 海报列表加载完成
			case 1:
				refreshPosters();

				break;

			default:
			 break;
		}

		// Returning false lets the Handler's own handleMessage run too; it does nothing here
		// because the Handler is not subclassed.
		return false;
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.id.close_btn:
				// hide keeps the dialog instance, its views and listCache for the next
				// showPosters.
				this.hide();
				break;

			default:
			 break;
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化图片表示所需要的控件组
		viewFlow = (ViewFlow) findViewById(R.id.main_viewflow);
		indicator = (CircleFlowIndicator) findViewById(R.id.bottom_indicator);
		despText = (TextView) findViewById(R.id.botm_desp_text);
		loadingText = (TextView) findViewById(R.id.loading_text);

		findViewById(R.id.close_btn).setOnClickListener(this);

		// 加载动画。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。
		slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_menu_slide_in);
		slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_menu_slide_out);

		// 图片适配器。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。。
		toggleListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (despText.getVisibility() == View.VISIBLE) {
					despText.startAnimation(slideOut);
					despText.setVisibility(View.GONE);
				} else {
					despText.startAnimation(slideIn);
					despText.setVisibility(View.VISIBLE);
				}
			}
		};

		adapter = new TagImageAdapter();

		// Swiping to another page swaps in that page's description.
		viewFlow.setOnViewSwitchListener(new ViewFlow.OnViewSwitchListener() {
			@Override
			public final void onSwitched(int position) {
				adapter.showDescription(position);
			}
		});
	}

	final class TagImageAdapter extends BaseAdapter {
		// 适配器所使用的海报列表数据来源
		public List<TagImage> items = new ArrayList<TagImage>();

		public final void showDescription(int position) {
			TagImage posterVO = items.get(position);
			// A null entry or an empty description clears the bar text.
			if ((posterVO != null) && !TextUtils.isEmpty(posterVO.despWord)) {
				despText.setText(posterVO.despWord);
			} else {
				despText.setText("");
			}
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Ids are just positions, so they change when the list is refilled.
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// A view is rebuilt when none is recycled or when its tag holds another group's id.
			// This keeps pages from an earlier group from being reused. A recycled view is bound
			// to this position's poster, since the flow hands views back at other positions. The
			// tag is set to posterId at the end.
			if ((convertView == null) || ((Long) convertView.getTag()) != posterId) {
				convertView = getLayoutInflater().inflate(R.layout.item_view_tagimg, null);
			}

				final TagImage posterVO = items.get(position);

				if (posterVO == null) {
					return null;
				}

				ImageLoader imageLoader = ImageLoader.getInstance();

				// load image
				final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.loading_progress);
				final DetectImageView imageView = (DetectImageView) convertView.findViewById(R.id.main_image);

				// Only show the bottom description bar if the poster has a
				// description
				if (!TextUtils.isEmpty(posterVO.despWord)) {
					// Only shows the bar; a poster without a description does not hide it here.
					despText.setVisibility(View.VISIBLE);
				}

				imageView.setOnClickListener(toggleListener);
				// Both the image and the page carry the toggle, so a tap anywhere on the page
				// flips the bar.
				convertView.setOnClickListener(toggleListener);

				imageView.setImageChangeListener(new DetectImageView.ImageChangeListener() {
					@Override
					public final void onImageChanged() {
						// The spinner stays until the image view reports an image change.
						progress.setVisibility(View.GONE);
					}
				});

				// Passes the screen width measured in the constructor as the width for this load.
				imageLoader.loadImage(posterVO.imgUrl, imageView, screenWidth);

				convertView.setTag(posterId);
			return convertView;
		}
	}

}

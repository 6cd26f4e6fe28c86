/*
 * Shows a titled list backed by a caller-supplied adapter and item click listener, which must be
 * set before the first show because onCreate binds them once.
 */
package cn.velnebex.aider.ttpao.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.ui.widget.FullScreenDialog;
import cn.velnebex.aider.ttpao.util.DensityUtil;

/**
 * 提供从外部使用Adapter来自定义选择对话窗的功能
 */
public final class SelectDialog extends FullScreenDialog {

	private BaseAdapter			adapter;
	private AdapterView.OnItemClickListener	itemClickListener;
	private ListView			listView;
	/**
	 * Fixed list height used once there are more than three items.
	 */
	private int					listHeightDp	= 219;
	private String				title;
	private TextView			titleView;

	public SelectDialog(final Context context) {
		super(context, R.layout.dialog_select, true);
	}

	/**
	 * 设置列表项的点击监听器。
	 * 
	 * @param listener
	 * @return
	 */
	public final SelectDialog withItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
		return this;
	}

	public final SelectDialog withAdapter(BaseAdapter adapter) {
		this.adapter = adapter;

		return this;
	}

	public final SelectDialog withTitle(String title) {
		this.title = title;

		return this;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listView = (ListView) findViewById(R.id.content_list);

		titleView = (TextView) findViewById(R.id.title_text);

		titleView.setText(title);

		// The adapter must be non-null here, since its count is read just below.
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(itemClickListener);

		// For example, with four items the list becomes 219 dp tall, converted to pixels, and
		// fills the width; with three or fewer the layout's own size stays.
		if (adapter.getCount() > 3) {
			ViewGroup.LayoutParams params = listView.getLayoutParams();

			params.height = DensityUtil.dipToPx(getContext(), listHeightDp);

			params.width = ViewGroup.LayoutParams.MATCH_PARENT;

			listView.setLayoutParams(params);
		}
	}

}

/*
 * Builds a full-screen drop-down popup holding a grid of radio buttons, one per post type from
 * MainApp, and shows or hides it under an anchor view with slide animations. The constructor fills
 * the grid and wires the hide animation so that the popup is dismissed only after the animation
 * ends. A check listener on each button keeps one button checked across the whole grid, records
 * its text and forwards the event to the listener the caller registers. Callers read the current
 * choice through getSelectedText or getSelectedValue, and getSelectedValue returns the type id
 * stored in the checked button's tag.
 */
package cn.velnebex.aider.ttpao.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.io.db.model.PostType;
import cn.velnebex.aider.ttpao.ui.gridlayout.GridLayout;

import java.util.ArrayList;

public final class PosterTypeMenu {
	
	private Context context;
	private int menuType;
	private PopupWindow popup;
	private View anchor;
	private GridLayout gridLayout;
	/**
	 * 所有RadioButton ID生成自增器
	 */
	private int nextId = 1000;
	/**
	 * 照片分类菜单列数
	 */
	private final int columns = 4;
	private CompoundButton.OnCheckedChangeListener checkListener;
	private String selectedText;
	private Animation showAnim;
	private Animation hideAnim;
	
	public PosterTypeMenu(Context context, View anchor, int menuType) {
		this.context = context;
		this.anchor = anchor;
		this.menuType = menuType;
		LinearLayout layout = (LinearLayout) ((Activity)this.context).getLayoutInflater().inflate(R.layout.select_poster_type, null);
		gridLayout = (GridLayout) layout.findViewById(R.id.menu_grid);
		populateItems();
		selectedText = context.getString(R.string.popwin_complex);
		popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                false);
        popup.setAnimationStyle(0);
        showAnim = AnimationUtils.loadAnimation(context, R.anim.top_menu_slide_in);
        hideAnim = AnimationUtils.loadAnimation(context, R.anim.top_menu_slide_out);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation) {
            	// Posting the dismiss runs it on a later pass of the message loop, so the window
            	// is not removed while the animation callback is still running.
            	new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						popup.dismiss();
					}
				});
            }
        });
	}

	/**
	 * When menuType is 10, every type is shown and an "all" entry may be added first. For any
	 * other menuType, only types whose getNeedPermit is 0 get a button. A null list leaves the
	 * grid empty.
	 */
	private void populateItems() {
		ArrayList<PostType> mineTypes = MainApp.getInstance().getPostTypeList();
		if (mineTypes == null) {
			return;
		}
		int itemCount = 0;
		
		if (menuType == 10) {
			boolean hasALL = false;
			for (int i = 0; i < mineTypes.size(); i++) {
				PostType poster = mineTypes.get(i);
				if (poster.getName().equals(context.getString(R.string.popwin_all))) {
					hasALL = true;
					break;
				}
			}
			
			// The name check adds the "all" entry, with type id 1, only when no type in the list
			// already has that name. The entry is inserted into the list that getPostTypeList
			// returned.
			if (!hasALL) {
				PostType item = new PostType();
				item.setName(context.getString(R.string.popwin_all));
				item.setTypeId(1);
				mineTypes.add(0, item);
			}
			
			itemCount = mineTypes.size();
		} else {
			for (PostType mineType : mineTypes) {
				if (mineType.getNeedPermit() == 0) {
					itemCount++;
				}
			}
		}
		
		int lessItemCount;
		if (itemCount < columns) {
			lessItemCount = itemCount;
		} else {
			lessItemCount = columns;
		}
		
		Resources resources = context.getResources();
		int width = resources.getDisplayMetrics().widthPixels;
		float padding =  resources.getDimension(R.dimen.select_type_left_right_padding_offset);
		float hGap = resources.getDimension(R.dimen.select_type_right_margin_offset);
		// The cell width is the screen width minus both side paddings and the gaps of one row,
		// divided by the column count. For example, a width of 1080, a padding of 20, a gap of 10
		// and six items give (1080 - 40 - 30) / 4 = 252.
		int perWidth = (int) ((width - padding * 2 - hGap * (lessItemCount - 1)) / columns);
		
		int index = 0;
		for (PostType mineType : mineTypes) {
			if (menuType == 10 || mineType.getNeedPermit() == 0) {
				RadioButton item = new RadioButton(context);
				item.setButtonDrawable(android.R.color.transparent);
				item.setGravity(Gravity.CENTER);
				item.setTextColor(context.getResources().getColor(R.color.black));
				item.setBackgroundResource(R.drawable.pop_menu_item_bg_selector);
				item.setPadding(5, 0, 5, 0);
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.common_title_text_size));
				item.setSingleLine();
				item.setMaxEms(8);
				item.setText(mineType.getName());
				// Ids count up from nextId, so each button in this menu gets a different id. The
				// check listener tells buttons apart by these ids.
				item.setId(nextId++);
				item.setTag(mineType.getTypeId());
				
				item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Calling setChecked(false) on the other buttons fires this listener again
						// with isChecked false, and that call does nothing. So only the newly
						// checked button updates selectedText and notifies checkListener.
						// Unchecking a button never notifies anyone.
						if (isChecked) {
							for (int i = 0; i < gridLayout.getChildCount(); i++) {
								RadioButton button = (RadioButton) gridLayout.getChildAt(i);
								if (button.getId() != buttonView.getId()) {
									button.setChecked(false);
								} else {
									button.setChecked(true);
								}
							}
							
							selectedText = buttonView.getText().toString();
							if (checkListener != null) {
								checkListener.onCheckedChanged(buttonView, true);
							}
						}
					}
				});
				
				GridLayout.LayoutParams param = new GridLayout.LayoutParams();
				param.height = (int) (perWidth * 0.4520548f);
				param.width = perWidth;
				int rightMargin = (int) resources.getDimension(R.dimen.select_type_right_margin_offset);
				int bottomMargin = (int) context.getResources().getDimension(R.dimen.select_type_bottom_margin_offset);
				if (itemCount < columns) {
					//不足一行时不加marginBottom
					param.setMargins(0, 0, rightMargin, 0);
				} else {
					//如果不是最后一行，则增加marginBottom
					if (index < (itemCount - 1) / columns * columns) {
						param.setMargins(0, 0, rightMargin, bottomMargin);
					} else {
						//最后一行不带marginBottom
						param.setMargins(0, 0, rightMargin, 0);
					}
				}
				
				item.setLayoutParams(param);
				gridLayout.addView(item);
				index++;
			}
		}
	}

	public void toggle() {
		if (popup.isShowing()) {
			// The popup still reports that it is showing until the hide animation ends and the
			// posted dismiss runs. A second toggle during that time starts the hide animation
			// again.
			gridLayout.startAnimation(hideAnim);
		} else {
			popup.showAsDropDown(anchor, 0, 0);
			gridLayout.startAnimation(showAnim);
		}
	}
	
	public void selectByTag(int tag) {
		if (tag != -1) {
			// The tag is boxed to an Integer, and findViewWithTag compares it by equals, so it
			// matches the type id set on a button. A tag of -1, or a tag with no matching button,
			// changes nothing.
			RadioButton checkedButton = (RadioButton)gridLayout.findViewWithTag(tag);
			if (checkedButton != null) {
				checkedButton.setChecked(true);
			}
		}
	}
	
	/**
	 * This must be called after construction, because it only reaches the buttons that already
	 * exist. The listener also goes on the grid and on the popup's root view, so a tap anywhere in
	 * the full-screen popup calls it.
	 */
	public void setItemClickListener(final View.OnClickListener listener) {
		for (int i = 0; i < gridLayout.getChildCount(); i++) {
			gridLayout.getChildAt(i).setOnClickListener(listener);
		}
		
		gridLayout.setOnClickListener(listener);
		popup.getContentView().setOnClickListener(listener);
	}
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.checkListener = listener;
	}
	
	public boolean isShowing() {
		return this.popup.isShowing();
	}

	public void dismiss() {
		if (popup.isShowing()) {
			popup.dismiss();
		}
	}

	/**
	 * This returns the popwin_complex string until a button is checked.
	 */
	public String getSelectedText() {
		return selectedText;
	}

	public int getSelectedValue() {
		// This returns 0 when no button is checked.
		int selectValue = 0;
		for (int i = 0; i < gridLayout.getChildCount(); i++) {
			RadioButton button = (RadioButton) gridLayout.getChildAt(i);
			if (button.isChecked()) {
				selectValue = (Integer) button.getTag();
				break;
			}
		}
		
		return selectValue;
	}
}

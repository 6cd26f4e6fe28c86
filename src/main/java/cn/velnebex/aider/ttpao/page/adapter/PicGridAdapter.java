package cn.velnebex.aider.ttpao.page.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.PostEditPage;

import java.util.ArrayList;

/**
 * Backs a picture grid of EditDataWrapper items, usually followed by one extra "add" cell unless
 * noAddButton is set. The count, getItem and getDataItem all treat that trailing cell as having no
 * data and return null for it. getView shows each picture with a delete button and tags both the
 * button and the image with the position, so the shared deleteListener can tell which item was
 * tapped.
 */
public final class PicGridAdapter extends BaseAdapter {

  ArrayList<PostEditPage.EditDataWrapper> items = new ArrayList<PostEditPage.EditDataWrapper>();

  public ArrayList<PostEditPage.EditDataWrapper> getItems() {
    return items;
  }

  public void removeItem(int index) {
    // Only drops the entry: it neither calls notifyDataSetChanged nor renumbers the items that
    // follow.
    items.remove(index);
  }

  LayoutInflater inflater;
  Context context;

  public PicGridAdapter(Context ctx) {
    this.inflater = LayoutInflater.from(ctx);
    this.context = ctx;
  }

  public void setDeleteListener(View.OnClickListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public void addItem(PostEditPage.EditDataWrapper item) {
    // The index is the list position at the moment of adding, so a third picture gets 2.
    item.setIndex(this.items.size());
    items.add(item);
    notifyDataSetChanged();
  }

  /** 是否去掉“添加”按钮 */
  boolean noAddButton;

  /**
   * The grid is refreshed only when the flag actually changes.
   */
  public void setNoAddButton(boolean noAddButton) {
    if (noAddButton != this.noAddButton) {
      this.noAddButton = noAddButton;
      notifyDataSetChanged();
    }
  }

  public int getItemCount() {
    return items.size();
  }

  public PostEditPage.EditDataWrapper getDataItem(int index) {
    // With the add cell shown and 3 pictures, index 3 is the add cell and returns null; indexes 0
    // to 2 return pictures.
    return (!this.noAddButton && index == getCount() - 1) ? null : this.items.get(index);
  }

  public void clearItems() {
    items.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // With 3 pictures the grid has 4 cells, or 3 when noAddButton is set.
    return noAddButton ? items.size() : items.size() + 1;
  }

  @Override
  public Object getItem(int index) {
    return (!this.noAddButton && index == getCount() - 1) ? null : this.items.get(index);
  }

  @Override
  public long getItemId(int index) {
    return index;
  }

  @Override
  public View getView(int index, View view, ViewGroup parent) {
    PicViewHolder holder;
    if (view == null) {
      holder = new PicViewHolder();

      view = inflater.inflate(R.layout.item_pic_gridview, parent, false);
      holder.deleteBtn = (ImageButton) view.findViewById(R.id.del_btn);
      holder.picImg = (ImageView) view.findViewById(R.id.pic_img);

      view.setTag(holder);
    } else {
      holder = (PicViewHolder) view.getTag();
    }

    // The image width is 52% of the grid's height, so a height of 200 gives 104. The step is
    // skipped before layout, while the height is still 0.
    if (parent.getHeight() > 0) {
      RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) holder.picImg.getLayoutParams();
      params.width = (int) (parent.getHeight() * 0.52f);
    }
    // 显示 添加/删除按钮
    if (noAddButton || index != getCount() - 1) {
      holder.deleteBtn.setVisibility(View.VISIBLE);
      holder.picImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
      holder.picImg.setImageBitmap(items.get(index).getBitmap());
    } else {
      // 铺满控件
      holder.picImg.setScaleType(ImageView.ScaleType.FIT_XY);
      holder.picImg.setImageResource(R.drawable.addpic_cross_icon_selector);
      holder.deleteBtn.setVisibility(View.INVISIBLE);
    }

    // Both tags hold the cell's position, which is how the listener finds the item to remove.
    holder.deleteBtn.setTag(Integer.valueOf(index));
    holder.picImg.setTag(Integer.valueOf(index));
    // The listener is attached on every bind only if one has been set; the add cell's button gets
    // it too but stays hidden.
    if (deleteListener != null) holder.deleteBtn.setOnClickListener(deleteListener);

    return view;
  }

  public static final class PicViewHolder {
    ImageButton deleteBtn;
    public ImageView picImg;
  }

  /**
   * Shared by all delete buttons and set through setDeleteListener; while it is null the buttons
   * do nothing.
   */
  View.OnClickListener deleteListener;
}

package cn.velnebex.aider.ttpao.page.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.AppInfo;

import java.util.ArrayList;

/**
 * Lists package names as rows showing each app's icon, its label followed by "v" and its version
 * name, and an optional channel suffix. Rows are recycled through a GameViewHolder kept in the
 * view's tag. setPkgNames swaps the whole list and refreshes, and the last row hides its divider.
 */
public final class GameListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<String> pkgNames;
	
	public GameListAdapter(Context context, ArrayList<String> pkgNames) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.pkgNames = pkgNames;
	}
	
	/**
	 * Reads the list directly, so a position past the end throws.
	 */
	public String getPkgName(int pos){
		return pkgNames.get(pos);
	}

	public void setPkgNames(ArrayList<String> pkgNames) {
		this.pkgNames = pkgNames;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pkgNames.size();
	}

	@Override
	public Object getItem(int position) {
		return pkgNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids move when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GameViewHolder holder;
		// A new row is inflated only when there is no recycled view; a recycled one carries its
		// holder in the tag.
		if (convertView == null) {
			holder = new GameViewHolder();
			convertView = inflater.inflate(R.layout.item_launch_game, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon_image);
			holder.nameText = (TextView) convertView.findViewById(R.id.game_name_text);
			holder.borderView = convertView.findViewById(R.id.border_view);
			
			convertView.setTag(holder);
		}else {
			holder = (GameViewHolder) convertView.getTag();
		}
		
		//填充内容
		String pkgName = pkgNames.get(position);
		holder.icon.setImageDrawable(
			AppInfo.getIcon(context, pkgName));
		// A label "Game" with version "1.2" becomes "Gamev1.2", with no space before the "v".
		String info=
			AppInfo.getLabel(context, pkgName)
				+ "v"
				+ AppInfo.getVersionName(context, pkgName);
		
		// Each entry is split on a backquote. Entries with fewer than two parts are skipped, and
		// the first entry whose first part ends the package name adds its second part. For
		// example, "abc`X" turns "com.foo.abc" into "...v1.2X".
		String[] channels=context.getResources().getStringArray(R.array.channel_suffix_list);
		for(String item:channels)
		{
			String items[]=item.split("`");
			if (items.length>=2){
				if (pkgName!=null && pkgName.endsWith(items[0])){
					info+=items[1];
					break;
				}
			}
		}

		holder.nameText.setText(info);
		// The divider is set on every bind, so a recycled last row cannot keep a visible border.
		if (position == pkgNames.size()-1) {
			holder.borderView.setVisibility(View.GONE);
		} else {
			holder.borderView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	final class GameViewHolder {
		ImageView icon;
		TextView nameText;
		View borderView;
	}
}

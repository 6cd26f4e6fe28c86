/*
 * Shows a swipeable series of full-page guide images taken from a resource array, one inflated
 * item view per image. initViews builds every page up front, and GuidePageAdapter simply adds and
 * removes those same stored views as the ViewPager asks for them. Only the last page reveals the
 * explore layout, and its button opens the index page with a slide animation and closes the guide.
 */
package cn.velnebex.aider.ttpao.page;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.launch.PageLauncher;

import java.util.ArrayList;

public class UserGuidePage extends Activity implements View.OnClickListener {
	
	private ArrayList<View> guideViews;
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		ViewPager viewPager = new ViewPager(this);
		setContentView(viewPager);
		// Must run before the adapter is made, because the adapter keeps the list reference it
		// receives and would otherwise get null.
		initViews();
		viewPager.setAdapter(new GuidePageAdapter(guideViews));
	}
	
	private void initViews() {
		
		guideViews = new ArrayList<View>();
			  
		LayoutInflater layoutInflater = getLayoutInflater(); 
		
		TypedArray images = this.getResources().obtainTypedArray(
				(R.array.user_guide_images));
		   
		int imagecount = images.length();
		for (int i = 0; i < imagecount; i++) {
			View item = layoutInflater.inflate(R.layout.user_guide_item, null);
			((ImageView)item.findViewById(R.id.image)).setImageDrawable(images.getDrawable(i));
			// Only the final image gets the explore button and listener. With an empty array no
			// page is built, so there is no way out of the guide but the back key.
			if(i == imagecount-1) {
				item.findViewById(R.id.expore_btn).setOnClickListener(this);
				item.findViewById(R.id.expore_layout).setVisibility(View.VISIBLE);
			}
			
			guideViews.add(item);
		}
		// Every drawable has already been read at this point, so the typed array can be returned.
		images.recycle();
	}
	
	protected class GuidePageAdapter extends PagerAdapter {
		
		private ArrayList<View> views;
		
		public GuidePageAdapter(ArrayList<View> views) {
			this.views = views;
		}
		
		@Override
		public int getCount() {
			return views.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the key and the view are the same
			// object.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached; it stays in the list and is added again when the pager
			// comes back to that position.
			container.removeView(views.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}
	}
	
	@Override
	public void onClick(View view) {		
			PageLauncher.startIndexPage(this, 0, false);
			// Called right after starting the next page so that the start uses these slide
			// animations.
			overridePendingTransition(R.anim.right_slide_in,R.anim.left_slide_out);
			finish();		
  }
		
}

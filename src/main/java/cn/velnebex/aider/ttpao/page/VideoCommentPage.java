/*
 * Hosts a "video-comment" BrowserLayer under a header with only a back icon, and passes the
 * "videoId" extra (0 when absent) with fixed section values to setupSections. The back control
 * closes the page.
 */
package cn.velnebex.aider.ttpao.page;

import android.os.Bundle;
import android.view.View;

import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.page.base.BottomInputActivity;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

import java.io.Serializable;

public class VideoCommentPage extends BottomInputActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BrowserLayer browser = new BrowserLayer(this, "video-comment");
		setHeader(getString(R.string.page_title_videocot),
				browser, new int[] {R.drawable.go_back_icon});
		
		long videoId = 0l;
		Serializable idtemp = getIntent().getSerializableExtra("videoId");
		// The extra must be a Long; any other type would fail the cast.
		if(idtemp != null) videoId = ((Long) idtemp).longValue();
		
		setupSections(3, 0, 6, videoId, 0l);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn:			
			finish();
			break;
		}
	}
}

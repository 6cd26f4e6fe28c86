/*
 * Runs a search screen: the user types a query, picks search type 1 or 2 from a popup radio list,
 * and sees results in an embedded browser layer. Past searches are shown as grid buttons that
 * replay the search. onCreate wires the views, loads history from the SearchDao, and builds the
 * adapter and the popup. Both the search button and a history tap go through search(), which
 * stores new type and query pairs, swaps the grid for the result layer, and reloads it. searchType
 * is shared state written by the intent extra, radio changes and history taps, and read by
 * search().
 */
package cn.velnebex.aider.ttpao.page;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.ttpao.MainApp;
import cn.velnebex.aider.ttpao.R;
import cn.velnebex.aider.ttpao.util.DensityUtil;
import cn.velnebex.aider.ttpao.io.db.dao.SearchDao;
import cn.velnebex.aider.ttpao.io.remote.promise.pojo.SearchHistory;
import cn.velnebex.aider.ttpao.page.base.BaseActivity;
import cn.velnebex.aider.ttpao.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SearchPage extends BaseActivity {
    //样式
    private GridView historyGrid; // 多列grid

    //功能模块
    private BrowserLayer resultLayer; // 结果窗体
    private SearchDao historyStore; // 历史记录数据存储模型
    /**
     * Holds 1 or 2 in practice, because both mapping helpers only return those values. It is
     * stored with each history row and passed to the result layer as the "type" extra.
     */
    int searchType; // 搜索类型

    //辅助工具
    private InputMethodManager inputMethodManager; // 输入法管理器

    //控件视图
    private EditText searchEdit; // 搜索框
    ImageButton clearButton; // 清空按钮
    TextView dropSelectText; // 下拉选择框
    PopupWindow dropPopup; // 下拉框列表

    /**
     * 搜索历史记录Adapter
     */
    final class SearchHistoryAdapter extends BaseAdapter {
        /**
         * The list passed in is kept by reference, so positions in the grid are indexes into this
         * same list.
         */
        private ArrayList<SearchHistory> items; // 历史记录列表
        private LayoutInflater inflater; // 产生view的布局生成器
        /**
         * A single listener serves every history button. It finds its entry through the position
         * string stored in the view's tag.
         */
        private View.OnClickListener clickListener; // 历史按钮点击事件

        public SearchHistoryAdapter(Context context, ArrayList<SearchHistory> list) {
            items = list;
            inflater = LayoutInflater.from(context);

            // 历史按钮点击事件
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 找到对应的搜索历史
                    SearchHistory history = items.get(Integer.parseInt((String) v.getTag()));

                    // 模拟输入
                    searchEdit.setText(history.title);
                    // Moves the cursor to the end of the inserted title.
                    searchEdit.setSelection(history.title.length());
                    MobclickAgent.onEvent(SearchPage.this, "search_history");

                    // 切换查询类型
                    searchType = history.type;
                    // The popup's content is the RadioGroup built in onCreate, so dropPopup must
                    // already exist. check() fires the group's change listener only when the id
                    // differs from the current one, and that listener updates the label.
                    RadioGroup view = (RadioGroup) dropPopup.getContentView();
                    view.check(typeToRadioId(searchType));

                    // 启动查询
                    search(history.title);
                }
            };
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null for an empty list or position -1 instead of letting get() throw.
            if (items.size() == 0 || i == -1)
                return null;
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // The grid is passed as parent only so layout params resolve; the view is not
                // attached here.
                view = inflater.inflate(R.layout.item_search_history, historyGrid, false);
            }

            String title = items.get(i).title;
            ((Button) view).setText(title);

            // Recycled views are re-tagged on every bind, so a reused button always points at its
            // current position.
            view.setTag(String.valueOf(i));
            view.setOnClickListener(clickListener);

            return view;
        }
    }

    // 单选按钮ID转换为搜索类型，未知ID时默认为1
    private static int radioIdToType(Integer radioId) {
        // Maps a radio id to a type by index: guide_radio gives 1, poster_radio gives 2. Any other
        // id, including -1 for no selection, falls back to 1.
        List<Integer> list = Arrays.asList(R.id.guide_radio, R.id.poster_radio);
        int index = list.indexOf(radioId);
        return index >= 0 ? new int[] { 1, 2 }[index] : 1;
    }

    /**
     * Inverse of radioIdToType. For example, type 2 is at index 1 and gives poster_radio, while
     * type 5 is not found and gives guide_radio.
     */
    private static int typeToRadioId(Integer searchType) {
        List<Integer> list = Arrays.asList(1, 2);
        int index = list.indexOf(searchType);
        return index < 0 ? R.id.guide_radio : new int[] { R.id.guide_radio, R.id.poster_radio }[index];
    }

    /**
     * 搜索过程
     * 隐藏历史记录控件，显示搜索结果
     */
    public final void search(String query) {
       // The search button trims its input first, so a query of only spaces lands here and nothing
       // is stored.
       if (TextUtils.isEmpty(query)) {
            Toast.makeText(this, getString(R.string.error_search_content_null), Toast.LENGTH_SHORT).show();
        } else {
           // 存储到数据库
           if (!historyStore.exists(searchType, query)) {
                SearchHistory searchHistory = new SearchHistory(searchType, query);
                historyStore.insert(searchHistory);
            }

            // 显示结果，隐藏历史
            if (historyGrid.getVisibility() != View.GONE)
                historyGrid.setVisibility(View.GONE);
            if (resultLayer.getVisibility() != View.VISIBLE)
                resultLayer.setVisibility(View.VISIBLE);

            // 加载结果
            // Put as typed: PageUrls.buildUrl URL-encodes the extras.
            getIntent().putExtra("keyword", query);
            getIntent().putExtra("type", searchType);
            resultLayer.reloadContent();
            // Keeps the keyboard hidden and lets the window resize around the result layer.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * 单击事件
     */
    @Override
    public void onClick(View view) {
        // The ids here are the views registered with this listener in onCreate.
        switch (view.getId()) {
            // 返回
            case R.id.first_mixed_btn:
                finish();
                break;

            // 下拉框切换
            case R.id.drop_select_text:
            case R.id.drop_select_arrow:
                if (dropPopup.isShowing()) {
                    dropPopup.dismiss();
                } else {
                    // Opens the popup under the label, shifted 3dp left and 2 pixels down.
                    dropPopup.showAsDropDown(dropSelectText, DensityUtil.dipToPx(this, -3.0F), 2);
                }
                break;

            // 清除查询
            case R.id.clear_btn:
                MobclickAgent.onEvent(SearchPage.this, "search_clear");
                // Emptying the text fires afterTextChanged, which hides the clear button.
                searchEdit.setText("");
                break;

            // 搜索
            case R.id.search_btn:
                // Closes the keyboard before starting the search.
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                MobclickAgent.onEvent(SearchPage.this, "search_button");
                search(searchEdit.getEditableText().toString().trim());
                break;

            // 其他
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 构建顶部框
        setHeader(MainApp.getInstance().getResources().getString(R.string.page_title_search),
                R.layout.main_search,
                new int[] { R.drawable.go_back_icon });

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 初始化全局变量
        searchEdit = (EditText) findViewById(R.id.search_edit);
        clearButton = (ImageButton) findViewById(R.id.clear_btn);
        resultLayer = (BrowserLayer) findViewById(R.id.search_layer);
        dropSelectText = (TextView) findViewById(R.id.drop_select_text);
        // historyStore has to be set before search() can run, because search() calls exists and
        // insert on it.
        historyStore = MainApp.getInstance().getDataManager().getSearchDao();

        // 历史搜索
        ArrayList<SearchHistory> list = historyStore.getAll();
        historyGrid = (GridView) findViewById(R.id.history_gridview);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Displays at least 720 pixels wide use 4 columns; narrower ones keep the column count
        // from the layout.
        if (metrics.widthPixels >= 720)
            historyGrid.setNumColumns(4);

        SearchHistoryAdapter adapter = new SearchHistoryAdapter(this, list);
        historyGrid.setAdapter(adapter);

        // 初始化视图控件
        clearButton.setOnClickListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);
        dropSelectText.setOnClickListener(this);
        findViewById(R.id.drop_select_arrow).setOnClickListener(this);

        // 搜索框监听
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the box holds text.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else if (clearButton.getVisibility() == View.GONE) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    MobclickAgent.onEvent(SearchPage.this, "search_input");
                }
            }
        });

        // 查询类型的选择框
        RadioGroup rg = (RadioGroup) getLayoutInflater().inflate(R.layout.select_search_type, null);

        Object object = getIntent().getSerializableExtra("selectType");
        // Defaults to type 1 when the extra is absent. The extra must be an Integer, or the cast
        // throws.
        searchType = object == null ? 1 : (Integer) object;

        int radioId = typeToRadioId(searchType);
        // Checking before the change listener is attached means the initial selection logs no
        // event.
        rg.check(radioId);

        dropSelectText.setText(((RadioButton) rg.findViewById(radioId)).getText());
        // The popup is focusable, and together with setOutsideTouchable this lets a touch outside
        // dismiss it.
        dropPopup = new PopupWindow(rg, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        dropPopup.setBackgroundDrawable(new BitmapDrawable());
        dropPopup.setAnimationStyle(R.style.PopupAnimation);
        dropPopup.setOutsideTouchable(true);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Closes the popup first, then sets searchType and the label from the chosen
                // button.
                dropPopup.dismiss();
                searchType = radioIdToType(checkedId);
                dropSelectText.setText(((RadioButton) group.findViewById(checkedId)).getText());

                //统计搜索不同类型的用户量
                HashMap<String, String> map = new HashMap<String, String>();
                // Type 2 is logged as "posts"; every other type is logged as "news".
                if (searchType == 2) {
                    map.put("type", "posts");
                } else {
                    map.put("type", "news");
                }
                MobclickAgent.onEvent(SearchPage.this, "search_type", map);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 关闭下拉框
        if (dropPopup != null) {
            dropPopup.dismiss();
        }

    }

}

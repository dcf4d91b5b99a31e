/*
 * Lets the user pick a product category to add a device. The catalog is JSON, either passed in by
 * a parent page or read from a cached per-channel file. Picking an entry with children opens the
 * category list page again for those children, and a leaf entry starts a scan-code or add-guide
 * page chosen by its addType prefix. A search box filters a flat category list that a background
 * thread loads, and handleMsg reloads the list or closes the page when messages arrive. The search
 * panel and the category list swap visibility, and back presses close the search before the page.
 */
package com.rennoza.steward.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.R;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.DeviceConfig;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.adapter.CategorySearchResultAdapter;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择产品种类
 */
public class CategoryListActivity extends BaseActivity implements
        OnItemClickListener, OnClickListener {
    public static final String DEVICE_MODEL = "device_model";
    public static final String DEVICE_MODEL_NAME = "device_model_name";
    /**
     * Intent key for a child catalog sent as a JSON array string; onItemClick sets it when an
     * entry has children.
     */
    public static final String DATA_JSON = "data_json";
    private static final String TAG = CategoryListActivity.class.getSimpleName();

    public static final int MODE_ADD_SCAN = 1;
    public static final int MODE_ADD_CATEGORY = 2;
    public static final int MODE_ADD_GUIDE=3;
    public static final int MODE_DEFAULT = 4;

    /**
     * Non-null only when a parent passed a child catalog; it also makes getView use the second row
     * layout.
     */
    protected String dataJson = null;
    /**
     * Read from the "oper_type" extra (default MODE_DEFAULT) and passed on to each page opened
     * from the list or the scan button.
     */
    protected int operType;
    /**
     * Read from the "deviceConfigType" extra (default 1); a value of 2 keeps only the catalog
     * entries whose model gives error code 10010 from DeviceConfig.
     */
    protected int deviceConfigType;
    /**
     * Backs CategoryAdapter, which reads this field on every call, so replacing it changes what
     * the adapter reports; it stays null while no catalog has been loaded.
     */
    protected JSONArray categoryArray;
    private BaseAdapter adapter;
    private ListView categoryListView;
    private View backImg;
    private View scanCodeButton;
    private TextView titleText;
    private View bleRefreshImg;
    private View searchEditRootLayout;
    private View searchRootLayout;
    private ClearEditText searchEdit;
    private RecyclerView searchResultList;
    /**
     * Filled by the thread started in processLogic; while it is null, typing yields no results.
     */
    private List<Category> allCategories;
    private CategorySearchResultAdapter searchResultAdapter;
    private View topBar;

    /**
     * One list reused for every search; the watcher clears and refills it on each text change.
     */
    private List<Category> searchResults = new ArrayList<>();


    @Override
    protected void findViewById() {
        topBar = findViewById(R.id.top);
        searchEditRootLayout = findViewById(R.id.search_edit_root_layout);
        titleText = (TextView) findViewById(R.id.title);
        backImg = findViewById(R.id.back_img);
        categoryListView = (ListView) findViewById(R.id.category_list);
        scanCodeButton = findViewById(R.id.btn_scan_code);
        searchRootLayout = findViewById(R.id.search_root_layout);
        bleRefreshImg = findViewById(R.id.img_ble_reflesh);
        searchEdit = findViewById(R.id.edit_search);
        searchResultList = findViewById(R.id.rv_search);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_category_list);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            // Each message code picks one handler; 2017 and 2018 share handleDataMessage and
            // differ only in the isLocal flag.
            case 3032:
                finishIfDeviceAdded(msg, true);
                break;
            case 2018:
                handleDataMessage(msg, false);
                break;
            case 2017:
                handleDataMessage(msg, true);
                break;
            case 3014:
                finishIfFlagged(msg, true);
                break;
            case 3022:
                finishOnMessage(msg);
                break;
        }
    }

    @Override
    protected void setListener() {
        categoryListView.setOnItemClickListener(this);
        categoryListView.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        backImg.setOnClickListener(this);
        scanCodeButton.setOnClickListener(this);
        bleRefreshImg.setOnClickListener(this);
        // Gaining focus swaps the category list and action buttons for the search panel; losing
        // focus changes nothing, so only closeSearch brings the list back.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Adds 20 dp of right padding to the search row while searching; closeSearch
                    // sets it back to zero.
                    searchEditRootLayout.setPadding(0, 0, CommonUtils.dpToPx(AppContext.context, 20), 0);
                    searchRootLayout.setVisibility(View.VISIBLE);
                    categoryListView.setVisibility(View.GONE);
                    bleRefreshImg.setVisibility(View.GONE);
                    scanCodeButton.setVisibility(View.GONE);
                }
            }
        });
        searchEdit.addTextChangedListener(searchTextWatcher);
    }

    @Override
    protected void processLogic() throws Exception {
        // 设置顶部状态栏和标题
        ImmersionBar.setTitleBar(this, topBar);
        titleText.setText(R.string.title_activity_addDevice);
        operType = getIntent().getIntExtra("oper_type",
                MODE_DEFAULT);
        deviceConfigType = getIntent().getIntExtra("deviceConfigType",
                1);

        // A passed child catalog is shown directly; otherwise the top-level catalog comes from the
        // cached file through initData.
        dataJson = getIntent().getStringExtra(DATA_JSON);
        if (dataJson != null) {
            LogUtils.logError(TAG, dataJson);
            categoryArray = new JSONArray(dataJson);
            adapter = new CategoryAdapter();
            categoryListView.setAdapter(adapter);
        } else {
            initData();
        }
        // The filter runs after the adapter is set, and the result still shows because the adapter
        // reads categoryArray live. If initData found no cache, categoryArray is null and the
        // filter is skipped; handleDataMessage applies the same filter on reload. Example: of
        // three entries, where A's model gives 10010, B's gives another code and C has no "model",
        // only A is kept.
        if (deviceConfigType == 2) {
            JSONArray tempArray = new JSONArray();
            if (categoryArray != null) {
                for (int i = 0; i < categoryArray.length(); i++) {
                    if (categoryArray.getJSONObject(i).has("model")) {
                        int errorCode = DeviceConfig
                                .getErrorCode(categoryArray.getJSONObject(i)
                                        .getString("model"));
                        if (errorCode == 10010) {
                            tempArray.put(categoryArray.getJSONObject(i));
                        }
                    }
                }
                categoryArray = tempArray;
            }
        }

        /**
         * 初始化搜索结果列表
         */
        searchResultAdapter = new CategorySearchResultAdapter(null);
        searchResultList.setLayoutManager(new LinearLayoutManager(this));
        searchResultList.setAdapter(searchResultAdapter);
        searchResultAdapter.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                LogUtils.logInfo(TAG, "点击搜索到的 ：" + searchResultAdapter.getItem(position).getName());
                // position indexes the search adapter, not categoryArray, so the Category object
                // itself is opened.
                openCategory(searchResultAdapter.getItem(position));
            }
        });

        /**
         * 搜索前，获取全部的分类信息到 allCategories。；
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread; searches typed before this assignment finishes find
                // nothing.
                allCategories = com.garrevan.base.ProductCatalog.getInstance().getFlatCategories();
            }
        }).start();

    }

    private void initData() {
        // The catalog sits at products/<appChannel>/<appChannel>.json in the cache. If that file
        // is missing, a download is started and categoryArray stays null with no adapter, so the
        // list is empty for now.
        final String catalogName = AppConfig.appChannel + ".json";
        String catalogCacheDir = "products" + File.separator + AppConfig.appChannel;
        if (!ImageStorageUtils.isCachedFileExists(catalogCacheDir, catalogName)) {
            com.garrevan.base.ProductCatalog.getInstance().downloadCategoryZip();
        } else {
            // Entries pass through filterJsonByFlag with flag 1, and the adapter is created only
            // when the result is non-null.
            categoryArray = CommonUtils.filterJsonByFlag(ImageStorageUtils
                    .readCachedJsonArray(catalogCacheDir, catalogName), 1);
            if (categoryArray != null) {
                adapter = new CategoryAdapter();
                categoryListView.setAdapter(adapter);
            }
        }
    }

    /**
     * When isLocal is true, it re-reads the same cached catalog as initData and rebuilds the
     * adapter. When false, it expects msg.obj to be a String or null and toasts it unless it is
     * empty.
     */
    protected void handleDataMessage(Message msg, boolean isLocal) {
        if (isLocal) {
            final String catalogName = AppConfig.appChannel + ".json";
            String catalogCacheDir = "products" + File.separator + AppConfig.appChannel;
            categoryArray = CommonUtils.filterJsonByFlag(ImageStorageUtils
                    .readCachedJsonArray(catalogCacheDir, catalogName), 1);
            if (categoryArray != null) {
                // Same deviceConfigType 2 filter as processLogic, but optJSONObject and optString
                // make a malformed entry be skipped instead of throwing.
                if (deviceConfigType == 2) {
                    JSONArray tempArray = new JSONArray();
                    for (int i = 0; i < categoryArray.length(); i++) {
                        JSONObject item = categoryArray.optJSONObject(i);
                        if (item != null && item.has("model")
                                && DeviceConfig.getErrorCode(item.optString("model")) == 10010) {
                            tempArray.put(item);
                        }
                    }
                    categoryArray = tempArray;
                }
                adapter = new CategoryAdapter();
                categoryListView.setAdapter(adapter);
            }
        } else {
            String strData = (String) msg.obj;
            if (!TextUtils.isEmpty(strData)) {
                CommonUtils.showShortToast(strData);
            }
        }

    }


    protected void finishOnMessage(Message msg) {
        finish();
    }

    /**
     * Finishes only when isFinish is true, msg.obj is a JSONObject, and DeviceManager2 finds a
     * device for its "did" value; a missing "did" is looked up as an empty string.
     */
    protected void finishIfDeviceAdded(Message msg, boolean isFinish) {
        if (isFinish && msg.obj instanceof JSONObject) {
            JSONObject jsobj = (JSONObject) msg.obj;
            if (DeviceManager2.getInstance().findDevice(
                    jsobj.optString("did")) != null) {
                finish();
            }
        }
    }

    /**
     * Ignores the message content and finishes whenever isFinish is true, which handleMsg always
     * passes.
     */
    protected void finishIfFlagged(Message msg, boolean isFinish) {
        if (isFinish) {
            finish();
        }
    }

    @Override
    protected void initImmersionBar() {
        // Tints the status bar with the title color; onItemClick may later destroy and null this
        // bar.
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarColor(R.color.bg_title).init();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        try {
            // position indexes categoryArray directly, which matches the list because
            // CategoryAdapter returns entries in array order.
            JSONObject jobj = categoryArray.getJSONObject(position);
            // An entry with "children" drills down: it opens the "app_category_list" page with the
            // children array as DATA_JSON plus both modes, and this page stays open.
            if (jobj.has("children")) {
                Intent intent = AppPages.createIntent("app_category_list");
                intent.putExtra(CategoryListActivity.DATA_JSON, jobj.getJSONArray("children").toString());
                intent.putExtra("oper_type", operType);
                intent.putExtra("deviceConfigType", deviceConfigType);
                startActivity(intent);
                // After the child page starts, the immersion bar is destroyed and nulled, so later
                // uses here must check it for null.
                if (mImmersionBar != null) {
                    mImmersionBar.destroy();
                    mImmersionBar = null;
                }
            } else {
                // Leaf entries route by addType prefix: "2001" opens the scan page, "0021" opens
                // it with modelId as deviceModel, and any other value opens the add guide,
                // including a missing addType, which reads as an empty string. Both scan routes
                // finish this page, while the guide route keeps it open.
                if (jobj.optString("addType").startsWith("200")) {
                    Intent intent = AppPages
                            .createIntent("app_scan_code");
                    intent.putExtra("oper_type", operType);
                    intent.putExtra("deviceConfigType",
                            deviceConfigType);
                    startActivity(intent);
                    finish();
                } else if (jobj.optString("addType").startsWith("002")) {
                    Intent intent = AppPages
                            .createIntent("app_scan_code");
                    intent.putExtra("oper_type", operType);
                    intent.putExtra("deviceConfigType",
                            deviceConfigType);
                    intent.putExtra("deviceModel", jobj.optString("modelId"));
                    startActivity(intent);
                    finish();
                }
                else {
                    Intent intent=AppPages.createIntent("app_add_guide");
                    intent.putExtra("deviceModel", jobj.optString(
                            "modelId"));
                    intent.putExtra("device_model_name", jobj.optString(
                            "name"));
                    intent.putExtra("oper_type", operType);
                    intent.putExtra("deviceConfigType", deviceConfigType);
                    // deviceConfigFrom is 1 here, as in openCategory.
                    intent.putExtra("deviceConfigFrom", 1);
                    startActivity(intent);
                }
            }

        } catch (JSONException e) {
            // A JSONException, such as one from a position without an object, is only logged, and
            // no page opens.
            e.printStackTrace();
        }

    }

    /**
     * Maps categoryArray to rows; it is attached only when categoryArray is non-null, since
     * getCount dereferences it.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categoryArray.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return categoryArray.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each inflated row keeps its ViewHolder in the view tag, so its six child views are
            // looked up once and reused when the row is recycled.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(RootActivity.context,
                        R.layout.category_list_item, null);
                holder.categoryName = (TextView) convertView
                        .findViewById(R.id.category_name);
                holder.catalogImg = (ImageView) convertView
                        .findViewById(R.id.catalog_img);
                holder.catalogLayout = (RelativeLayout) convertView
                        .findViewById(R.id.catalog_layout);
                holder.catalogLayout1 = (RelativeLayout) convertView
                        .findViewById(R.id.catalog_layout1);
                holder.categoryName1 = (TextView) convertView
                        .findViewById(R.id.category_name1);
                holder.catalogImg1 = (ImageView) convertView
                        .findViewById(R.id.catalog_img1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Drawable drawable = null;
            String category = null;
            String categoryImg = null;
            // getString throws on a missing key, so a missing "icon" leaves both values null,
            // while an icon with no "name" leaves only category null.
            try {
                JSONObject obj = categoryArray.getJSONObject(position);
                categoryImg = obj.getString("icon");
                category = obj.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Icons load from products/<appChannel>/images/<icon>; if the load returns null, the
            // image background is left as it was.
            if (!TextUtils.isEmpty(categoryImg)) {
                String cacheDir = "products" + File.separator
                        + AppConfig.appChannel + File.separator + "images";
                drawable = ImageStorageUtils.loadCachedDrawable(cacheDir,
                        categoryImg);
            }
            // A child catalog (dataJson set) uses the second layout and a top-level list uses the
            // first; exactly one of the two is visible in each row.
            if (dataJson != null) {
                holder.catalogLayout1.setVisibility(View.VISIBLE);
                holder.catalogLayout.setVisibility(View.GONE);
                if (drawable != null) {
                    CommonUtils.setBackgroundCompat(holder.catalogImg1, drawable);
                }
                if (category != null) {
                    holder.categoryName1.setText(category);
                }
            } else {
                holder.catalogLayout1.setVisibility(View.GONE);
                holder.catalogLayout.setVisibility(View.VISIBLE);
                if (category != null) {
                    holder.categoryName.setText(category);
                }
                if (drawable != null) {
                    CommonUtils.setBackgroundCompat(holder.catalogImg, drawable);
                }
            }

            return convertView;
        }

        class ViewHolder {
            public TextView categoryName1;
            public ImageView catalogImg1;
            public TextView categoryName;
            public ImageView catalogImg;
            public RelativeLayout catalogLayout;
            public RelativeLayout catalogLayout1;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the scan page with only the two modes and no device model, unlike a leaf
            // entry.
            case R.id.btn_scan_code:
                Intent intent = null;
                intent = AppPages.createIntent("app_scan_code");
                intent.putExtra("oper_type", operType);
                intent.putExtra("deviceConfigType", deviceConfigType);
                startActivity(intent);
                break;
            case R.id.btn_fun1:
                CommonUtils.showShortToastRes(R.string.no_develop);
                break;
            // The back icon first closes an open search and finishes the page only when no search
            // was showing.
            case R.id.back_img:
                if (!closeSearch()) {
                    finish();
                }
                break;
            // Opens the "app_ble_device_search" page without extras.
            case R.id.img_ble_reflesh:
                startActivity(AppPages.createIntent("app_ble_device_search"));
                break;
        }
    }


    private SimpleTextWatcher searchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            searchResults.clear();
            if (allCategories == null) {
                return;
            }
            for (Category category : allCategories) {
                if (category.getName() != null)
                    if (category.getName().contains(text)) {
                        searchResults.add(category);
                    }
            }
            // setList runs even with zero matches, so the panel shows an empty list.
            searchResultAdapter.setList(searchResults);
        }
    };

    /**
     * 关闭搜索框
     *
     * @return 表示是否关闭搜索框， 如果没搜索框为打开状态，那么返回false，让父类调用正常方法。
     */
    private boolean closeSearch() {
        // isShown is true only when the panel and all its ancestors are visible, so a false value
        // means the page handles back itself.
        if (searchRootLayout.isShown()) {
            searchEditRootLayout.setPadding(0, 0, 0, 0);
            searchRootLayout.setVisibility(View.GONE);
            categoryListView.setVisibility(View.VISIBLE);
            bleRefreshImg.setVisibility(View.VISIBLE);
            scanCodeButton.setVisibility(View.VISIBLE);
            // The text is cleared before searchResults, because clearing it can fire the watcher
            // and refill the list with every named category.
            searchEdit.getText().clear();
            hideKeyboard();
            // Dropping focus after hiding the keyboard is harmless here, since the focus listener
            // acts only on gaining focus.
            searchEdit.clearFocus();
            searchResults.clear();

            return true;
        }
        return false;
    }

    /**
     * Routes a search result the way onItemClick routes a leaf entry: a type starting with "200"
     * or "002" opens the scan page, and any other type, null included, opens the add guide.
     * Example: type "0025" fails the "200" test, matches "002" and opens the scan page. Unlike
     * onItemClick, it always sends MODE_DEFAULT, adds deviceAddType, omits deviceConfigType and
     * leaves this page open.
     */
    private void openCategory(Category category) {
        boolean hasScan = false;
        String modelPrefixs = "200,002";
        String[] models = modelPrefixs.split(",");
        for (String model : models) {
            if (category.getType() != null && category.getType().startsWith(model)) {
                hasScan = true;
                break;
            }
        }
        Intent intent;
        if (hasScan) {
            intent = AppPages
                    .createIntent("app_scan_code");
        } else {
            intent = AppPages.createIntent("app_add_guide");
        }
        intent.putExtra("oper_type", MODE_DEFAULT);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceAddType", category.getType());
        intent.putExtra("deviceConfigFrom", 1);
        startActivity(intent);

    }

    @Override
    public void onBackPressed() {
        if (!closeSearch()) {
            super.onBackPressed();
        }
    }
}

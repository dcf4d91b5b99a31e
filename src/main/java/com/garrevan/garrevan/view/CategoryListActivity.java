/*
 * Lists device categories so the user can pick one to add, from a JSON array passed in the
 * launching intent (a sub-level) or from a cached per-channel catalog file (the top level).
 * Tapping a row either reopens this activity on that category's "children" array or sends the user
 * to the scan-code or add-guide page, depending on the category's addType prefix. The `categories`
 * field is shared by the list adapter, the click handler and the message handlers, and list
 * positions index straight into it. A separate search mode filters a flat category list that a
 * background thread loads, and shows the hits in a RecyclerView.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.baseapp.R;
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
 * The activity is its own item-click and click listener; setListener registers it on the list and
 * the header buttons.
 */
public class CategoryListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = CategoryListActivity.class.getSimpleName();

    private ListView listView;
    private View backButton;
    private View scanCodeButton;
    private View bleRefreshButton;
    private View searchRootLayout;
    private View searchEditRootLayout;
    private ClearEditText searchEditText;
    private View topView;

    private TextView titleView7;
    private RecyclerView searchRecyclerView;

    /**
     * Created only once `categories` is non-null, because CategoryAdapter.getCount dereferences
     * that array.
     */
    private BaseAdapter adapter;

    /**
     * Values carried in the "oper_type" extra. OPER_TYPE_DEFAULT is the fallback when the intent
     * has none, and openCategory always sends it.
     */
    public static final int OPER_TYPE_ADD = 1;
    public static final int OPER_TYPE_EDIT = 2;
    public static final int OPER_TYPE_CONFIG = 3;

    public static final int OPER_TYPE_DEFAULT = 4;
    public static final String EXTRA_DEVICE_MODEL = "device_model";
    public static final String EXTRA_DEVICE_MODEL_NAME = "device_model_name";
    /**
     * Extra holding a parent category's "children" array as a JSON string. When it is present,
     * this instance is a sub-level and rows use the alternate layout.
     */
    public static final String EXTRA_DATA_JSON = "data_json";
    protected int operType;
    protected int deviceConfigType;

    /**
     * Backing data for the list rows and onItemClick, indexed by list position. It is replaced as
     * a whole rather than edited, and it is null until a source provides it.
     */
    protected JSONArray categories;
    /**
     * Non-null only at a sub-level. CategoryAdapter.getView checks it to choose which row layout
     * to show.
     */
    protected String dataJson = null;

    private CategorySearchResultAdapter searchResultAdapter;

    /**
     * Assigned by the thread started in processLogic. While it is still null, typing clears
     * searchResults but does not push anything to the search adapter.
     */
    private List<Category> allCategories;
    /**
     * One list reused on every keystroke and handed back to the search adapter each time.
     */
    private final List<Category> searchResults = new ArrayList<>();

    /**
     * Matches by case-sensitive substring through String.contains. For example, "Cam" matches
     * "Camera" but not "camera", and empty text matches every category whose name is non-null.
     */
    private final SimpleTextWatcher searchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchResults.clear();
            if (allCategories != null) {
                for (Category category : allCategories) {
                    if (category.getName() != null) {
                        if (category.getName().contains(s)) {
                            searchResults.add(category);
                        }
                    }
                }
                searchResultAdapter.setList(searchResults);
            }
        }
    };

    /**
     * Reads the cached catalog at products/<channel>/<channel>.json. If that file is absent, it
     * only starts the download and leaves the list empty; handleResult fills the list when the
     * success message arrives.
     */
    private void initData() {
        String filename = AppConfig.appChannel + ".json";
        String path = "products" + File.separator + AppConfig.appChannel;

        // 判断是否有缓存
        if (!ImageStorageUtils.isCachedFileExists(path, filename)) {
            ProductCatalog.getInstance().downloadCategoryZip();
        } else {
            // 有缓存则使用缓存文件并刷新
            categories = CommonUtils.filterJsonByFlag(ImageStorageUtils.readCachedJsonArray(path, filename), 1);

            if (categories != null) {
                adapter = new CategoryAdapter();
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    protected void findViewById() {
        topView = findViewById(R.id.top);
        searchEditRootLayout = findViewById(R.id.search_edit_root_layout);
        titleView7 = findViewById(R.id.title);
        backButton = findViewById(R.id.back_img);
        listView = findViewById(R.id.category_list);
        scanCodeButton = findViewById(R.id.btn_scan_code);
        searchRootLayout = findViewById(R.id.search_root_layout);
        bleRefreshButton = findViewById(R.id.img_ble_reflesh);
        searchEditText = findViewById(R.id.edit_search);

        searchRecyclerView = findViewById(R.id.rv_search);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 2017:
                handleResult(msg, true);
                break;
            case 2018:
                handleResult(msg, false);
                break;
            case 3022:
                handleFinish(msg);
                break;
            case 3032:
                handleDeviceAdded(msg, true);
                break;
            case 3014:
                handleFinishIf(msg, true);
                break;
            default:
                break;
        }

    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        // Light status-bar text, and the bar adjusts for the soft keyboard so the search field
        // stays usable.
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true, 51).init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_category_list);
    }

    @Override
    public void onBackPressed() {
        if(!hideSearch()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_scan_code) {
            // The scan page receives the same operation and config type that this page was opened
            // with.
            Intent intent = AppPages.createIntent("app_scan_code");
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_fun1) {
            CommonUtils.showShortToastRes(R.string.no_develop);
        } else if (v.getId() == R.id.back_img) {
            // The header back button follows the same rule as the system back key.
            if(!hideSearch()){
                finish();
            }
        } else if (v.getId() == R.id.img_ble_reflesh) {
            Intent intent = AppPages.createIntent("app_ble_device_search");
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject category = categories.getJSONObject(position);
            if (category.has("children")) {
                // Drilling down starts a new instance of this activity with the children array and
                // the same operation extras. This one stays on the back stack.
                Intent intent = AppPages.createIntent("app_category_list");
                intent.putExtra(EXTRA_DATA_JSON, category.getJSONArray("children").toString());
                intent.putExtra("oper_type", operType);
                intent.putExtra("deviceConfigType", deviceConfigType);
                startActivity(intent);
                // Releases this page's bar handling before the child page sets up its own.
                if (mImmersionBar != null) {
                    mImmersionBar.destroy();
                    mImmersionBar = null;
                }
            } else {
                // optString returns "" for a missing addType, so no prefix matches and the tap
                // falls through to the guide. For example, "2001" opens the scan page with no
                // model, "0021" opens it with modelId, and "1003" opens the guide.
                if (category.optString("addType").startsWith("200")) {
                    Intent intent = AppPages.createIntent("app_scan_code");
                    intent.putExtra("oper_type", operType);
                    intent.putExtra("deviceConfigType", deviceConfigType);
                    startActivity(intent);
                    // In both scan branches this page finishes, so back from the scan page does
                    // not return here.
                    finish();
                } else if (category.optString("addType").startsWith("002")) {
                    Intent intent = AppPages.createIntent("app_scan_code");
                    intent.putExtra("oper_type", operType);
                    intent.putExtra("deviceConfigType", deviceConfigType);
                    intent.putExtra("deviceModel", category.optString("modelId"));
                    startActivity(intent);
                    finish();
                } else {
                    // The guide branch keeps this page open, passes the model id and display name,
                    // and marks deviceConfigFrom as 1.
                    Intent intent = AppPages.createIntent("app_add_guide");
                    intent.putExtra("deviceModel", category.optString("modelId"));
                    intent.putExtra(EXTRA_DEVICE_MODEL_NAME, category.optString("name"));
                    intent.putExtra("oper_type", operType);
                    intent.putExtra("deviceConfigType", deviceConfigType);
                    intent.putExtra("deviceConfigFrom", 1);
                    startActivity(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void processLogic() throws Exception {
        titleView7.setText(R.string.title_activity_addDevice);


        ImmersionBar.setTitleBar(this, topView);
        // When the extras are missing, operType defaults to OPER_TYPE_DEFAULT and deviceConfigType
        // defaults to 1.
        operType = getIntent().getIntExtra("oper_type", OPER_TYPE_DEFAULT);
        deviceConfigType = getIntent().getIntExtra("deviceConfigType", 1);
        dataJson = getIntent().getStringExtra(EXTRA_DATA_JSON);

        // The passed-in JSON takes priority, and the cache is read only at the top level. An
        // invalid JSON string makes the JSONArray constructor throw out of processLogic.
        if (dataJson != null) {
            LogUtils.logError(TAG, dataJson);
            categories = new JSONArray(dataJson);
            adapter = new CategoryAdapter();
            listView.setAdapter(adapter);
        } else {
            // 判断是否有分类缓存
            initData();
        }

        // For config type 2, this keeps only entries that have a "model" whose
        // DeviceConfig.getErrorCode equals 10010; entries without "model" are dropped. The adapter
        // reads the `categories` field on each call, so rows and clicks then use the filtered
        // array.
        if (deviceConfigType == 2) {
            JSONArray jsonArray = new JSONArray();
            if (categories != null) {
                for (int i = 0; i < categories.length(); i++) {
                    if (categories.getJSONObject(i).has("model")) {
                        if (DeviceConfig.getErrorCode(categories.getJSONObject(i).getString("model")) == 10010) {
                            jsonArray.put(categories.getJSONObject(i));
                        }
                    }
                }
                categories = jsonArray;
            }
        }

        // Starts with no list. The text watcher supplies results later.
        searchResultAdapter = new CategorySearchResultAdapter(null);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchRecyclerView.setAdapter(searchResultAdapter);
        // A tapped search hit is routed by openCategory, not by onItemClick, because hits are
        // Category objects and not JSON entries.
        searchResultAdapter.setOnItemClickListener((adapter1, view, position) -> {
            LogUtils.logInfo(TAG, "点击搜索到的 ：" + searchResultAdapter.getItem(position).getName());
            openCategory(searchResultAdapter.getItem(position));
        });

        // Loads the flat category list off the main thread. Until the assignment completes, search
        // finds nothing.
        new Thread(new Runnable(){
            @Override
            public void run() {
                allCategories = ProductCatalog.getInstance().getFlatCategories();
            }
        }).start();

    }

    @Override
    protected void setListener() {
        listView.setOnItemClickListener(this);
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        backButton.setOnClickListener(this);
        scanCodeButton.setOnClickListener(this);
        bleRefreshButton.setOnClickListener(this);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the search field swaps the category list and the scan/Bluetooth buttons
                // for the results panel, with 20dp of right padding. hideSearch reverses each of
                // these changes.
                if (hasFocus){
                    searchEditRootLayout.setPadding(0, 0, CommonUtils.dpToPx(AppContext.context, 20), 0);
                    searchRootLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    bleRefreshButton.setVisibility(View.GONE);
                    scanCodeButton.setVisibility(View.GONE);
                }
            }
        });
        searchEditText.addTextChangedListener(searchTextWatcher);
    }

    /**
     * Renders `categories` by position, reading the outer field on every call rather than keeping
     * its own copy.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categories.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return categories.get(position);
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
            CategoryViewHolder viewHolder;
            // Each row view is inflated once. Its child views are looked up once and kept in the
            // tag for reuse.
            if (convertView == null) {
                viewHolder = new CategoryViewHolder();
                convertView = View.inflate(context, R.layout.category_list_item, null);
                viewHolder.catalogName = convertView.findViewById(R.id.category_name);
                viewHolder.catalogIcon = convertView.findViewById(R.id.catalog_img);
                viewHolder.catalogLayout = convertView.findViewById(R.id.catalog_layout);

                viewHolder.catalogLayout1 = convertView.findViewById(R.id.catalog_layout1);
                viewHolder.catalogName1 = convertView.findViewById(R.id.category_name1);
                viewHolder.catalogIcon1 = convertView.findViewById(R.id.catalog_img1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CategoryViewHolder) convertView.getTag();
            }

            String name = null;
            String iconPath = null;
            // The icon is read before the name, so an entry without "icon" also leaves the name
            // null, and both the icon and the text update are skipped.
            try {
                JSONObject category = categories.getJSONObject(position);
                iconPath = category.getString("icon");
                name = category.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Drawable d = null;
            if (!TextUtils.isEmpty(iconPath)) {
                // Icons come from products/<channel>/images, next to the cached catalog file.
                String path = "products" + File.separator + AppConfig.appChannel + File.separator + "images";
                d = ImageStorageUtils.loadCachedDrawable(path, iconPath);
            }

            // Sub-level pages show the second row layout and hide the first; the top level does
            // the opposite.
            if (dataJson != null) {
                viewHolder.catalogLayout1.setVisibility(View.VISIBLE);
                viewHolder.catalogLayout.setVisibility(View.GONE);
                if (d != null) {
                    CommonUtils.setBackgroundCompat(viewHolder.catalogIcon1, d);
                }
                if (name != null) {
                    viewHolder.catalogName1.setText(name);
                }
            } else {
                viewHolder.catalogLayout1.setVisibility(View.GONE);
                viewHolder.catalogLayout.setVisibility(View.VISIBLE);
                if (name != null) {
                    viewHolder.catalogName.setText(name);
                }
                if (d != null) {
                    CommonUtils.setBackgroundCompat(viewHolder.catalogIcon, d);
                }
            }

            return convertView;
        }

        class CategoryViewHolder {
            public ImageView catalogIcon;
            public TextView catalogName;
            public RelativeLayout catalogLayout;
            public RelativeLayout catalogLayout1;
            public TextView catalogName1;
            public ImageView catalogIcon1;
        }

    }

    /**
     * On success, this reloads the cache exactly as initData does, which is how the first download
     * reaches the list. On failure, msg.obj is cast to String and shown as a toast only when it is
     * non-empty.
     */
    protected void handleResult(Message msg, boolean isSuccess) {
        if (isSuccess) {
            String filename = AppConfig.appChannel + ".json";
            String path = "products" + File.separator + AppConfig.appChannel;
            categories = CommonUtils.filterJsonByFlag(ImageStorageUtils.readCachedJsonArray(path, filename), 1);
            if (categories != null) {
                adapter = new CategoryAdapter();
                listView.setAdapter(adapter);
            }
        } else {
            String errorMessage = (String) msg.obj;
            if (!TextUtils.isEmpty(errorMessage)) {
                CommonUtils.showShortToast(errorMessage);
            }
        }
    }

    protected void handleFinish(Message msg) {
        finish();
    }

    protected void handleDeviceAdded(Message msg, boolean isSuccess){
        // Closes this page only when msg.obj is a JSONObject whose "did" value DeviceManager2 can
        // find.
        if (isSuccess && msg.obj instanceof JSONObject) {
            JSONObject josnObject = (JSONObject) msg.obj;
            if (DeviceManager2.getInstance().findDevice(josnObject.optString("did")) != null) {
                finish();
            }
        }
    }

    protected void handleFinishIf(Message msg, boolean isSuccess) {
        // Every call from handleMsg passes true, so a 3014 message always finishes this page.
        if (isSuccess) {
            finish();
        }
    }

    /**
     * Applies the same prefix rule as onItemClick to a Category bean. Unlike that path, it always
     * sends OPER_TYPE_DEFAULT, adds the raw type as deviceAddType, and does not finish this page.
     */
    private void openCategory(Category category) {
        // 添加方式以这些前缀开头时走扫码页面
        String[] configTypes = ("200,002").split(",");
        String addType = category.getType();
        boolean isScan = false;
        for (String configType : configTypes) {
            // A null type matches no prefix, so that category opens the add guide.
            if (addType != null && addType.startsWith(configType)) {
                isScan = true;
                break;
            }
        }
        Intent intent;
        if (isScan) {
            intent = AppPages.createIntent("app_scan_code");
        } else {
            intent = AppPages.createIntent("app_add_guide");
        }
        intent.putExtra("oper_type", OPER_TYPE_DEFAULT);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceAddType", category.getType());
        intent.putExtra("deviceConfigFrom", 1);
        startActivity(intent);
    }

    /**
     * Returns true only when the search panel was on screen and has now been closed, which lets
     * the back handlers decide whether to leave. Clearing the text fires the watcher once more,
     * and the later searchResults.clear() empties the list the adapter was given.
     */
    private boolean hideSearch(){
        if (searchRootLayout.isShown()){
            searchEditRootLayout.setPadding(0, 0, 0, 0);
            searchRootLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            bleRefreshButton.setVisibility(View.VISIBLE);
            scanCodeButton.setVisibility(View.VISIBLE);
            searchEditText.getText().clear();
            hideKeyboard();
            searchEditText.clearFocus();
            searchResults.clear();
            return true;
        }
        return false;
    }

}

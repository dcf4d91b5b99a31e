/*
 * Collects a user's registration details on one screen and hands them to the next registration
 * page. The area comes from a three-level province/city/district picker or from a location fix,
 * and the community is typed with suggestions. The suggestions are filtered from a list fetched
 * again for each chosen district. Name, contact, purchase channel and an order number are also
 * collected; the order number is required only for some channels. Results of asynchronous calls
 * arrive as Handler messages in handleRootMsg, and every step writes into one shared
 * UserRegDetailInfo. On a valid submit that object is placed in RegionCache.sUserRegDetailInfo
 * before the next page starts.
 */
package com.rennoza.steward.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.bryant.editlibrary.BSearchEdit;
import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.DataCallback;
import com.rennoza.steward.PickerDataHelper;
import com.rennoza.steward.R;
import com.rennoza.steward.RegionCache;
import com.rennoza.steward.bean.CommunityInfo;
import com.rennoza.steward.bean.UserRegDetailInfo;
import com.garrevan.base.LocationService;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.scene.bean.City;
import com.ixritec.scene.bean.District;
import com.ixritec.scene.bean.Province;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One onClick handles the area row and its arrow, the channel row and its arrow, submit, and
 * add-community, switching on view id.
 */
public class RegUserInfoDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag passed to every LogUtils call in this activity.
     */
    private String tag = RegUserInfoDetailActivity.class.getSimpleName();
    private TextView titleView4;
    Context context;
    private TextView areaView;
    private EditText addressEdit;
    private View areaArrowView;
    private View submitButton;
    /**
     * These stay -1 until a picker confirm or a location result sets them. getSavedLanguage
     * indexes RegionCache lists with them, so it must only run after all three are assigned.
     */
    int provinceIndex = -1;
    int cityIndex = -1;
    int districtIndex = -1;
    private View addCommunityView;
    private EditText communityEdit, userNameEdit, userContactEdit;
    /**
     * Null until handleRootMsg receives message 90018. Submit refuses to proceed while it is null,
     * and the suggestion watcher does nothing while it is null or empty.
     */
    private List<CommunityInfo> communityInfoList;
    private BSearchEdit communitySearchEdit;
    private UserRegDetailInfo userRegDetailInfo;
    /**
     * Kept index-aligned with the names passed to setSearchList, so a clicked suggestion position
     * maps straight to its CommunityInfo.
     */
    private List<CommunityInfo> matchedCommunities = new ArrayList<>();
    /**
     * One-shot switch: set false before the field's text is changed in code so the next run of
     * communityTextWatcher skips filtering. The watcher sets it back to true on every change.
     */
    private boolean filterEnabled = true;

    private TextView buyByView;
    private View buyByArrowView;
    private View orderFormLayout;
    private EditText orderFormEdit;
    /**
     * Pending choice inside the channel dialog. It is reset each time the dialog opens and only
     * reaches buyByView and userRegDetailInfo when confirm is pressed.
     */
    private String buyChannel;

    /**
     * Held in a field so reopening the dialog can dismiss one that is still showing.
     */
    private Dialog buyByDialog;

    /**
     * Stopped by locationListener after it handles a result of location type 161.
     */
    private LocationService locationService;

    // 由于添加小区后需要异步调用
    // 保存一下当前正在操作的小区名，等添加成功的毁掉的时候再使用
    private String pendingCommunityName;

    /**
     * Binds every view field; all other methods here dereference these fields.
     */
    @Override
    protected void findViewById() {
        super.findViewById();
        titleView4 = (TextView) findViewById(R.id.title);
        areaView = (TextView) findViewById(R.id.tv_area);
        addressEdit = (EditText) findViewById(R.id.address);
        areaArrowView = findViewById(R.id.img_area);
        submitButton = findViewById(R.id.submit);
        addCommunityView = findViewById(R.id.tv_add_community);
        communityEdit = (EditText) findViewById(R.id.edit_community);
        userNameEdit = (EditText) findViewById(R.id.edit_user_name);
        userContactEdit = (EditText) findViewById(R.id.edit_user_contact);
        buyByView = (TextView) findViewById(R.id.tv_buy_by);
        buyByArrowView = findViewById(R.id.img_buy_by);
        orderFormLayout = findViewById(R.id.order_form_layout);
        orderFormEdit = (EditText) findViewById(R.id.edit_order_form);
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarColor(R.color.bg_title)
                .keyboardEnable(true, 51)
                .init();
    }

    @Override
    protected void loadViewLayout() {
        super.loadViewLayout();
        setContentView(R.layout.activity_reg_user_info);
        ListViewHelper.setTransparentStatusBar(this);
    }

    /**
     * Dispatches asynchronous results by msg.what. 90018 carries the community list, 90020 carries
     * the new community id after an add, 90021 carries an add-failure message, and 90019 carries a
     * message that is only toasted.
     */
    @Override
    protected void handleRootMsg(Message msg) {
        super.handleRootMsg(msg);
        switch (msg.what) {
            case 90018:
                // Unchecked cast: msg.obj must be a List of CommunityInfo for this code.
                List<CommunityInfo> list = (List<CommunityInfo>) msg.obj;
                setCommunityList(list);
                break;
            case 90020:
                closeDialog();
                // Turned off before setText so the watcher does not pop up suggestions for the
                // name that was just added.
                filterEnabled = false;
                communityEdit.setText(pendingCommunityName);
                // Moves the cursor to the end of the inserted name; guarded because
                // pendingCommunityName may not have been set.
                if (pendingCommunityName != null) {
                    communityEdit.setSelection(pendingCommunityName.length());
                }
                // msg.obj must be an Integer here; it is unboxed into the village id.
                userRegDetailInfo.setVillageId((Integer) msg.obj);
                userRegDetailInfo.setVillageName(pendingCommunityName);
                //调用一下接口，更新小区信息
                DataCallback.getCommunityList(
                        userRegDetailInfo.getProvinceId(),
                        userRegDetailInfo.getCityId(),
                        userRegDetailInfo.getDistrictId());
                // Re-evaluated because the community field now has text.
                updateSubmitState();
                break;
            case 90021:
                // Closes the wait dialog opened by the add-community confirm before showing the
                // error.
                String message = (String) msg.obj;
                closeDialog();
                CommonUtils.showShortToast(message);
                break;
            // Only toasts; unlike 90020 and 90021 this case does not close the wait dialog.
            case 90019:
                String s = (String) msg.obj;
                CommonUtils.showShortToast(s);
                break;
            default:
                break;
        }
    }

    /**
     * Enables submit only when area, community, name and contact are all non-empty, plus the order
     * number while its layout is shown. Example: all four filled and channel mendian, so
     * orderFormLayout is GONE and submit is enabled with an empty order number.
     */
    private void updateSubmitState() {
        boolean selectArea = !TextUtils.isEmpty(areaView.getText());
        boolean selectCommunity = !TextUtils.isEmpty(communityEdit.getText());
        boolean inputUserName = !TextUtils.isEmpty(userNameEdit.getText());
        boolean inputUserContact = !TextUtils.isEmpty(userContactEdit.getText());

        boolean hasValue;

        // 选做的项目
        // 表单是否显示
        boolean isOrderFormShown = orderFormLayout.isShown();

        if (isOrderFormShown) {
            // 此时订单输入框必填
            hasValue = selectArea
                    && selectCommunity
                    && inputUserName
                    && inputUserContact
                    && !TextUtils.isEmpty(orderFormEdit.getText());
        } else {
            // 订单编号不是必填
            hasValue = selectArea
                    && selectCommunity
                    && inputUserName
                    && inputUserContact;
        }
        // Only toggles the button; onClick re-checks every field itself before leaving the page.
        submitButton.setEnabled(hasValue);
    }

    /**
     * Creates the UserRegDetailInfo that every later step fills and sets its default channel. It
     * also attaches the community suggestion popup to communityEdit.
     */
    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, findViewById(R.id.top));
        super.processLogic();
        context = this;
        titleView4.setText(R.string.input_reg_detail_info);
        // A fresh object per activity creation; picker, community, channel and submit steps all
        // write into this same instance.
        userRegDetailInfo = new UserRegDetailInfo();
        // 默认采购渠道 京东
        userRegDetailInfo.setBuyChannel(getString(R.string.jingdong));

        // The fields are cleared before communityTextWatcher is attached, so this clearing runs no
        // filtering.
        communityEdit.setText("");
        userNameEdit.setText("");
        userContactEdit.setText("");

        //小区名称搜索联想输入功能（搜索列表：从接口获取，每选择一个省、市、区时均调用接口一次）
        communityEdit.addTextChangedListener(communityTextWatcher);
        communitySearchEdit = new BSearchEdit(this,communityEdit, 200);
        communitySearchEdit.b(false);
        communitySearchEdit.d(R.drawable.bedit_popup_bg); // 设置后台背景
        communitySearchEdit.e(ContextCompat.getColor(this,R.color.white)); // 弹出界面背景颜色
        communitySearchEdit.a();
        // position indexes matchedCommunities, which was filled in the same order as the names
        // list. The bounds check keeps a stale position from throwing if the lists were rebuilt.
        communitySearchEdit.setTextClickListener(new BSearchEdit.d() {
            @Override
            public void a(int position, String itemName) {
                communityEdit.setText(itemName);
                communityEdit.setSelection(itemName.length());
                if(position < matchedCommunities.size())
                {
                    userRegDetailInfo.setVillageId(matchedCommunities.get(position).getId());
                    userRegDetailInfo.setVillageName(itemName);
                }
                filterEnabled = false;
                // Recomputed because the community field now holds the chosen name.
                updateSubmitState();
            }
        });
    }

    @Override
    protected void setListener() {
        super.setListener();
        areaView.setOnClickListener(this);
        areaArrowView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        addCommunityView.setOnClickListener(this);
        buyByView.setOnClickListener(this);
        buyByArrowView.setOnClickListener(this);
        // Blocks typing a community until an area is chosen, because the suggestion list depends
        // on the chosen district.
        communityEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (TextUtils.isEmpty(areaView.getText())) {
                    CommonUtils.showShortToastRes(R.string.tip_input_area);
                    // 返回true表示消费了点击事件
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Each of the four text fields re-runs updateSubmitState on every change, so the button
        // tracks the form live.
        userNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        userContactEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This is a second watcher on communityEdit besides communityTextWatcher; both run on each
        // change.
        communityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        orderFormEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 显示省市区 三级联动的选择框
     */
    private void showAreaPicker() {

        // Builds the three-level picker dialog. Each picker's tag holds an Integer busy state: 0
        // means settled, 1 is set while its value is changing, and 3 makes confirm report a failed
        // request. Confirm proceeds only when the pickers read as settled.
        final Dialog dialog = new Dialog(context, R.style.all_dialog);

        dialog.setContentView(R.layout.dialog_picker_area_detail);
        TextView cancelView = (TextView) dialog.findViewById(R.id.cancel);
        TextView confirmView = (TextView) dialog.findViewById(R.id.confirm);
        //三级联动
        NumberPicker provincePicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        NumberPicker cityPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
        NumberPicker districtPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker3);
        provincePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止键盘弹出
        cityPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        districtPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //获取窗口对象及参数对象
        Window dialogWindow = dialog.getWindow();
        // Without a window the method returns before show(), so no picker appears.
        if (dialogWindow == null) {
            return;
        }
        //设置对话框位置
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.y = 0;
        dialogWindow.setAttributes(attributes);
        //显示对话框
        dialog.show();

        // Listeners and tags are set after show() but in the same UI-thread call, so no click or
        // scroll can arrive before they exist.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The casts require every tag to be an Integer; the setTag calls below guarantee
                // that before any click.
                int provinceIsScroll = (int) provincePicker.getTag();
                int cityIsScroll = (int) cityPicker.getTag();
                int districtIsScroll = (int) districtPicker.getTag();
                // A failure state on the province or district picker keeps the dialog open with a
                // toast.
                if (provinceIsScroll == 3 || districtIsScroll == 3) {
                    CommonUtils.showShortToast("数据请求失败");
                    return;
                }
                // On success the picker values are used directly as list indices. setPickerValues
                // always sets min 0, so value n is the n-th entry of the province, city or
                // district list.
                if (provinceIsScroll == 0 && cityIsScroll == 0 && provinceIsScroll == 0) {
                    dialog.dismiss();
                    //获取省市区索引值
                    provinceIndex = provincePicker.getValue();
                    cityIndex = cityPicker.getValue();
                    districtIndex = districtPicker.getValue();
                    getSavedLanguage();
                } else {
                    CommonUtils.showShortToast("稍等一下");
                }
            }
        });
        // A single empty entry gives each picker a valid range of 0..0 until the province data
        // loads.
        setPickerValues(provincePicker, new String[]{""}, 0);
        setPickerValues(cityPicker, new String[]{""}, 0);
        setPickerValues(districtPicker, new String[]{""}, 0);
        provincePicker.setTag(0);
        cityPicker.setTag(0);
        districtPicker.setTag(0);
        // The province and city listeners get the activity and the pickers they must refill; they
        // reach the private fill methods through the static access methods below.
        provincePicker.setOnValueChangedFinishListener(new ThreePickerListener(this, provincePicker, cityPicker, districtPicker));
        cityPicker.setOnValueChangedFinishListener(new TwoPickerListener(this, cityPicker, provincePicker, districtPicker));
        districtPicker.setOnValueChangedFinishListener(new NumberPicker.OnValueChangeFinishListener() {
            @Override
            public void onValueChangeFinish(NumberPicker picker, int oldVal) {
                // Settling the district picker clears its busy mark. The province and city pickers
                // are cleared by their listener classes.
                districtPicker.setTag(0);
            }
        });
        //三个滚动控件正在滚动 监听
        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Any value change marks the picker busy until its finish listener resets the tag.
                provincePicker.setTag(1);
            }
        });
        cityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                cityPicker.setTag(1);
            }
        });
        districtPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                districtPicker.setTag(1);
            }
        });

        // 获取基础省级行政区域列表
        PickerDataHelper.loadProvinces(context, new ThreePickerInitCallback(this, provincePicker, cityPicker, districtPicker,confirmView));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_area:
            case R.id.img_area:
                showAreaPicker();
                break;
            case R.id.tv_buy_by:
            case R.id.img_buy_by:
                showBuyByDialog();
                break;
            case R.id.submit:
                // Checks run in order and the first failure shows its toast and stops: network,
                // area (empty or still the select_area text), community, name, contact, then a
                // loaded community list.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                } else if (TextUtils.isEmpty(areaView.getText().toString()) || areaView.getText().toString().equals(getString(R.string.select_area))) {
                    CommonUtils.showShortToastRes(R.string.user_reg_area_not_null);
                } else if (TextUtils.isEmpty(communityEdit.getText().toString())) {
                    CommonUtils.showShortToastRes(R.string.user_reg_community_not_null);
                } else if (TextUtils.isEmpty(userNameEdit.getText().toString())) {
                    CommonUtils.showShortToastRes(R.string.user_reg_name_not_null);
                } else if (TextUtils.isEmpty(userContactEdit.getText().toString())) {
                    CommonUtils.showShortToastRes(R.string.user_reg_contact_not_null);
                } else if(communityInfoList == null) {
                    CommonUtils.showShortToastRes(R.string.tip_can_not_get_community_info);
                } else {
                    String buyByName = buyByView.getText().toString();
                    // The check uses the channel text shown in buyByView. The order number is
                    // required when that text equals the jingdong, tianmao or douyin string
                    // resource.
                    if((getString(R.string.jingdong).equals(buyByName) || getString(R.string.tianmao).equals(buyByName) || getString(R.string.douyin).equals(buyByName)) && TextUtils.isEmpty(orderFormEdit.getText())) {
                        // 如果输入了是京东，天猫，抖音渠道 订单编号不为空
                        CommonUtils.showShortToastRes(R.string.hit_input_order_form_num);
                    } else {
                        // The typed community must equal a name in the latest list exactly. The
                        // first match's id replaces any id set by a suggestion click; for example,
                        // text not in the list leads to the can-not-get-community toast.
                        boolean validCommunity = false;
                        String currentCommunityText = communityEdit.getText().toString();
                        for(CommunityInfo communityInfo : communityInfoList) {
                            if(currentCommunityText.equals(communityInfo.getName())) {
                                userRegDetailInfo.setVillageId(communityInfo.getId());
                                validCommunity = true;
                                break;
                            }
                        }

                        if(validCommunity) {
                            // 合法
                            // 这里写完整地址
                            userRegDetailInfo.setAddress(addressEdit.getText().toString());
                            userRegDetailInfo.setUsername(userNameEdit.getText().toString());
                            userRegDetailInfo.setTelephone(userContactEdit.getText().toString());
                            userRegDetailInfo.setOrderForm(orderFormEdit.getText().toString());
                            // The next page is built from the key app_reg_finish. The mobilePhone
                            // and valCodeToken extras received by this activity are forwarded to
                            // it.
                            Intent intent = AppPages.createIntent("app_reg_finish");
                            String loginName = getIntent().getStringExtra("mobilePhone");
                            userRegDetailInfo.setLoginName(loginName);
                            // The completed object is handed over through this static field, not
                            // through the intent.
                            RegionCache.sUserRegDetailInfo = userRegDetailInfo;
                            LogUtils.logInfo(tag, "submit sUserRegDetailInfo : " + userRegDetailInfo.toString());
                            intent.putExtra("mobilePhone", loginName);
                            intent.putExtra("valCodeToken", getIntent().getStringExtra("valCodeToken"));
                            startActivity(intent);
                            // This page is finished so back navigation does not return to the
                            // filled form.
                            finish();
                        } else {
                            CommonUtils.showShortToastRes(R.string.tip_can_not_get_community_info);
                        }
                    }
                }
                break;
            case R.id.tv_add_community:
                // 需要先选完省市区
                if (!TextUtils.isEmpty(areaView.getText()) && !areaView.getText().equals(getString(R.string.select_area))) {
                    showAddCommunityDialog();
                } else {
                    CommonUtils.showShortToastRes(R.string.tip_input_area);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 添加小区对话框，确认后调用后台接口进行小区添加
     */
    private void showAddCommunityDialog() {
        // Name-entry dialog. Confirm starts an asynchronous add whose result comes back as message
        // 90020 or 90021.
        final Dialog dialog = new Dialog(this, R.style.all_dialog);

        dialog.setContentView(R.layout.add_community_dialog);
        final EditText text = (EditText) dialog.findViewById(R.id.edit);

        TextView cancle = (TextView) dialog.findViewById(R.id.cancle);
        final TextView confirm = (TextView) dialog.findViewById(R.id.confirm);

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The wait dialog stays up until handleRootMsg closes it on either result.
                showDialog(getString(R.string.tip_wait));
                // Stored in a field because the success message only carries the new id, not the
                // name.
                pendingCommunityName = text.getText().toString();
                DataCallback.addCommunity(pendingCommunityName,
                        userRegDetailInfo.getProvinceId(),
                        userRegDetailInfo.getCityId(),
                        userRegDetailInfo.getDistrictId());
                dialog.dismiss();

            }
        });

        // Keeps confirm enabled only while the entered name is non-empty.
        text.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s.toString())) {
                    confirm.setEnabled(true);
                } else {
                    confirm.setEnabled(false);
                }
            }
        });

        dialog.show();

    }


    /**
     * 采购渠道 选择对话框
     */
    private void showBuyByDialog() {
        // A dialog still showing is dismissed before a new one replaces the field.
        if(buyByDialog != null && buyByDialog.isShowing()) {
            buyByDialog.dismiss();
        }
        // Each opening starts the pending choice at the jingdong string; confirm writes whatever
        // buyChannel holds at that moment.
        buyChannel = getString(R.string.jingdong);

        buyByDialog = new Dialog(this, R.style.all_dialog);

        buyByDialog.setContentView(R.layout.dialog_buy_by_select);
        final TextView cancelTextView = (TextView) buyByDialog.findViewById(R.id.cancel);
        final TextView confirmTextView = (TextView) buyByDialog.findViewById(R.id.confirm);

        final View jingdongImage = buyByDialog.findViewById(R.id.img_jingdong);
        final View tianmaoImage = buyByDialog.findViewById(R.id.img_tianmao);
        final View douyinImage = buyByDialog.findViewById(R.id.img_douyin);
        final View mendianImage = buyByDialog.findViewById(R.id.img_mendian);
        final View otherImage = buyByDialog.findViewById(R.id.img_other);

        final TextView jingdongText = (TextView) buyByDialog.findViewById(R.id.tv_jingdong);
        final TextView tianmaoText = (TextView) buyByDialog.findViewById(R.id.tv_tianmao);
        final TextView douyinText = (TextView) buyByDialog.findViewById(R.id.tv_douyin);
        final TextView mendianText = (TextView) buyByDialog.findViewById(R.id.tv_mendian);
        final TextView otherText = (TextView) buyByDialog.findViewById(R.id.tv_other);

        // Highlights the row matching the current channel text; text matching no row highlights
        // jingdong.
        String buyByName = buyByView.getText().toString();
        if(buyByName == null) {
            // 默认选中京东
            jingdongText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
            jingdongImage.setVisibility(View.VISIBLE);
        } else if(buyByName.equals(getString(R.string.jingdong))) {
            jingdongText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
            jingdongImage.setVisibility(View.VISIBLE);
        } else if(buyByName.equals(getString(R.string.tianmao))) {
            tianmaoText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
            tianmaoImage.setVisibility(View.VISIBLE);
        } else if(buyByName.equals(getString(R.string.douyin))) {
            douyinText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
            douyinImage.setVisibility(View.VISIBLE);
        } else if(buyByName.equals(getString(R.string.mendian))) {
            mendianText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
            mendianImage.setVisibility(View.VISIBLE);
        } else if(buyByName.equals(getString(R.string.other_buy_by))) {
            otherText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
            otherImage.setVisibility(View.VISIBLE);
        } else {
            // 默认京东
            jingdongText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
            jingdongImage.setVisibility(View.VISIBLE);
        }

        // Each row handler gives its own row the skip color and visible mark, resets the other
        // four to title_color and invisible, and records its string in buyChannel. Nothing is
        // saved until confirm.
        buyByDialog.findViewById(R.id.jingdong_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jingdongText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
                jingdongImage.setVisibility(View.VISIBLE);

                tianmaoText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                tianmaoImage.setVisibility(View.INVISIBLE);

                douyinText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                douyinImage.setVisibility(View.INVISIBLE);

                mendianText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                mendianImage.setVisibility(View.INVISIBLE);

                otherText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                otherImage.setVisibility(View.INVISIBLE);

                buyChannel = getString(R.string.jingdong);
            }
        });

        buyByDialog.findViewById(R.id.tianmao_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jingdongText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                jingdongImage.setVisibility(View.INVISIBLE);

                tianmaoText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
                tianmaoImage.setVisibility(View.VISIBLE);

                douyinText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                douyinImage.setVisibility(View.INVISIBLE);

                mendianText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                mendianImage.setVisibility(View.INVISIBLE);

                otherText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                otherImage.setVisibility(View.INVISIBLE);

                buyChannel = getString(R.string.tianmao);
            }
        });

        buyByDialog.findViewById(R.id.douyin_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jingdongText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                jingdongImage.setVisibility(View.INVISIBLE);

                tianmaoText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                tianmaoImage.setVisibility(View.INVISIBLE);

                douyinText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
                douyinImage.setVisibility(View.VISIBLE);

                mendianText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                mendianImage.setVisibility(View.INVISIBLE);

                otherText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                otherImage.setVisibility(View.INVISIBLE);

                buyChannel = getString(R.string.douyin);
            }
        });

        buyByDialog.findViewById(R.id.mendian_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jingdongText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                jingdongImage.setVisibility(View.INVISIBLE);

                tianmaoText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                tianmaoImage.setVisibility(View.INVISIBLE);

                douyinText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                douyinImage.setVisibility(View.INVISIBLE);

                mendianText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
                mendianImage.setVisibility(View.VISIBLE);

                otherText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                otherImage.setVisibility(View.INVISIBLE);

                buyChannel = getString(R.string.mendian);
            }
        });

        buyByDialog.findViewById(R.id.other_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jingdongText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                jingdongImage.setVisibility(View.INVISIBLE);

                tianmaoText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                tianmaoImage.setVisibility(View.INVISIBLE);

                douyinText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                douyinImage.setVisibility(View.INVISIBLE);

                mendianText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.title_color));
                mendianImage.setVisibility(View.INVISIBLE);

                otherText.setTextColor(ContextCompat.getColor(AppContext.context, R.color.skip));
                otherImage.setVisibility(View.VISIBLE);

                buyChannel = getString(R.string.other_buy_by);
            }
        });

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                buyByDialog.dismiss();
            }
        });

        // Confirm copies the pending channel to the view and userRegDetailInfo. It hides the order
        // form for mendian or other_buy_by and shows it otherwise.
        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                buyByView.setText(buyChannel);
                buyByDialog.dismiss();
                userRegDetailInfo.setBuyChannel(buyChannel);

                // 根据选择的渠道，显示或者隐藏订单编号输入框
                if(getString(R.string.mendian).equals(buyChannel) || getString(R.string.other_buy_by).equals(buyChannel)) {
                    // 隐藏
                    orderFormLayout.setVisibility(View.GONE);
                } else {
                    // 显示
                    orderFormLayout.setVisibility(View.VISIBLE);
                }
                // Needed because showing or hiding the order form changes whether the order number
                // is required.
                updateSubmitState();
            }
        });

        Window dialogWindow = buyByDialog.getWindow();
        // The dialog is shown only when a window exists; otherwise it is built but never
        // displayed.
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.y = 0;
            dialogWindow.setAttributes(lp);
            buyByDialog.show();
        }
    }

    // 定位结果回调，根据定位到的省市区填充地区和地址
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(final BDLocation location) {
            if (location != null && location.getLocType() == 161) {
                if (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
                    PickerDataHelper.getAreaIndexes(AppContext.context, location.getProvince(), location.getCity(),
                            location.getDistrict(), new DataCallback.ResultCallback() {
                                @Override
                                public void onFailed(String error) {
                                    LogUtils.logInfo(tag, "onReceiveLocation onFailed : " + error);
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    HashMap<String, Object> map = (HashMap<String, Object>) result;
                                    // The result map gains a build entry from the POI region name,
                                    // which showLocationArea writes into the address field.
                                    map.put("build", location.getPoiRegion().getName());
                                    showLocationArea(map);
                                }
                            });
                } else {
                    LogUtils.logError(tag,
                            "\u8bbe\u5907\u6dfb\u52a0\u65f6\u6240\u5728\u4f4d\u7f6e:error");
                }
                // Runs after any type-161 result, including the branch that only logs an error.
                locationService.stop();
            }
        }
    };

    /**
     * A community matches when its name contains any single character of the typed text. Example:
     * typed AB with names Apple Court, Cedar and Bay gives Apple Court (A) and Bay (B) but not
     * Cedar, since contains is case-sensitive. The break adds each community at most once.
     */
    private SimpleTextWatcher communityTextWatcher = new SimpleTextWatcher() {
        private ArrayList<String> matchNames = new ArrayList<>();
        private String[] chars = null;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(filterEnabled){
                // With no list loaded, the previous suggestions are left unchanged.
                if (communityInfoList != null && !communityInfoList.isEmpty()) {
                    // Both lists are cleared together to keep names and CommunityInfo entries
                    // index-aligned.
                    matchNames.clear();
                    matchedCommunities.clear();
                    LogUtils.logInfo(tag, "currentCommunityInfoList : " + communityInfoList.toString());
                    for (CommunityInfo communityInfo : communityInfoList) {
                        if (communityInfo.getName() != null) {
                            // split with an empty pattern yields one string per char of the typed
                            // text.
                            chars = s.toString().split("");
                            for (String c : chars) {
                                if (!TextUtils.isEmpty(c) // chars数组中可能有空字符串，需跳过，否则任何小区都会匹配
                                        && communityInfo.getName().contains(c)) {
                                    // 匹配小区
                                    matchNames.add(communityInfo.getName());
                                    matchedCommunities.add(communityInfo);
                                    break;
                                }
                            }
                        }
                    }

                    LogUtils.logInfo(tag, "matchList : " + matchNames.toString());

                    // The popup receives only names; positions from its click callback map back
                    // through matchedCommunities.
                    communitySearchEdit.setSearchList(matchNames);
                    communitySearchEdit.b();
                }
            }

            filterEnabled = true; // 之前被禁用的过滤器，这里需要开启，用来保证下次正常响应
        }
    };

    /**
     * Replaces the list reference that both the suggestion filter and the submit check read.
     */
    private void setCommunityList(List<CommunityInfo> list) {
        this.communityInfoList = list;
    }

    /**
     * The map values under provinceIndex, cityIndex and districtIndex must be Integers, since they
     * are unboxed into the index fields before getSavedLanguage reads them.
     */
    private void showLocationArea(HashMap<String, Object> map) {
        provinceIndex = (Integer) map.get("provinceIndex");
        cityIndex = (Integer) map.get("cityIndex");
        districtIndex = (Integer) map.get("districtIndex");
        getSavedLanguage();
        String build = (String) map.get("build");
        addressEdit.setText(build);
        addressEdit.setSelection(addressEdit.getText().toString().length());
    }

    /**
     * Resolves the three indices through RegionCache. The province index selects from provinces,
     * that province's id keys citiesByProvince, and the chosen city's id keys districtsByCity.
     * Example: indices 2, 0, 1 give the third province, its first city and that city's second
     * district. Missing cache entries or out-of-range indices throw here.
     */
    private void getSavedLanguage() {
        //得到当前省索引provinceIndex对应省的市集合
        List<City> cities1 = RegionCache.citiesByProvince.get(RegionCache.provinces.get(provinceIndex).getProvinceId());
        //根据市索引cityIndex获取该市所有的区集合
        List<District> districts1 = RegionCache.districtsByCity.get(cities1.get(cityIndex).getCityId());
        String provinceName = RegionCache.provinces.get(provinceIndex).getProvinceName();
        String cityName = cities1.get(cityIndex).getCityName();
        String districtName = districts1.get(districtIndex).getDistrictName();
        showArea(provinceName, cityName, districtName);
        userRegDetailInfo.setProvinceName(provinceName);
        userRegDetailInfo.setCityName(cityName);
        userRegDetailInfo.setDistrictName(districtName);
        userRegDetailInfo.setProvinceId(RegionCache.provinces.get(provinceIndex).getProvinceId());
        userRegDetailInfo.setCityId(cities1.get(cityIndex).getCityId());
        userRegDetailInfo.setDistrictId(districts1.get(districtIndex).getDistrictId());
        // 调用接口，获取小区列表
        DataCallback.getCommunityList(
                userRegDetailInfo.getProvinceId(),
                userRegDetailInfo.getCityId(),
                userRegDetailInfo.getDistrictId());
    }

    /**
     * Shown as province-city-district joined by hyphens, for example P-C-D, which is also the
     * non-empty text updateSubmitState and submit check.
     */
    private void showArea(String provinceName, String cityName, String districtName) {
        areaView.setText(provinceName + "-" + cityName + "-" + districtName);
        updateSubmitState();
    }

    // 供选择器监听类调用
    static void access$6500(RegUserInfoDetailActivity activity, NumberPicker picker, List list, int index) {
        activity.setCityPicker(picker, list, index);
    }

    /**
     * Fills the picker with province names in list order so picker value n is provinces.get(n).
     * selIndex must lie in 0..count-1.
     */
    final void setProvincePicker(NumberPicker provincePicker, List<Province> provinces, int selIndex) {
        int count = provinces.size();
        String[] displayedValues = new String[count];
        for (int i = 0; i < count; i++) {
            displayedValues[i] = provinces.get(i).getProvinceName();
        }
        setPickerValues(provincePicker, displayedValues, selIndex);
    }

    // 供选择器监听类调用
    static void access$6700(RegUserInfoDetailActivity activity, NumberPicker picker, String[] values, int index) {
        activity.setPickerValues(picker, values, index);
    }

    /**
     * Same mapping for cities: value n is cities.get(n), which getSavedLanguage relies on when it
     * reads cityIndex.
     */
    private void setCityPicker(NumberPicker cityPicker, List<City> cities, int selIndex) {
        int count = cities.size();
        //获取索引位置城市名称对应的集合
        String[] displayedValues = new String[count];
        for (int i = 0; i < count; i++) {
            displayedValues[i] = cities.get(i).getCityName();
        }
        setPickerValues(cityPicker, displayedValues, selIndex);
    }

    /**
     * Same mapping for districts, so districtIndex from the picker addresses districts.get(n).
     */
    final void setDistrictPicker(NumberPicker districtPicker, List<District> districts, int selIndex) {
        int count = districts.size();
        String[] displayedValues = new String[count];
        for (int i = 0; i < count; i++) {
            displayedValues[i] = districts.get(i).getDistrictName();
        }
        setPickerValues(districtPicker, displayedValues, selIndex);
    }

    /**
     * Sets the displayed names, then the range 0..length-1, then the value. Example: three names
     * give range 0..2, and index must fall inside it.
     */
    private void setPickerValues(NumberPicker provincePicker, String[] provinceNames, int index) {
        provincePicker.setDisplayedValues(provinceNames);
        provincePicker.setMinValue(0);
        provincePicker.setMaxValue(provinceNames.length - 1);
        provincePicker.setValue(index);
    }

    private void initLocation() {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}

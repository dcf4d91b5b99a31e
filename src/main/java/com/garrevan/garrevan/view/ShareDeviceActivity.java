/*
 * Lets the user share one device either by account, where a searched or tapped family member is
 * chosen, or by a share code fetched from the server and shown as an image. processLogic looks up
 * the device from the "deviceId" extra and requests both the share code and the family list.
 * handleMsg receives the asynchronous replies by message code and updates the flags loading,
 * codeReady and retrying, which refreshViews turns into the spinner, failure or code state. Both
 * account paths end in startAddFamily, which opens another page carrying the target user and the
 * device. An unbind or reset message for this device closes the screen.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.baseapp.R;
import com.garrevan.bean.Family;
import com.garrevan.bean.SearchFamily;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One onClick dispatches on view id for every view that setListener registers with this listener.
 */
public class ShareDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ShareDeviceActivity.class.getSimpleName();

    private ImageView accountDeviceIcon;
    private TextView deviceNameAccountShare;
    private View btnAccountShare;
    private View btnCodeShare;
    private View accountShareContainer;
    private View codeShareContainer;
    private View btnContact;
    private View familyListLayout;
    private View labelFamilyList;
    private View addBtn;
    private View backImg;

    private ImageView codeDeviceIcon;
    private TextView deviceNameCodeShare;
    private ImageView qrCodeImage;
    private TextView codeTime;
    private View loadingFailLayout;
    private View loadingProgress;
    private View exceptionLayout;
    private TextView loadingFailTitle;

    private EditText accountEdit;
    private ListView familyList;
    private FamilyAdapter familyAdapter;
    /**
     * Null when no known device matches the intent id; every later use checks for null first.
     */
    protected BaseDevice device;
    /**
     * True while a share code request is outstanding; refreshViews shows the spinner only in that
     * case.
     */
    private boolean loading = false;
    /**
     * True once a code bitmap has been received and shown; while false, refreshViews shows the
     * exception layout instead of the image.
     */
    private boolean codeReady = false;
    /**
     * Set only by the user's retry tap, so a failure toast appears for retries but not for the
     * automatic first request.
     */
    private boolean retrying = false;

    @Override
    protected void findViewById() {
        deviceNameCodeShare = (TextView) findViewById(R.id.device_name_code_share);
        codeTime = (TextView) findViewById(R.id.code_time);
        accountDeviceIcon = (ImageView) findViewById(R.id.icon_device_account_share);
        codeDeviceIcon = (ImageView) findViewById(R.id.icon_device_code_share);
        qrCodeImage = (ImageView) findViewById(R.id.code);
        loadingFailLayout = findViewById(R.id.loading_fail);
        loadingProgress = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
        loadingFailTitle = (TextView) findViewById(R.id.tv_loading_fail_title);

        deviceNameAccountShare = (TextView) findViewById(R.id.device_name_account_share);
        btnAccountShare = findViewById(R.id.btn_account_share);
        btnCodeShare = findViewById(R.id.btn_code_share);
        btnContact = findViewById(R.id.btn_contact);
        familyListLayout = findViewById(R.id.family_list_layout);
        labelFamilyList = findViewById(R.id.label_family_list);
        addBtn = findViewById(R.id.add_btn);
        accountEdit = (EditText) findViewById(R.id.account_edit);
        familyList = (ListView) findViewById(R.id.family_list);

        accountShareContainer = findViewById(R.id.account_share_container);
        codeShareContainer = findViewById(R.id.code_share_container);

        backImg = findViewById(R.id.back_img);

    }


    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            // share code received
            case 2015: {
                // The request has ended whatever sk holds, but codeReady and the views change only
                // when sk is non-empty.
                loading = false;
                JSONObject jsonObject = (JSONObject) msg.obj;
                String sk = jsonObject.optString("sk");
                if (!TextUtils.isEmpty(sk)) {
                    // The same pixel value is passed for width and height, so the bitmap is
                    // square.
                    int dimens = CommonUtils.dpToPx(this, 250);
                    Bitmap bmp = cn.bertsir.zbar.utils.d.b().a(sk, dimens, dimens);
                    qrCodeImage.setImageBitmap(bmp);
                    codeReady = true;
                    // The timestamp shows when this code arrived, formatted as year-month-day
                    // hour:minute.
                    codeTime.setText(CommonUtils.formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
                    refreshViews();
                }
            }
            break;
            // share code request failed
            case 2016:
                codeReady = false;
                loading = false;
                // The payload is shown as a toast only after a user retry; a failed first request
                // just switches to the failure layout.
                if (retrying) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                refreshViews();
                break;
            // family search result
            case 3033:
                // A null list is ignored, an empty one shows a not-found toast, and only the first
                // result is used.
                List<SearchFamily> list = (List<SearchFamily>) msg.obj;
                if (list != null) {
                    if (list.size() > 0) {
                        SearchFamily searchFamily = list.get(0);
                        // Searching for the current user's own openId is rejected; return leaves
                        // handleMsg, which here has the same effect as break.
                        if (UserSession.currentUser.getOpenId().equals(searchFamily.getUid())) {
                            CommonUtils.showShortToastRes(R.string.tip_cannot_add_self);
                            return;
                        }
                        startAddFamily(searchFamily.getUid(), searchFamily.getNickname(),
                                searchFamily.getAvatar());
                    } else {
                        CommonUtils.showShortToastRes(R.string.can_not_find_user);
                    }
                }

                break;

            // family search failed
            case 3034:
                CommonUtils.showShortToast((String) msg.obj);
                break;

            // family list received
            case 3039:
                // Guards against a reply that arrives before the views are bound.
                if (familyList == null) {
                    return;
                }
                List<Family> familys = (List<Family>) msg.obj;
                if (familys != null && familys.size() > 0) {
                    // Only entries whose status equals "2" are copied into fresh Family objects.
                    // For example, entries with statuses "2", "1", "2" give two rows.
                    List<Family> acceptFamilies = new ArrayList<>();
                    for (int i = 0; i < familys.size(); i++) {
                        if ("2".equals(familys.get(i).getStatus())) {
                            Family family = new Family();
                            family.setUid(familys.get(i).getUid());
                            family.setAvatar(familys.get(i).getAvatar());
                            family.setNickname(familys.get(i).getNickname());
                            family.setStatus(familys.get(i).getStatus());
                            String remark = familys.get(i).getRelationName();
                            // An empty relation name is replaced by a default label string, so
                            // each row shows some label.
                            if (TextUtils.isEmpty(remark)) {
                                remark = getString(R.string.remark_relation);
                            }
                            family.setRelationName(remark);
                            acceptFamilies.add(family);
                        }
                    }
                    // The adapter is replaced on every reply, even an empty one, so row taps
                    // always read the latest list.
                    familyAdapter = new FamilyAdapter(acceptFamilies);
                    familyList.setAdapter(familyAdapter);
                    // break skips the hide below; a null list, an empty list or one with no status
                    // "2" entry falls through and hides the section.
                    if (acceptFamilies.size() > 0) {
                        familyListLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                familyListLayout.setVisibility(View.GONE);
                break;

            // device message, may report the device as unbound or reset
            case 9017:
                // Only String payloads are parsed; anything else is ignored.
                if (!(msg.obj instanceof String))
                    break;
                Msg message = MsgParser.parseMsg((String) msg.obj);
                // The screen closes only when the message names this device's id and its
                // officialId is "unbind" or "reset".
                if (device != null
                        && message != null
                        && device.getId().equals(message.getDeviceId())
                        && ("unbind".equals(message.getOfficialId()) || "reset".equals(message.getOfficialId()))) {
                    LogUtils.logError(TAG, "device has been deleted, finish");
                    finish();
                }
                break;
        }

    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_share_device);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 equals Activity.RESULT_OK, so a cancelled pick changes nothing. The request code is
        // not checked; 0 is the only one this class launches.
        if (resultCode == -1) {
            ContentResolver reContentResolverol = getContentResolver();
            Uri contactData = data.getData();
            @SuppressWarnings("deprecation")
            Cursor cursor = managedQuery(contactData, null, null, null, null);
            if (cursor.moveToFirst()) {
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // HAS_PHONE_NUMBER is read as a string, and "1" means the contact has at least one
                // number. Its phone rows are then queried by CONTACT_ID.
                if ("1".equals(hasPhone)) {
                    Cursor phones = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?"
                            , new String[]{contactId}, null);
                    // Only the first phone number is used. Setting the text fires the watcher,
                    // which enables the add button.
                    if (phones.moveToNext()) {
                        String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        accountEdit.setText(phoneNumber);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.back_img) {
            finish();

        } else if (i == R.id.btn_account_share) {
            // Tab switch: the selected button's container is shown and the other is hidden. Both
            // buttons flip their selected state so that exactly one stays selected.
            btnAccountShare.setSelected(true);
            btnCodeShare.setSelected(false);
            accountShareContainer.setVisibility(View.VISIBLE);
            codeShareContainer.setVisibility(View.GONE);

        } else if (i == R.id.btn_code_share) {
            btnAccountShare.setSelected(false);
            btnCodeShare.setSelected(true);
            accountShareContainer.setVisibility(View.GONE);
            codeShareContainer.setVisibility(View.VISIBLE);

        } else if (i == R.id.btn_contact) {
            // Without READ_CONTACTS this branch only requests the permission and does not open the
            // picker; the user must tap again.
            if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
                PermissionUtil.requestPermission(this, Manifest.permission.READ_CONTACTS);
            } else {
                // ACTION_PICK on the contacts URI returns the chosen contact to onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 0);
            }

        } else if (i == R.id.add_btn) {
            // The search runs only with a network and a connected message server; either failure
            // shows its own toast and stops.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                return;
            }
            // All spaces are removed before the search, so "123 456" is sent as "123456". The
            // reply arrives as message 3033 or 3034.
            AccountDeviceRequests.searchFamily(accountEdit.getText().toString().replace(" ",""));

        } else if (i == R.id.loading_fail) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                return;
            }
            // Retry clears codeReady first so refreshViews hides the old code. loading is set only
            // when a device is known; otherwise the failure layout reappears at once.
            codeReady = false;
            if (device != null) {
                retrying = true;
                AccountDeviceRequests.getShareCode2(device.getId());
                loading = true;
            }
            refreshViews();

        }
    }

    @Override
    protected void processLogic() throws Exception {
        // The share code is requested with the raw intent id before the lookup result is checked,
        // so this first request goes out even when device is null.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = DeviceManager2.getInstance().findDevice(deviceId);

        // Cleared so a failure of this first request shows no toast.
        retrying = false;
        AccountDeviceRequests.getShareCode2(deviceId);

        if (device != null) {
            deviceNameAccountShare.setText(device.getName());
            deviceNameCodeShare.setText(device.getName());
            // The call with true is made only when the call with false returns null. If both
            // return null, the icons keep their layout image.
            Bitmap bmpDevice = DeviceHelper.loadBitmap(device.getModelId(), false);
            if (bmpDevice != null) {
                accountDeviceIcon.setImageBitmap(bmpDevice);
                codeDeviceIcon.setImageBitmap(bmpDevice);
            } else {
                bmpDevice = DeviceHelper.loadBitmap(device.getModelId(), true);
                if (bmpDevice != null) {
                    accountDeviceIcon.setImageBitmap(bmpDevice);
                    codeDeviceIcon.setImageBitmap(bmpDevice);
                }
            }
        }

        // Marks the code request as pending so refreshViews shows the spinner until message 2015
        // or 2016 arrives.
        loading = true;
        loadingFailTitle.setText(R.string.title_get_code_error);
        codeTime.setText(CommonUtils.formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
        refreshViews();

        // Only the account button is marked selected here; container visibility comes from the
        // layout.
        btnAccountShare.setSelected(true);
        AccountDeviceRequests.getFamilyList();

    }

    @Override
    protected void setListener() {
        loadingFailLayout.setOnClickListener(this);
        btnAccountShare.setOnClickListener(this);
        btnCodeShare.setOnClickListener(this);
        btnContact.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        // The add button is enabled only while the trimmed text is non-empty, so whitespace alone
        // keeps it disabled.
        accountEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(CommonUtils.getTrimmedText(accountEdit))) {
                    addBtn.setEnabled(true);
                } else {
                    addBtn.setEnabled(false);
                }
            }
        });
        // Tapping a listed family member skips the search and goes straight to startAddFamily with
        // that member.
        familyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (familyAdapter != null) {
                    Family family = familyAdapter.getItem(position);
                    startAddFamily(family.getUid(), family.getNickname(), family.getAvatar());
                }
            }
        });
        backImg.setOnClickListener(this);
    }

    /**
     * Stops any running animation first, then chooses one of three states: the code image when
     * codeReady, the spinner while loading, or the clickable failure layout that triggers a retry.
     */
    private void refreshViews() {
        LoadingAnimator.stopLoading(loadingProgress);
        if (!codeReady) {
            if (loading) {
                LoadingAnimator.startLoading(loadingProgress);
                loadingProgress.setVisibility(View.VISIBLE);
                loadingFailLayout.setVisibility(View.GONE);
            } else {
                loadingProgress.setVisibility(View.GONE);
                loadingFailLayout.setVisibility(View.VISIBLE);
            }
            // The exception layout wraps both the spinner and the failure view, so it is shown
            // whenever no code is ready.
            exceptionLayout.setVisibility(View.VISIBLE);
            qrCodeImage.setVisibility(View.GONE);
        } else {
            exceptionLayout.setVisibility(View.GONE);
            qrCodeImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Backs the family ListView with the filtered list built in handleMsg; getItem is also used by
     * the row click listener.
     */
    private class FamilyAdapter extends BaseAdapter {
        private List<Family> families;

        public FamilyAdapter(List<Family> families) {
            this.families = families;
        }

        @Override
        public int getCount() {
            return families.size();
        }

        @Override
        public Family getItem(int position) {
            return families.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its id; no stable id is kept.
            return position;
        }

        /**
         * Caches the row's subviews in the view tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView relationLabel;
            TextView nickNameText;
                    ImageView avatarImage;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // A new row is inflated only when there is no recycled view; otherwise the holder is
            // read back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(context, R.layout.layout_family_item, null);
                holder.relationLabel = (TextView) view.findViewById(R.id.label_name);
                holder.nickNameText = (TextView) view.findViewById(R.id.nick_name);
                holder.avatarImage = (ImageView) view.findViewById(R.id.head_photo);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            Family family = families.get(position);
            holder.relationLabel.setText(family.getRelationName());
            holder.nickNameText.setText(family.getNickname());
            String url = family.getAvatar();
            // The default drawable is set for an empty avatar URL so a recycled row does not keep
            // the previous member's picture.
            if (TextUtils.isEmpty(url)) {
                holder.avatarImage.setImageResource(R.drawable.me_ic_login);
            } else {
                ImageLoader.load(url, holder.avatarImage);
            }

            return view;
        }
    }

    /**
     * Opens the "app_me_add_family2" page with the target user's uid, nickname and avatar, and
     * with type 2. The device name and id are added only when device is known.
     */
    private void startAddFamily(String fUid, String nickName, String avatar) {
        Intent accountIntent = AppPages.createIntent("app_me_add_family2");
        accountIntent.putExtra("fuid", fUid);
        accountIntent.putExtra("nickName", nickName);
        accountIntent.putExtra("avatar", avatar);
        accountIntent.putExtra("type", 2);
        if (device != null) {
            accountIntent.putExtra("deviceName", device.getName());
            accountIntent.putExtra("did", device.getId());
        }
        startActivity(accountIntent);
    }
}

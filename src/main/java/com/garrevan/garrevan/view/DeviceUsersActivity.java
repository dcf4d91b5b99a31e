/*
 * Shows the users bound to one device, with the host user in a header and the other users in a
 * list, and lets the host transfer host rights or unbind a user through a popup menu. processLogic
 * reads the device id from the "did" extra and requests the user list. Replies and pushed device
 * messages arrive in handleMsg, which dispatches them by their what code to the handle methods.
 * handleUserList moves the host out of the received list into hostUser and the header, and hands
 * the rest to UserListAdapter. The adapter records the tapped row in clickedPosition, which the
 * transfer and unbind handlers later use to edit the shared users list. Avatars not yet cached are
 * requested, and their views wait in pendingAvatarViews until a 1031 message names the file.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.util.EnumData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUsersActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DeviceUsersActivity.class.getSimpleName();
    /** 主帐户标志 */
    private View hostFlagView;
    /** 主帐户头像 */
    private View headPhotoView;
    /** 主帐户名 */
    private TextView hostNameView;
    /** 共享设备用户列表 */
    private ListView userListView;
    /** 非主帐户列表标题 */
    private View cannotVisitOthersView;

    /** 用户列表适配器 */
    private UserListAdapter userAdapter;
    /** 设备id **/
    private String deviceId;
    /** 当前点操作 **/
    private int clickedPosition;

    /** 用户列表 **/
    private  List<User> users;
    /** 主用户信息 */
    private User hostUser;
    /**
     * True while a user-list request is outstanding; refreshView shows the spinner instead of the
     * retry view only while this is set and users is still null.
     */
    private boolean loadingUsers = false;
    /**
     * Set by a manual retry in onClick and cleared in processLogic, so a failed reply shows its
     * error toast only when the user asked to retry.
     */
    private boolean loadFailed = false;
    /**
     * Maps an avatar file name to the view waiting for it, and a 1031 message carrying that name
     * fills the view. A second put with the same name replaces the first view, so only the latest
     * view for a name is updated.
     */
    private Map<String, View> pendingAvatarViews = new HashMap<String, View>();

    /**
     * Shown once a user list has arrived; refreshView always toggles it opposite to
     * exceptionLayout.
     */
    private View normalLayout;
    /**
     * Tapping it retries the user-list request through onClick.
     */
    private View loadingFailView;
    private View loadingProgressView;

    private ImageView failImageView;

    /**
     * Visible in place of normalLayout while users is still null, holding either the spinner or
     * the retry view.
     */
    private View exceptionLayout;

    @Override
    protected void findViewById() {
        super.findViewById();
        hostFlagView = this.findViewById(R.id.host_flag);
        headPhotoView = this.findViewById(R.id.head_photo);
        hostNameView = (TextView) this.findViewById(R.id.host_name);
        userListView = (ListView) this.findViewById(R.id.user_list);
        cannotVisitOthersView = this.findViewById(R.id.txt_cannot_visit_others);

        normalLayout = findViewById(R.id.normal_layout);
        loadingFailView = findViewById(R.id.loading_fail);
        loadingProgressView = findViewById(R.id.loading_progress);

        exceptionLayout = findViewById(R.id.exception_layout);

        failImageView = (ImageView) this.findViewById(R.id.fail_img);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Codes come in success/failure pairs: 2056/2057 for the user list, 2058/2059 for host
        // transfer and 3030/3031 for unbinding; 9017 and 9018 both go to handleDeviceChange.
        switch (msg.what) {
            case 2056:
                handleUserList(msg, true);
                break;
            case 2057:
                handleUserList(msg, false);
                break;
            case 2058:
                handleTransferResult(msg, true);
                break;
            case 2059:
                handleTransferResult(msg, false);
                break;

            case 9017:
            case 9018:
                handleDeviceChange(msg);
                break;
            case 3030:
                handleUnbindResult(msg, true);
                break;
            case 3031:
                handleUnbindResult(msg, false);
                break;
            case 1007:
            case 1010:
            case 1011:
                // 关闭加载对话框
                if (AppContext.showLoadingDialog) {
                    this.closeDialog();
                }
                break;
            case 1031:
                // obj is the avatar name used as the key in pendingAvatarViews; with no waiting
                // view the message is ignored. The entry is not removed, so a later message with
                // the same name updates the same view again.
                View photoView = pendingAvatarViews.get((String) msg.obj);
                if (photoView != null) {
                    setAvatar(photoView, ImageStorageUtils.loadImageDrawable("Avatar", (String) msg.obj));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        this.setContentView(R.layout.activity_device_users);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.host_flag) {
            //开启新activity查看当前设备主用户说明
            Intent intent = AppPages.createIntent("app_host_help");
            RootActivity.context.startActivity(intent);
        } else if (viewId == R.id.loading_fail) {
            // Sets loadFailed so a failure gets toasted, and loadingUsers so refreshView shows the
            // spinner. Without a device id nothing is sent and loadingUsers keeps its old value,
            // which is false after a failed load, so the retry view stays.
            if (deviceId != null) {
                loadFailed = true;
                loadingUsers = true;
                AccountDeviceRequests.getDeviceUsers2(deviceId);
            }
            refreshView();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logWarn(TAG, "主容器正常销毁");
        // Global tasks and dialogs are cancelled before the base class tears the activity down.
        ViewGlobal.getInstance().cancelTask();
        ViewGlobal.getInstance().dismissDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points ViewGlobal's shared context at this activity each time it returns to the
        // foreground.
        ViewGlobal.context = this;
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.title_device_users);

        failImageView.setImageResource(R.drawable.icon_face_data);

        // The request is sent only when the "did" extra is present; its reply comes back as 2056
        // or 2057.
        deviceId = getIntent().getStringExtra("did");
        if  (deviceId != null) {
            loadFailed = false;
            AccountDeviceRequests.getDeviceUsers2(deviceId);
        }

        loadingUsers = true;

        refreshView();
    }

    @Override
    protected void setListener() {
        hostFlagView.setOnClickListener(this);
        loadingFailView.setOnClickListener(this);
    }

    /**
     * 处理转让结果消息
     * @param msg 转让结果消息
     * @param success 是否成功
     */
    protected void handleTransferResult(Message msg, final boolean success) {
        if (success) {
            closeDialog();
            CommonUtils.showShortToastRes(R.string.tip_transfer_success);
            DeviceManager2 deviceManager = DeviceManager2.getInstance();
            BaseDevice device = deviceManager.findDevice(deviceId);
            // The local device record is marked as no longer hosted by this account, and the
            // header and list are swapped at once; the request sent afterwards reloads the list
            // from the server.
            if (device != null) {
                device.setHost(false);
                User newHost = users.get(clickedPosition);
                if (newHost != null) {
                    showHost(newHost);
                    // Swaps the old host into the tapped row. With users [A,B,C] and
                    // clickedPosition 1, B becomes the new host; inserting H at index 1 gives
                    // [A,H,B,C], the loop finds B at index 2 and removes it, leaving [A,H,C].
                    users.add(clickedPosition, hostUser);
                    for (int i = 0; i < users.size(); ++i) {
                        if (users.get(i).getUid().equals(newHost.getUid())) {
                            users.remove(i);
                            break;
                        }
                    }
                    // false hides the operation icons, matching the device record just marked as
                    // not hosted.
                    userAdapter.setUsers(users, false);
                }
            }
            // 刷新
            AccountDeviceRequests.getDeviceUsers2(deviceId);
        } else {
            closeDialog();
            String errorMsg = (String) msg.obj;
            if (errorMsg != null) {
                CommonUtils.showShortToast(errorMsg);
            }
        }
    }

    /**
     * 处理用户列表改变消息
     * @param msg 用户列表改变消息
     */

    protected void handleDeviceChange(Message msg) {
        Object object = msg.obj;
        // Only string payloads are parsed; anything else is ignored.
        if (object instanceof String) {
            String message = (String) object;
            Msg msgBean = MsgParser.parseMsg(message);
            if (msgBean != null && deviceId != null) {
                String action = msgBean.getOfficialId();
                // bind/transfer消息表明用户已改变
                if ("bind".equals(action) || "transfer".equals(action)) {
                    // bind and transfer messages reload the list whatever device they name.
                    Logger.logError(TAG, "device users changed, request device list again");
                    AccountDeviceRequests.getDeviceUsers2(deviceId);
                } else if ("reset".equals(action) || "unbind".equals(action)) {
                    // reset and unbind close the screen only when they name this device.
                    if (deviceId.equals(msgBean.getDeviceId())) {
                        Logger.logError(TAG, "device has been deleted by host, finish");
                        finish();
                    }
                }
            }
        }
    }

    /**
     * 设置头像
     * @param view 头像视图
     * @param headDrawable 头像
     */
    protected void setAvatar(View view, Drawable headDrawable) {
        CommonUtils.setBackgroundCompat(view, headDrawable);
    }

    /**
     * 处理解绑结果消息
     * @param msg 解绑结果消息
     * @param success 是否解绑成功
     */
    protected void handleUnbindResult(Message msg, final boolean success) {
        if (success) {
            CommonUtils.showToastRes(DeviceUsersActivity.this, R.string.tip_unbind_client_success);
            //刷新列表
            if (users != null) {
                // Removes the row the user tapped, relying on clickedPosition still pointing at
                // it; true keeps the operation icons visible.
                users.remove(clickedPosition);
                userAdapter.setUsers(users, true);
            }
        } else {
            closeDialog();
            String errorMsg = (String) msg.obj;
            if (errorMsg != null) {
                CommonUtils.showShortToast(errorMsg);
            }
        }
    }

    /**
     * 显示主用户
     */
    private void showHost(User host) {
        hostNameView.setText(host.getNickname());

        String avatarUrl = host.getAvatar();

        if (!TextUtils.isEmpty(avatarUrl)) {
            // The cache key here is everything after the last slash, extension included:
            // img/abc.png gives abc.png. The drawable is loaded directly, without the cache check
            // or download that handleUserList does.
            avatarUrl = avatarUrl.substring(avatarUrl.lastIndexOf("/") + 1);
            setAvatar(headPhotoView, ImageStorageUtils.loadImageDrawable("Avatar", avatarUrl));
        } else {
            setAvatar(headPhotoView, getResources().getDrawable(R.drawable.me_ic_login));
        }
    }

    /**
     * 处理用户列表消息
     * @param msg 用户列表消息
     * @param success 是否成功
     */
    protected void handleUserList(Message msg, boolean success) {
        if (success) {
            Object object = msg.obj;
            if (object != null) {
                // The list from the message is kept as is and edited below, and the adapter
                // receives this same instance, so both see the same rows.
                users = (List<User>) object;

                // The check runs on the full list, before the host is removed further down.
                if (DeviceHelper.containsHostUser(users)) {
                    userListView.setVisibility(View.VISIBLE);
                    cannotVisitOthersView.setVisibility(View.GONE);
                } else {
                    userListView.setVisibility(View.GONE);
                    cannotVisitOthersView.setVisibility(View.VISIBLE);
                }

                for (User user : users) {
                    // The first user whose host value is 1 becomes hostUser and fills the header.
                    if (user.getHost() == 1) {
                        hostUser = user;
                        String avatarUrl = user.getAvatar();
                        // 头像
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            // The avatar name is the text between the last slash and the last dot:
                            // for img/abc.png begin is 4, end is 7 and the name is abc.
                            int begin = avatarUrl.lastIndexOf("/") + 1;
                            int end = avatarUrl.lastIndexOf(".");
                            // begin >= end means there is no dot after the last slash: img/abc
                            // gives begin 4 and end -1, so the default icon is used.
                            if (begin >= end) {
                                setAvatar(headPhotoView, getResources().getDrawable(R.drawable.me_ic_login));
                            } else {
                                String avatarName = avatarUrl.substring(begin, end);
                                // An uncached avatar is requested and the header view waits in
                                // pendingAvatarViews until the 1031 message arrives.
                                if (!ImageStorageUtils.isCachedFileExists("Avatar", avatarName)) {
                                    pendingAvatarViews.put(avatarName, headPhotoView);
                                    AccountDeviceRequests.getAvatar2(avatarUrl);
                                } else {
                                    setAvatar(headPhotoView, ImageStorageUtils.loadImageDrawable("Avatar", avatarName));
                                }
                            }
                        } else {
                            setAvatar(headPhotoView, getResources().getDrawable(R.drawable.me_ic_login));
                        }
                        String userName = user.getNickname();
                        // Without a nickname, the telephone is shown for phone logins and the
                        // email otherwise.
                        if (TextUtils.isEmpty(userName)) {
                            if (AppContext.phoneLogin) {
                                userName = user.getTelephone();
                            } else {
                                userName = user.getEmail();
                            }
                        }
                        // 用户名
                        hostNameView.setText(userName);
                        // The break right after remove keeps the for-each iterator from advancing
                        // over the changed list.
                        users.remove(user);
                        break;
                    }
                }

                //列表刷新
                if (userAdapter == null) {
                    userAdapter = createAdapter(users);
                    userListView.setAdapter(userAdapter);
                } else {
                    userAdapter.setUsers(users, true);
                }

                loadingUsers = false;
                refreshView();
            }
        } else {
            // A failure keeps any list already shown; refreshView shows the retry view only when
            // no list has arrived yet.
            Logger.logError(TAG, "get user list error:" + msg.obj);
            loadingUsers = false;
            refreshView();
            // The toast appears only after a manual retry, not on the first automatic load.
            if (loadFailed) { // 手动重试加载失败时提示
                CommonUtils.showShortToast((String) msg.obj);
            }
            return;
        }
    }

    /**
     * 用户相关操作
     * @param userId 用户id
     * @param userName 用户名
     */
    @SuppressLint("NewApi")
    private void showUserMenu(final String userId, final String userName, View v) {
        // The menu opens only when both the network and the message server are reachable, since
        // either action sends a request.
        if (!NetworkUtils.isNetworkAvailable(RootActivity.context)) {
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            return;
        }
        // 服务器状态
        if (!RalvitraSDK.getMessageManager().isServerConnected()) {
            CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
            return;
        }

        PopupMenu popup = null;
        // The constructor that takes a gravity exists from API 19, so older devices use the
        // default placement.
        if (Build.VERSION.SDK_INT < 19) {//4.4以下
           popup = new PopupMenu(this,v);
        } else {//4.4以上
           popup = new PopupMenu(this,v, Gravity.BOTTOM);
        }

        //获取菜单填充器
        MenuInflater inflater = popup.getMenuInflater();
        //填充菜单
        inflater.inflate(R.menu.host_oper_menu,popup.getMenu());
        //绑定菜单项的点击事件
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returns true for any item, so the click counts as handled.
                int itemId = item.getItemId();
                if (itemId == R.id.cmd_transfer_host) {
                    // 转让主用户
                    showTransferDialog(userId, userName);
                } else if (itemId == R.id.cmd_unbind_user) {
                    // 解绑用户
                    showUnbindDialog(userId, userName);
                }
                return true;
            }
        });
       //显示(这一行代码不要忘记了)
        popup.show();
    }

    /**
     * 显示解绑对话框
     * @param userId 用户Id
     * @param userName 用户名
     */
    private void showUnbindDialog(final String userId, String userName) {
        // Confirming sends the unbind request with this userId; the result comes back as 3030 or
        // 3031 and removes the row at clickedPosition.
        dialog = DialogFactory.createDialog(DeviceUsersActivity.this, 1);
        dialog.setTitle(R.string.cmd_unbind_user);
        dialog.setContent(getString(R.string.tip_delete_client, userName));
        dialog.setConfirmButton(null, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                AccountDeviceRequests.unbindDeviceByRole(deviceId, EnumData.UnbindType.HOST_UNBIND_CLIENT, userId);
            }
        });
        dialog.show();
    }

    /**
     * Protected, so a subclass can return its own UserListAdapter; handleUserList calls it once,
     * on the first list.
     */
    protected UserListAdapter createAdapter(List<User> users) {
        return new UserListAdapter(users);
    }

    /**
     * 显示转让主用户对话框
     * @param userId 用户Id
     * @param userName 用户名
     */
    private void showTransferDialog(final String userId, String userName) {
        dialog = DialogFactory.createDialog(DeviceUsersActivity.this, 1);
        dialog.setTitle(R.string.cmd_transfer_host);
        dialog.setContent(getString(R.string.tip_transfer_host, userName));
        dialog.setConfirmButton(null, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                // After sending, the dialog field is replaced by a progress dialog;
                // handleTransferResult calls closeDialog on either outcome.
                AccountDeviceRequests.transferHost2(deviceId, userId);
                dialog = DialogFactory.createProgressDialog(DeviceUsersActivity.this);
                dialog.setContent(getString(R.string.transfering));
                dialog.show();
            }
        });
        dialog.show();
    }

    private void refreshView() {
        // Any running animation is stopped first, so it is never left running when the spinner is
        // hidden or restarted.
        LoadingAnimator.stopLoading(loadingProgressView);
        // Null users with a pending request shows the spinner, null users without one shows the
        // retry view, and any list, even an empty one, shows the normal layout.
        if (users == null) {
            if (loadingUsers) {
                LoadingAnimator.startLoading(loadingProgressView);
                loadingProgressView.setVisibility(View.VISIBLE);
                loadingFailView.setVisibility(View.GONE);
            } else {
                loadingProgressView.setVisibility(View.GONE);
                loadingFailView.setVisibility(View.VISIBLE);
            }
            exceptionLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
        } else {
            exceptionLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 子用户适配器
     */
    public class UserListAdapter extends BaseAdapter {

        // 添加加载图片使用
        private Handler handler = new Handler();

        class ViewHolder {
            //用户头像
            public View photoView;
            //用户名
            public TextView nameView;
            //操作点
            public ImageView operView;
        }

        //用户列表
        private List<User> users;
        //是否有操作按钮
        private boolean operVisible = true;

        /**
         * 用户适配器构造方法
         * @param users 用户列表
         */
        public UserListAdapter(List<User> users) {
            // Keeps the given list itself, so the activity's later add and remove calls on users
            // change what the adapter shows after notifyDataSetChanged.
            this.users = users;
        }

        @SuppressLint("NewApi")
        private void postAvatar(final View view, final Drawable headDrawable) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setAvatar(view, headDrawable);
                }
            });
        }

        /**
         * 设置用户列表及显示状态
         * @param users 用户列表
         * @param operVisible 是否显示操作
         */
        public void setUsers(List<User> users, boolean operVisible) {
            // Replaces the list and the icon visibility, then notifies so every visible row is
            // rebound.
            this.users = users;
            this.operVisible = operVisible;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids shift when rows are removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
           //缓存
            if (convertView == null) {
                convertView = View.inflate(RootActivity.context, R.layout.user_list_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
                holder.operView = (ImageView) convertView.findViewById(R.id.oper_flag);
                holder.photoView = convertView.findViewById(R.id.head_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final User user = users.get(position);
            final String uid = user.getUid();
            String temp = user.getNickname();
            if (TextUtils.isEmpty(temp)) {
                if (AppContext.phoneLogin) {
                    temp = user.getTelephone();
                } else {
                    temp = user.getEmail();
                }
            }
            final String name = temp;
            holder.nameView.setText(name);
            // The listener is attached again on each bind, so a recycled row reports its current
            // position, uid and name; the tap records clickedPosition before the menu opens.
            holder.operView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickedPosition = position;
                    showUserMenu(uid, name, holder.operView);
                }
            });
            if (operVisible) {
                holder.operView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so the row layout does not shift when the
                // icons are hidden.
                holder.operView.setVisibility(View.INVISIBLE);
            }

            String avatarUrl = user.getAvatar();
            // 头像
            if (!TextUtils.isEmpty(avatarUrl)) {
                // Uses the same name rule as handleUserList: img/abc.png gives abc, and a path
                // without a dot after its last slash gets the default icon.
                int start = avatarUrl.lastIndexOf("/") + 1;
                int end = avatarUrl.lastIndexOf(".");
                if (start >= end) {
                    setAvatar(holder.photoView, getResources().getDrawable(R.drawable.me_ic_login));
                } else {
                    String avatarName = avatarUrl.substring(start, end);
                    if (!ImageStorageUtils.isCachedFileExists("Avatar", avatarName)) {
                        pendingAvatarViews.put(avatarName, holder.photoView);
                        AccountDeviceRequests.getAvatar2(avatarUrl);
                    } else {
                        setAvatar(holder.photoView, ImageStorageUtils.loadImageDrawable("Avatar", avatarName));
                    }
                }
            } else {
                setAvatar(holder.photoView, getResources().getDrawable(R.drawable.me_ic_login));
            }
            return convertView;
        }

        /**
         * 设置头像
         * @param view 头像视图
         * @param headDrawable 头像
         */
        protected void setAvatar(View view, Drawable headDrawable) {
            CommonUtils.setBackgroundCompat(view, headDrawable);
        }
    }
}

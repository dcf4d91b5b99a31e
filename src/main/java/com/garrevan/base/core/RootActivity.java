/*
 * Base activity that sets up the window, joins the shared BroadcastHandler registry and then runs
 * subclass hooks in a fixed order during onCreate. Broadcast messages arrive in the handler
 * callback, which handles a few codes itself and forwards the rest to handleRootMsg. The activity
 * records itself in AppContext on create and resume and hides the keyboard on pause. On destroy it
 * closes its dialog and leaves the registry. One dialog at a time is held in a field that the
 * show, timeout and close helpers share.
 */
package com.garrevan.base.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.R;
import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.LogUtils;
import com.ixritec.ralvitra.bean.BaseMessage;

import org.json.JSONObject;

public class RootActivity extends FragmentActivity {

    protected static String TAG = RootActivity.class.getSimpleName();

    protected static Context context = null;
    public LayoutInflater inflater;
    protected CloudDialog dialog = null;
    protected CloudDialog infoDialog = null;
    protected Bundle savedInstanceState;
    protected ImmersionBar mImmersionBar;
    /**
     * Because this handler joins a static registry, a code broadcast from anywhere reaches every
     * live RootActivity. The callback always returns true, so Handler.handleMessage is never
     * invoked.
     */
    protected BroadcastHandler handler = new BroadcastHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Either code closes the dialog and finishes this activity, so one broadcast
                // finishes every registered activity.
                case 1001:
                case 1021:
                    closeDialog();
                    exit();
                    return true;
                case 9009: {
                    BaseMessage m = (BaseMessage) msg.obj;
                    // Finishes only when the message's from value equals AppContext.appFrom.
                    // Otherwise the break lets handleRootMsg see the message.
                    if (m != null && AppContext.appFrom != null && AppContext.appFrom.equals(m.getFrom())) {
                        closeDialog();
                        exit();
                        return true;
                    }
                    break;
                }

                case 2078: {

                    // The static flag makes the toast appear at most once per process even though
                    // every registered activity receives the broadcast. The message is consumed
                    // and not forwarded, whatever its payload.
                    if (!IRDeviceGlobal.initialized) {
                        IRDeviceGlobal.initialized = true;
                        if (msg.obj instanceof String) {
                            String removedTimes = (String) msg.obj;
                            if (removedTimes != null) {
                                CommonUtils.showShortToast(CommonUtils.getFormattedString(R.string.ir_tip_remove_timer_tasks, removedTimes));
                            }
                        }
                    }

                    return true;
                }

            }
            // Reached for every other code and for a 9009 whose sender did not match.
            handleRootMsg(msg);
            return true;
        }
    });

    /**
     * 处理消息
     * 重载这个方法处理消息
     *
     * @param msg
     */
    protected void handleRootMsg(Message msg) {

    }

    protected void loadViewLayout() {
    }

    protected void findViewById() {
    }

    protected void setListener() {
    }

    /**
     * Exceptions thrown here are caught and logged by initView, so a failure leaves the activity
     * open.
     */
    protected void processLogic() throws Exception {
    }

    protected boolean isSupportImmersion() {
        return AppContext.immersionEnabled;
    }

    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
    }

    /**
     * onCreate中调用
     */
    private void initView() {

        // Runs before ButterKnife.bind, so any layout it sets is in place when views are bound and
        // when findViewById and setListener run.
        loadViewLayout();
        if (isSupportImmersion()) {
            initImmersionBar();
        }

        /* 注入view和事件 */
        ButterKnife.bind(this);
        findViewById();
        setListener();

        try {
            processLogic();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logWarn(TAG, "processLogic()出现了异常 " + e.getMessage());
        }

    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Both the focus and its window token are checked because there may be no focused view,
        // and hiding needs a token.
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so that it is in place before the window is
        // built.
        if(Build.BRAND.equalsIgnoreCase("meizu")){
            setTheme(R.style.AppThemeActivityChangeNoAnimation);
        }
        super.onCreate(savedInstanceState);
        if (AppContext.fullScreen) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            getWindow().setAttributes(params);

            // requestWindowFeature has to run before a content view is set, and layout loading
            // happens later in initView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // 透明状态栏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        this.savedInstanceState = savedInstanceState;
        context = (Context) this;

        AppContext.currentActivity = this;
        AppContext.context = this;
        inflater = LayoutInflater.from(this);

        // Registers before initView, so messages sent during processLogic can already reach this
        // activity.
        addSelf();
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reassigned on resume so that AppContext points at the activity in front after returning
        // from another one.
        AppContext.currentActivity = this;
        AppContext.context = this;

    }

    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard();

    }

    @Override
    protected void onDestroy() {
        // Closes the dialog before the base teardown runs. Afterwards the activity leaves the
        // registry, so later broadcasts no longer reach it.
        closeDialog();
        super.onDestroy();

        removeSelf();
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
    }

    public void exit() {
        finish();
    }

    /**
     * @function: 显示弹窗
     */
    public void showDialog(String title) {
        dialog = DialogFactory.create(this);
        dialog.setTitle(title);
        dialog.show();
    }

    /**
     * @function: 显示弹窗
     */
    public void showDialog(String title, int timeoutSeconds, boolean isCancelable) {
        dialog = DialogFactory.create(this);
        dialog.setTitle(title);
        dialog.setTimeoutSeconds(timeoutSeconds);
        dialog.setCancelable(isCancelable);
        dialog.show();
    }

    /**
     * @param dialogFlag 指定一个弹窗
     * @function: 显示弹窗
     */
    public void showDialog(int dialogFlag, String title, int timeoutSeconds, boolean isCancelable) {
        dialog = DialogFactory.create(dialogFlag, this);
        dialog.setTitle(title);
        dialog.setTimeoutSeconds(timeoutSeconds);
        dialog.setCancelable(isCancelable);
        dialog.show();
    }

    /**
     * Requires a prior showDialog call, because dialog is null until then.
     */
    public void setTimeoutCallback(int deadSeconds, CloudDialog.ClickCallback callback) {
        dialog.setTimeoutCallback(deadSeconds, callback);
    }

    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Passing 0 and null clears the timeout callback once the dialog is dismissed.
            dialog.setTimeoutCallback(0, null);
        }
    }

    public CloudDialog getDialog() {
        return dialog;
    }

    protected void removeSelf(){
        // Pending messages are removed before unregistering, and BroadcastHandler.removeSelf
        // removes them again.
        handler.removeCallbacksAndMessages(null);
        handler.removeSelf(handler);

    }

    protected void addSelf(){
        handler.addSelf(handler);
    }

    /**
     * A String is shown as is, and a JSONObject's code field is mapped through ErrorCodes. Any
     * other type, or a null resulting message, shows nothing.
     */
    protected void showErrorMsg(Object jsonStr) {
        if (jsonStr != null) {

            try {
                String msg = null;
                if (jsonStr instanceof String) {
                    msg = (String) jsonStr;
                } else if (jsonStr instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) jsonStr;
                    // The null fallback passes null to getMessage when the code field is absent.
                    String errorCode = jsonObject.optString("code", null);
                    msg = ErrorCodes.getInstance().getMessage(errorCode);
                }
                if (msg != null) {
                    LogUtils.logError(TAG, "showErrorMsg");
                    CommonUtils.showShortToast(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

package com.garrevan.garrevan.view;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.cache.UpgradeInfoCache;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceState;
import com.garrevan.base.util.AppContext;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.bean.export.DeviceUpgrade;
import com.ixritec.ralvitra.manager.MessageManager2;
import com.ixritec.ralvitra.manager.message.channel.UpdateMessage;
import com.ixritec.ralvitra.manager.message.channel.UpdateProgressMessage;

import java.io.Serializable;

/**
 * 设备固件升级: "app_module_update" 显示设备的新固件并开始升级, "app_module_view" 显示进行中的升级.
 * moduleInfo 是云端推送的升级信息(UpdateMessage), 或设备ID(设备关于界面, 升级信息取自 UpgradeInfoCache).
 */
public class ModuleUpdateActivity extends BaseActivity implements View.OnClickListener {

    private UpdateMessage module;
    private TextView nameText;
    private TextView versionText;
    private TextView infoText;
    private TextView statusText;
    private View upgradeButton;

    @Override
    protected void findViewById() {
        super.findViewById();
        nameText = (TextView) findViewById(R.id.module_name_txt);
        versionText = (TextView) findViewById(R.id.module_version_txt);
        infoText = (TextView) findViewById(R.id.module_info_txt);
        statusText = (TextView) findViewById(R.id.module_status_txt);
        upgradeButton = findViewById(R.id.btn_module_upgrade);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_module_update);
    }

    @Override
    protected void setListener() {
        upgradeButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        Serializable info = getIntent().getSerializableExtra("moduleInfo");
        if (info instanceof UpdateMessage) {
            module = (UpdateMessage) info;
        } else if (info instanceof String) {
            module = fromCache((String) info);
        }
        if (module == null) {
            finish();
            return;
        }
        nameText.setText(module.getName());
        versionText.setText(getString(R.string.module_version, module.getVersion(), module.getNewVersion()));
        infoText.setText(module.getInfo());
        if ("app_module_view".equals(getIntent().getAction())) {
            showUpgrading();
        }
    }

    /** 设备关于界面只给设备ID: 升级信息取自缓存 */
    private UpdateMessage fromCache(String did) {
        DeviceState state = UpgradeInfoCache.getInstance().getUpgradeInfo(did);
        BaseDevice device = DeviceManager2.getInstance().findDevice(did);
        if (state == null || device == null) {
            return null;
        }
        UpdateMessage message = new UpdateMessage();
        message.setFrom(did);
        message.setName(device.getName());
        if (state.getFirmwareInfo() != null) {
            message.setOtaType(1);
            message.setVersion(state.getFirmwareInfo().getVersion());
            message.setNewVersion(state.getFirmwareInfo().getModuleVersion());
            message.setInfo(state.getFirmwareInfo().getDeviceKey());
        } else if (state.getModuleInfo() != null) {
            message.setVersion(state.getModuleInfo().getVersion());
            message.setNewVersion(state.getModuleInfo().getModuleVersion());
            message.setInfo(state.getModuleInfo().getDeviceKey());
        }
        return message;
    }

    private void showUpgrading() {
        upgradeButton.setVisibility(View.GONE);
        statusText.setText(R.string.module_upgrading);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_module_upgrade) {
            AppContext.otaDeviceId = module.getFrom();
            DeviceUpgrade upgrade = new DeviceUpgrade();
            upgrade.setDeviceId(module.getFrom());
            upgrade.setOtaType(module.getOtaType());
            MessageManager2.getInstance().sendUpgrade(upgrade);
            showUpgrading();
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        if (msg.what == 9009 && msg.obj instanceof UpdateProgressMessage) {
            UpdateProgressMessage progress = (UpdateProgressMessage) msg.obj;
            if (module != null && module.getFrom().equals(progress.getFrom())) {
                if (progress.getStatus() == 7) {
                    statusText.setText(getString(R.string.module_upgrade_success, module.getName()));
                } else if (progress.getStatus() == 4 || progress.getStatus() == 8) {
                    statusText.setText(getString(R.string.module_upgrade_fail, module.getName()));
                } else {
                    statusText.setText(getString(R.string.module_upgrading) + " " + progress.getPercent() + "%");
                }
            }
        }
    }
}

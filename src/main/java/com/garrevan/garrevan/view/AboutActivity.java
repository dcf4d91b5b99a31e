package com.garrevan.garrevan.view;

import android.view.View;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AppPages;

/**
 * 关于: 应用名称和当前版本; extraEntryView 是意见反馈入口, 子类可隐藏.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private TextView versionText;
	protected View extraEntryView;

	@Override
	protected void findViewById() {
		super.findViewById();
		versionText = (TextView) findViewById(R.id.version_txt);
		extraEntryView = findViewById(R.id.feedback_layout);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_about);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.feedback_layout) {
			startActivity(AppPages.createIntent("app_feedback"));
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.about);
		versionText.setText(getString(R.string.me_current_version, CommonUtils.getVersionName(this)));
	}

	@Override
	protected void setListener() {
		extraEntryView.setOnClickListener(this);
	}
}

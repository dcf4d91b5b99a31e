/*
 * After-sales menu with three entries. Common problems and device help open the generic web page
 * with a URL and a title from string resources. Feedback opens the feedback page only for a
 * logged-in user and sends anyone else to the login page. setListener attaches the click listeners
 * to the views found in findViewById.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.view.View;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.UserSession;

public class SailedServiceActivity extends BaseActivity implements
		View.OnClickListener {
	private View problemText;
	private View feedbackText;
	private View helpText;

	@Override
	protected void findViewById() {
		super.findViewById();
		problemText = findViewById(R.id.problem_txt);
		feedbackText = findViewById(R.id.feedback_txt);
		helpText = findViewById(R.id.help_txt);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_sailed_service);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.problem_txt) {
			Intent intent = AppPages.createIntent("app_web");
			intent.putExtra("url", getString(R.string.url_question));
			intent.putExtra("title", getString(R.string.common_problem));
			startActivity(intent);
		} else if (viewId == R.id.feedback_txt) {
			// Login is checked on each click, so a user who logs in and comes back reaches
			// feedback on the next tap.
			if(UserSession.isLoggedIn()){
				Intent feedBack = AppPages.createIntent("app_feedback");
				startActivity(feedBack);
			}else{
				startActivity(AppPages.createIntent("app_login"));
			}
		} else if (viewId == R.id.help_txt) {
			Intent intent = AppPages.createIntent("app_web");
			intent.putExtra("url", getString(R.string.url_help));
			intent.putExtra("title", getString(R.string.device_help));
			startActivity(intent);
		}

	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.sailed_service);
	}

	@Override
	protected void setListener() {
		problemText.setOnClickListener(this);
		feedbackText.setOnClickListener(this);
		helpText.setOnClickListener(this);
	}

}

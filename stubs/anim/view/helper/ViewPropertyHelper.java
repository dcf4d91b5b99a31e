// Stand-in for anim.view.helper.ViewPropertyHelper (a view-property animation helper library):
// sets a View's scale, alpha and pivot through the View's own properties.
package anim.view.helper;

import android.view.View;

public final class ViewPropertyHelper {

	private ViewPropertyHelper() {
	}

	public static void setScaleX(View view, float scaleX) {
		view.setScaleX(scaleX);
	}

	public static void setScaleY(View view, float scaleY) {
		view.setScaleY(scaleY);
	}

	public static void setAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static void setPivotX(View view, float pivotX) {
		view.setPivotX(pivotX);
	}

	public static void setPivotY(View view, float pivotY) {
		view.setPivotY(pivotY);
	}
}

/*
 * Pairs the main and preview XmlContainer of a device page with their DOM roots and forwards
 * display calls to each container's root widget. Most getters and show methods dereference the
 * container directly, so callers check hasPreview or set a container first. Passing null to a
 * container setter destroys the current container; passing a new one replaces it without
 * destroying the old one.
 */
package com.garrevan.view.domain;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;

import org.w3c.dom.Node;

public class DeviceView {
	/** 是否是html5文件 */
	private boolean isHTML5 = false;
	/** 主容器 */
	private XmlContainer mainContainer;
	/** 主容器对应的根节点 */
	private Node mainRoot;
	/** 预览界面容器 */
	private XmlContainer previewContainer;
	/** 预览界面节点 */
	private Node previewRoot;

	public XmlContainer getMainContainer() {
		return mainContainer;
	}

	public Node getMainRoot() {
		return mainRoot;
	}

	/**
	 * Requires a main container whose root was registered during parsing.
	 */
	public View getMainView() {
		return mainContainer.getRoot().getView();
	}

	public View getPreview() {
		if (null == previewContainer) {
			return null;
		}
		return previewContainer.getRoot().getView();
	}

	public XmlContainer getPreviewContainer() {
		return previewContainer;
	}

	public int getPreviewHeight() {
		return previewContainer.getRoot().getH();
	}

	public Node getPreviewRoot() {
		return previewRoot;
	}

	public int getPreviewWith() {
		return previewContainer.getRoot().getW();
	}

	public boolean hasPreview() {
		return previewContainer != null && previewContainer.getRoot() != null;
	}

	/**
	 * Requires a preview container; hasPreview should be checked first.
	 */
	public boolean hasShowPreview() {
		return previewContainer.getRoot().hasLayout();
	}

	/**
	 * 将预览视图从其父容器中移除
	 */
	public void initPreview() {
		BaseView preVew = previewContainer.getRoot();
		ViewParent parent = preVew.getView().getParent();

		if (parent != null) {
			ViewGroup vg = (ViewGroup) parent;
			vg.removeView(preVew.getView());
		}
	}

	public boolean isAllowZoom() {
		return mainContainer.isAllowZoom();
	}

	public boolean isHTML5() {
		return isHTML5;
	}

	/**
	 * True only while the main container has a running TimerAction; false without a main
	 * container.
	 */
	public boolean needRequery() {
		if (mainContainer != null)
			return mainContainer.hasRunningTimer();
		return false;
	}

	public void setIsHTML5(boolean isHTML5) {
		this.isHTML5 = isHTML5;
	}

	/**
	 * Only a null argument destroys the current container. A non-null argument overwrites the
	 * reference without calling destroy on the old one.
	 */
	public void setMainContainer(XmlContainer mainContainer) {
		if (mainContainer == null && this.mainContainer != null) {
			this.mainContainer.destroy();
			this.mainContainer = null;
		} else {
			this.mainContainer = mainContainer;
		}
	}

	public void setMainRoot(Node mainRoot) {
		this.mainRoot = mainRoot;
	}

	public void setPreviewContainer(XmlContainer previewContainer) {
		if (previewContainer == null && this.previewContainer != null) {
			this.previewContainer.destroy();
			this.previewContainer = null;
		} else {
			this.previewContainer = previewContainer;
		}
	}

	public void setPreviewRoot(Node previewRoot) {
		this.previewRoot = previewRoot;
	}

	public void showMain() {
		mainContainer.getRoot().show();
	}

	public void showPreview() {
		previewContainer.getRoot().show();
	}

	/**
	 * Same lookup as XmlContainer.trigger but on the main container only. It does nothing without
	 * a main container or when the name is unknown.
	 */
	public void trigger(String string, String name) {
		BaseView view = null;

		if (mainContainer != null) {

			if (name == null || "root".equals(name)) {
				view = mainContainer.getRoot();
			} else {
				view = mainContainer.getView(name);
			}

		}

		if (view != null) {
			view.trigger(string);
		}

	}

}

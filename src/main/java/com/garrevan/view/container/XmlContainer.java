/*
 * Builds a widget tree from an XML DOM node and holds the factors that turn design-unit sizes into
 * screen pixels. The parsing constructor reads the usable screen size first. parseAttributes then
 * reads the design size and zoom flag, picks `scale` and may switch to scrolling mode. After that,
 * parseView walks the DOM recursively, creating widgets by reflection, applying their attributes
 * and registering named ones in `views`, while actions, listeners and device relations go into the
 * shared `actions` list and `dvids` map. Preview containers then run layoutExpend("root"), and
 * destroy unregisters variable listeners before clearing actions, groups, widgets and relations.
 */
package com.garrevan.view.container;

import android.content.Context;
import android.webkit.WebView;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.TimerAction;
import com.garrevan.view.action.VarAction;
import com.garrevan.view.data.DataHolder;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.helper.ActionParser;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.BlockView;
import com.garrevan.view.widget.ChartView;
import com.garrevan.view.widget.LinearView;
import com.garrevan.view.widget.ListView;
import com.garrevan.view.widget.ViewView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlContainer {

	public static final String TAG = "f";

	/** 模式一 */
	public static final int MODE_ONE = 1;

	/** 模式二 */
	public static final int MODE_TWO = 2;

	/** 模式三 */
	public static final int MODE_THREE = 3;

	/**
	 * Set only by the parsing constructor from AppContext.context, and passed to every widget
	 * constructor during parsing.
	 */
	private Context context;

	/**
	 * 最大扩展高度
	 */
	private float maxExpandHeight = 0;

	private boolean allowZoom = false;

	/**
	 * Set only in parseAttributes, when the design is much taller than the screen and zoom is not
	 * allowed.
	 */
	private boolean scrolling = false;

	// 设计宽度
	private float designWidth = 720;
	// 设计高度
	private float designHeight = 1234;
	// 屏幕宽
	private float screenWidth = 0;
	// 界面高
	private float screenHeight = 0;
	// 缩放比例
	private float scale = 0;
	// 扩展比例
	private float expendScale = 0;
	// 扩展后的偏移
	private float expendOffset = 0;

	// 控件对象集合 ，根节点key是 "root"
	private Map<String, BaseView> views = new HashMap<String, BaseView>();

	// 相关设备集合
	private Map<String, DvidInfo> dvids = null;

	// 分组控件 ，如 "map"键值对应 Map的block和view集合
	private Map<String, List<BaseView>> viewGroups = null;

	// 动作集合
	private List<BaseAction> actions = null;

	// 设备配置信息
	private BaseDevice pageInfo = null;
	// 设备预览标示
	private boolean preview = false;

	/**
	 * Filled only through addView and read only by setTextAll. It is separate from `views`, which
	 * keeps named widgets only.
	 */
	private List<BaseView> allViews = new ArrayList<BaseView>();

	/**
	 * Only stores the page info: `actions`, `context` and the screen fields keep their defaults,
	 * so getAction and hasRunningTimer find nothing.
	 */
	public XmlContainer(BaseDevice pageInfo) {
		this.pageInfo = pageInfo;
	}

	/**
	 * Linear scan that skips VarAction entries and returns the first action whose name matches. It
	 * returns null when `actions` or `name` is null.
	 */
	public BaseAction getAction(String name) {
		if (actions != null && name != null) {
			for (BaseAction action : actions) {
				if (!(action instanceof VarAction)) {
					if (name.equals(action.getName())) {
						return action;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the list built by addToGroup for this id, or null for an id never grouped.
	 */
	public List<BaseView> getViewGroup(String id) {
		return viewGroups.get(id);
	}

	/**
	 * `dvids` exists only after parseView has met a "relation" element; before that the entry is
	 * silently dropped.
	 */
	public void putDvid(String id, DvidInfo info) {
		if (dvids != null)
			dvids.put(id, info);
	}

	/**
	 * The group map is created on first use. Lists keep insertion order and do not filter
	 * duplicates.
	 */
	public void addToGroup(String group, BaseView view) {
		if (viewGroups == null) {
			viewGroups = new HashMap<String, List<BaseView>>();
		}
		if (viewGroups.containsKey(group)) {
			viewGroups.get(group).add(view);
		} else {
			List<BaseView> list = new ArrayList<BaseView>();
			list.add(view);
			viewGroups.put(group, list);
		}
	}

	/**
	 * Unnamed views are skipped. The first view registered under a name wins, so getView returns
	 * the earliest parsed widget with that name.
	 */
	private void registerView(BaseView view) {
		if (views == null) {
			views = new HashMap<String, BaseView>();
		}
		if (view == null) {
			LogUtils.logWarn(TAG, "Add viewAction is null");
			return;
		}
		String key = view.getName();
		if (key != null && !views.containsKey(key)) {
			views.put(key, view);
		}
	}

	/**
	 * Tags listed here are parsed recursively with their own child elements. Any other widget tag
	 * is a leaf whose child elements only supply listeners.
	 */
	private boolean isContainerTag(String nodeValue) {
		if (nodeValue.equals("linear") || nodeValue.equals("list")
				|| nodeValue.equals("chart") || nodeValue.equals("frame")
				|| nodeValue.equals("block") || nodeValue.equals("scroll")
				|| nodeValue.equals("tabs") || nodeValue.equals("tab")) {
			return true;
		}
		return false;
	}

	/**
	 * 解析页面内容，创建容器
	 * 
	 * @param pageInfo
	 *            页
	 * @param root
	 *            xml的根节点
	 * @param isPreview
	 *            页预览标示
	 */
	public XmlContainer(BaseDevice pageInfo, Node root, boolean isPreview) {
		// Screen sizes must be set before parseAttributes because scale is derived from them.
		// `actions` must exist before parsing because parseView hands it to ActionParser.
		this.context = AppContext.context;
		// 获得屏幕宽和高
		screenWidth = DeviceViewManager.getScreenWidth();
		// The usable height excludes the status bar, e.g. 1280 - 50 = 1230.
		screenHeight = DeviceViewManager.getScreenHeight()
				- DeviceViewManager.getStatusBarHeight();
		maxExpandHeight = screenHeight;
		actions = new ArrayList<BaseAction>();

		this.pageInfo = pageInfo;
		// 是否是预览状态
		preview = isPreview;
		// 解析根节点并以此为根节点开始解析
		parseAttributes(root);
	}

	/**
	 * 销毁容器
	 */
	public void destroy() {
		// 取消相应变量监听
		if (pageInfo != null) {
			// Runs before `actions` is cleared below, so the listener removal still sees every
			// action.
			ViewGlobal.getInstance()
					.removeVarActions(this.getActions(), pageInfo.getId(),preview);
		}
		// 清空动作集合
		if (null != actions) {
			for (BaseAction action : actions) {
				// For the main container only, a timer still running at teardown marks the page so
				// it is queried again.
				if (isMain()) {
					if (action instanceof TimerAction) {
						if (((TimerAction) action).isRunning() && null != pageInfo) {
							pageInfo.setNeedReQuery(true);
						}
					}
				}
				action.clear();
			}
			actions.clear();
		}
		// 清空分组集合
		if (null != viewGroups) {
			viewGroups.clear();
		}
		// 清空控件集合
		if (null != views) {
			if (views.get("root") != null) {
				// Only the root widget gets destory here. Other registered widgets are just
				// dropped from the map.
				views.get("root").destory();
			}
			views.clear();
		}

		if (null != dvids) {
			dvids.clear();
		}
	}

	public DvidInfo getDvid(String dvid) {
		if (dvid != null && dvids != null) {
			return dvids.get(dvid);
		}
		return null;

	}

	/**
	 * 返回在预览还是主屏
	 * 
	 * @return true if is main else false
	 */
	public boolean isMain() {
		return !preview;
	}

	public BaseDevice getPageInfo() {
		return pageInfo;
	}

	/**
	 * Multiplies a design-unit number by `scale`, e.g. "20" with scale 1.5 gives 30. Non-numeric
	 * text throws NumberFormatException.
	 */
	public float scaleFont(String size) {
		float scaleVlue = Float.parseFloat(size) * scale;
		return scaleVlue;
	}

	/**
	 * Sums the heights of the direct BlockView and ViewView children that are not "gone" (the
	 * class check is exact, so subclasses are not counted). It then takes the smaller of the
	 * aspect gap and the free room, halves it, and derives a horizontal offset. Example: design
	 * 720x1234, screen 720x1080, idealHeight 1000: needExpend ≈ 0.214 and calcExpend = 0.08, so
	 * expendScale = 0.04 and expendOffset = 720 * 0.04 / 2 = 14.4.
	 */
	public void layoutExpend(String key) {
		BaseView rootView = views.get(key);
		// 得到根节点的子节点
		List<BaseView> children = rootView.getChildren();
		if (children == null) {
			return;
		}
		// 高度
		int idealHeight = 0;
		for (BaseView child : children) {
			if (child.getClass() == BlockView.class) {
				if (!child.getVisiable().equals("gone")) {
					idealHeight += child.getH();
				}
			} else if (child.getClass() == ViewView.class) {
				if (!child.getVisiable().equals("gone")) {
					idealHeight += child.getH();
				}
			}
		}
		float needExpend = (designHeight/designWidth)
				- (screenHeight/screenWidth);
		float calcExpend = (maxExpandHeight - idealHeight) / (float) idealHeight;
		expendScale = needExpend > calcExpend ? calcExpend : needExpend;
		LogUtils.logError(TAG, "NeedExpend=" + needExpend + "  calcExpend=" + calcExpend  + "  expendScacle=" + expendScale);
		// Only half of the chosen stretch is applied; the offset below uses the halved value.
		expendScale /= 2;
		expendOffset = screenWidth * expendScale / 2;
	}

	/**
	 * Unlike destroy, the actions are cleared but stay in the list.
	 */
	public void clearActions() {
		if (null != actions) {
			for (BaseAction action : actions) {
				action.clear();
			}
		}
	}

	public List<BaseAction> getActions() {
		return actions;
	}

	public BaseView getView(String key) {
		if (key == null) {
			return null;
		}
		return views.get(key);
	}

	public BaseView getRoot() {
		return views.get("root");
	}

	public float getExpendScale() {
		return expendScale;
	}

	public float getExpendOffset() {
		return expendOffset;
	}

	/**
	 * Centring margin when scale was fitted to height, e.g. screen width 1080, scale 1.2, design
	 * 720 gives (1080 - 864) / 2 = 108. It is 0 whenever scale equals screenWidth / designWidth.
	 */
	public int getOffsetY() {
		return (int) ((screenWidth - scale * designWidth) / 2);
	}

	public boolean isScrolling() {
		return scrolling;
	}

	/**
	 * Uses the plain width ratio rather than `scale`, e.g. "360" on a 1080-wide screen with design
	 * width 720 gives 540.
	 */
	public float scaleX(String width) {
		float w = Float.parseFloat(width) * screenWidth / designWidth;
		return w;
	}

	public float getMaxExpandHeight() {
		return maxExpandHeight;
	}

	/**
	 * 给定范围y轴缩放,参数为原来的高
	 * 
	 * @param height
	 *            要缩放的值
	 * @return 缩放后的高
	 */
	public float scaleY(String height) {
		// Uses the height ratio even in scrolling mode, where `scale` follows width instead.
		float h = Float.parseFloat(height) * screenHeight / designHeight;
		return h;
	}

	public void addView(BaseView view) {
		allViews.add(view);
	}

	/**
	 * Root attributes override the 720x1234 default design size. In the first branch the screen is
	 * relatively wider than the design: preview fits height, main fits width. Example: design
	 * 720x1234 on 1080x1500 gives 0.583 < 0.72. The gap 1.714 - 1.389 = 0.325 exceeds 0.18, so
	 * without allowZoom the container scrolls with scale 1.5 and maxExpandHeight 1851.
	 */
	private void parseAttributes(Node node) {
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (attribute.getNodeName().equals("designWidth")) {
				designWidth = Float.parseFloat(attribute.getNodeValue());
			} else if (attribute.getNodeName().equals("designHeight")) {
				designHeight = Float.parseFloat(attribute.getNodeValue());
			} else if (attribute.getNodeName().equals("allowZoom")) {
				allowZoom = Boolean.parseBoolean(attribute.getNodeValue());
			}
		}
		if (designWidth / designHeight < screenWidth / screenHeight) {
			if (preview) {
				scale = screenHeight / designHeight;
			} else {
				scale = screenWidth / designWidth;
			}
			// 比例失衡严重时采用滚动方式显示
			if ((designHeight / designWidth) - (screenHeight / screenWidth) > 0.18f
					&& !allowZoom) {
				LogUtils.logError(TAG, "由于比例失衡过于严重采用滚动方式显示");
				scrolling = true;
				maxExpandHeight = (screenWidth / designWidth) * designHeight;
				scale = screenWidth / designWidth;
			}
		} else {
			scale = screenWidth / designWidth;
		}
		// 解析根节点及其子节点
		parseView(node);
		// 实现扩展
		if (preview) {
			// Needs the "root" entry that parseView has just registered.
			layoutExpend("root");
		}

	}

	/**
	 * "root", "page" and "tab" map to LinearView; any other tag name is resolved by
	 * ActionParser.loadClass in the widget package with a "View" suffix. A failed lookup or
	 * constructor is logged and yields null, which callers drop.
	 */
	private BaseView parseView(Node node) {
		BaseView resultView = null;
		if (node.getNodeName().equals("root")) {
			// 使用Linear控制根view
			resultView = new LinearView(context);
			// 设置根view名称为"root"
			resultView.setName("root");
		} else if (node.getNodeName().equals("page")
				|| node.getNodeName().equals("tab")) {
			resultView = new LinearView(context);
		} else {
			// 反射调用生成控件
			final String packageName = "com.garrevan.view.widget";
			Class<?> viewClass = ActionParser.loadClass(packageName, node.getNodeName(), "View");
			if (viewClass != null) {
				try {
					resultView = (BaseView) viewClass
							.getConstructor(Context.class).newInstance(context);
				} catch (Exception e) {
					LogUtils.logWarn(TAG, e.getMessage() + node.getNodeName());
				}
			}
		}
		NamedNodeMap attributes = node.getAttributes();
		if (resultView == null) {
			LogUtils.logWarn(TAG, "未能解析View.");
			return null;
		}
		// The container is attached, then attributes are applied, then the widget is registered.
		// registerView reads getName, so it comes after the attributes.
		resultView.setXmlContainer(this);
		
		// 设置页面父控件属性
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			resultView.setAttribute(attribute.getNodeName(),
					attribute.getNodeValue());
		}
		
		// 注册父控件 放入views集合,Key是某控件名称一般为"root"
		registerView(resultView);

		// 遍历子，子容器等
		NodeList childNodes = node.getChildNodes();

		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			// 不解析注释节点
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String childName = child.getNodeName();
				if (childName.equals("relation")) {

					// Each relation element replaces the whole map, so with several, only the last
					// one is kept.
					dvids = ActionParser.parseDvids(child, this, actions);
				} else if (childName.equals("dialog")
						||childName.equals("commonDialog")
						||childName.equals("drop")
						||childName.equals("spinner")
						||childName.equals("floatMenu")
						||childName.equals("page")) {
					// These elements are parsed and their named widgets registered, but they are
					// not attached as children of the current view; they are reached by name
					// through `views`.
					parseView(child);

				} else if (isContainerTag(childName)) {

					BaseView childView = parseView(child);
					if (childView != null) {
						resultView.addChild(childView);
					}

				} else {

					BaseView childView = null;
					NamedNodeMap childAttr = child.getAttributes();
					// "logic" and "callback" cast the enclosing view, so they assume it is a
					// ListView or a ChartView respectively.
					if (child.getNodeName().equals("listener")) {

						resultView.addListener(ActionParser.parseListener(
								child, actions));

					} else if (child.getNodeName().equals("logic")) {
						((ListView) resultView).setLogic(ActionParser
								.parseCondition(child, actions));
					} else if (child.getNodeName().equals("callback")) {

						((ChartView) resultView).setCallback(ActionParser
								.parseCondition(child, actions));
					} else {
						// 反射调用生成控件
				        final String packageName = "com.garrevan.view.widget";
						Class<?> viewClass = ActionParser.loadClass(packageName, child.getNodeName(), "View");
						if (viewClass != null) {
							try {
								childView = (BaseView) viewClass.getConstructor(
										Context.class).newInstance(context);
							} catch (Exception e) {
								LogUtils.logWarn(TAG,e.getMessage() + child.getNodeName());
							}
						}

					}

					// A leaf widget gets its attributes and is added to its parent and registered.
					// Its own child elements are read only as listeners, never as nested views.
					if (childView != null) {
						childView.setXmlContainer(this);
						for (int j = 0; j < childAttr.getLength(); j++) {
							Node attribute = childAttr.item(j);
							childView.setAttribute(attribute.getNodeName(),
									attribute.getNodeValue());
						}
						resultView.addChild(childView);
						registerView(childView);
						childView.setListeners(ActionParser.parseListeners(child, actions));

					}
				}
			}
		}

		return resultView;
	}

	public boolean isAllowZoom() {
		return allowZoom;
	}

	/**
	 * Named views take precedence over actions with the same name. Either result is cast to
	 * DataHolder.
	 */
	public DataHolder getNamedWidget(String id) {
		if (getView(id) != null)
			return (DataHolder) getView(id);
		else if (getAction(id) != null)
			return (DataHolder) getAction(id);
		return null;
	}

	/**
	 * Returns the platform WebView behind the first registered widget of the widget WebView class.
	 * With several, HashMap order decides which one.
	 */
	public WebView getWebView() {
		Iterator<String> it = views.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			BaseView baseView = getView(key);
			if (baseView instanceof com.garrevan.view.widget.WebView) {
				return (WebView) baseView.getView();
			}
		}
		return null;
	}

	public boolean hasRunningTimer() {
		if (null == actions) {
			return false;
		}
		for (BaseAction action : actions) {
			if (action instanceof TimerAction) {
				if (((TimerAction) action).isRunning()) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * A null name or "root" targets the root widget. Unknown names are ignored.
	 */
	public void trigger(String string, String name) {
		BaseView view = null;
		if (name == null || "root".equals(name)) {
			view = getRoot();
		} else {
			view = getView(name);
		}
		if (view != null) {
			view.trigger(string);
		}

	}

	public BaseView findView(String key) {
		return getView(key);
	}

	public BaseDevice getDevice() {
		return pageInfo;
	}

	/**
	 * 多语言文字所属的设备
	 */
	public BaseDevice getResourceContext() {
		return pageInfo;
	}

	public BaseView getContentView() {
		return getRoot();
	}

	public void dispatchEvent(String eventType, String name) {
		trigger(eventType, name);
	}

	/**
	 * 设计尺寸换算为屏幕尺寸
	 */
	public float parseDimension(String size) {
		return scaleFont(size);
	}

	/**
	 * Truncates toward zero, e.g. "12.9" gives 12.
	 */
	public int parseValue(String value) {
		return (int) Float.parseFloat(value);
	}

	/**
	 * Affects only widgets passed to addView, not every registered one.
	 */
	public void setTextAll(String str) {
		Iterator<BaseView> it = allViews.iterator();
		while (it.hasNext()) {
			BaseView baseView = (BaseView) it.next();
			baseView.setText(str, false);
		}
	}
}

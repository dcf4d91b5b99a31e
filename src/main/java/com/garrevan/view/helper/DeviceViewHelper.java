/*
 * Pushes device data into XML-defined device panels and runs the condition trees those panels
 * carry. Guess, heating, weather, menu, status and online data is found by device id through
 * DeviceViewManager and written as text into DvidInfo slots. Each updater writes the main
 * container and, for all but the status text, the preview container, skipping any that is null; a
 * device without a registered DeviceView is ignored. Condition trees are checked with
 * ExpressionEvaluator and walked as if/elseIf/else chains that run alarm or general actions.
 * Helpers that touch the UI post to the UI thread only when AppContext.context is an Activity, and
 * otherwise do nothing.
 */
package com.garrevan.view.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.action.AlarmAction;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.VarAction;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.MenuBridge;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.BlockView;
import com.garrevan.view.widget.ButtonView;
import com.garrevan.view.widget.DropView;
import com.garrevan.view.widget.ImageView;
import com.garrevan.view.widget.PageView;
import com.garrevan.view.widget.SpinnerView;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.DeviceGuide;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceViewHelper {

	/**
	 * Log tag for the logError calls below; it is a non-final static, so other code can reassign
	 * it.
	 */
	protected static String TAG = "a";
    
	/**
	 * 我猜数据处理
	 */
    public static void updateGuessedData(final BaseDevice device,final String tempValue1, final String tempValue2, final String tempValue3, final String sourceValue) {
		DeviceView deviceView = DeviceViewManager.getDeviceView(device.getId());
        if (deviceView == null) {
            return;
        }

        LogUtils.logError(TAG, "我猜数据接收，更新界面显示dvid");
        
        XmlContainer mainContainer = deviceView.getMainContainer();
        XmlContainer previewContainer = deviceView.getPreviewContainer();
        
    	if (mainContainer != null) {
			// tempValue1 only decides whether dvid 1005 is written, and the value written there is
			// tempValue2; dvids 1004 and 1006 are written every time, even with null values.
			if (tempValue1 != null) {
				setDvidValue(mainContainer, 1005, tempValue2);
			}
			setDvidValue(mainContainer, 1004, tempValue3);
			setDvidValue(mainContainer, 1006, sourceValue);
		}
    	
        if (previewContainer != null) {
        	if (tempValue1 != null) {
				setDvidValue(previewContainer, 1005, tempValue2);
        	}
			setDvidValue(previewContainer, 1004, tempValue3);
			setDvidValue(previewContainer, 1006, sourceValue);
        }
		
    }
    
	/**
	 * 更新热水状态数据
	 */
	public static void updateHeatState(final BaseDevice device, String heatingState, String heatingTime) {
		DeviceView deviceView = DeviceViewManager.getDeviceView(device.getId());
        if (deviceView == null) {
            return;
        }
        
		XmlContainer mainContainer = deviceView.getMainContainer();
        XmlContainer previewContainer = deviceView.getPreviewContainer();
        
    	// Remaining time (1008) is written only when heatingState is neither "0" nor empty, so for
    	// "0" the slot keeps its last value; the state (1007) is always written. heatingState must
    	// be non-null, because equals is called on it first.
    	if (mainContainer != null) {
        	//热水剩余时间
    		if (!heatingState.equals("0") && !TextUtils.isEmpty(heatingState)) {
    			setDvidValue(mainContainer, 1008, heatingTime);
    		}
    		//热水状态
    		setDvidValue(mainContainer, 1007, heatingState);
		}
    	
        if (previewContainer != null) {
        	//热水剩余时间
        	if (!heatingState.equals("0") && !TextUtils.isEmpty(heatingState)) {
        		setDvidValue(previewContainer, 1008, heatingTime);
			}
        	//热水状态
        	setDvidValue(previewContainer, 1007, heatingState);
        }
		
	}

	/**
	 * 天气数据处理
	 */
    public static void updateWeatherInfo(final BaseDevice device,final JSONObject json) throws JSONException {
        LogUtils.logError(TAG, "天气数据接收，更新界面显示dvid");

		DeviceView deviceView = DeviceViewManager.getDeviceView(device.getId());
        if (deviceView == null) {
            return;
        }
        
        XmlContainer mainContainer = deviceView.getMainContainer();
        XmlContainer previewContainer = deviceView.getPreviewContainer();
        
        // All fields are read before any slot is written, so a missing "now" or "f1" object or a
        // missing string key throws JSONException and leaves both panels untouched. aqiDetail is
        // read with optJSONObject, so its absence only skips the pm2.5 slot.
        JSONObject nowJson = json.getJSONObject("now");
        JSONObject tomorrowJson = json.getJSONObject("f1");

        String temperature = nowJson.getString("temperature");
		String weather_code = nowJson.getString("weather_code");
        String weather = nowJson.getString("weather");
        // Tomorrow's night temperature goes to the LOW dvid and the day temperature to the HIGH
        // dvid. Both dvid numbers are resolved through getDefineValue on every write, so one
        // update with both containers makes four reflective lookups.
        String day_air_temperature = tomorrowJson.getString("day_air_temperature");
        String night_air_temperature = tomorrowJson.getString("night_air_temperature");
        JSONObject aqiDetail = nowJson.optJSONObject("aqiDetail");

    	if (mainContainer != null) {
    		//当前温度
            setDvidValue(mainContainer, 20001, temperature);
			//天气code
            setDvidValue(mainContainer, 20002, weather_code);
            //天气描述
			setDvidValue(mainContainer, 20003, weather);
			//pm2.5
            if (aqiDetail != null) {
				setDvidValue(mainContainer, 20004, aqiDetail.optString("pm2_5"));
            }
			//未来温度
            setDvidValue(mainContainer, getDefineValue("DVID_FUTURE1_WEATHER_TEMP_LOW"), night_air_temperature);
            setDvidValue(mainContainer, getDefineValue("DVID_FUTURE1_WEATHER_TEMP_HIGH"), day_air_temperature);
		}
		
        if (previewContainer != null) {
			//当前温度
			setDvidValue(previewContainer, 20001, temperature);
			//天气code
			setDvidValue(previewContainer, 20002, weather_code);
			//天气描述
			setDvidValue(previewContainer, 20003, weather);
			//pm2.5
			if (aqiDetail != null) {
				setDvidValue(previewContainer, 20004, aqiDetail.optString("pm2_5"));
			}
			//未来温度
			setDvidValue(previewContainer, getDefineValue("DVID_FUTURE1_WEATHER_TEMP_LOW"), night_air_temperature);
			setDvidValue(previewContainer, getDefineValue("DVID_FUTURE1_WEATHER_TEMP_HIGH"), day_air_temperature);
        }
    	
    }

	/**
	 * 通过反射读取 com.garrevan.base.define.d 中指定名称的dvid常量，找不到时返回-1
	 */
	private static int getDefineValue(String fieldName) {
		try {
			// Each call loads the class by name, creates an instance through its no-argument
			// constructor and opens the field with setAccessible, so a private constant can be
			// read too. getInt needs an int field or one that widens to int.
			Class<?> defineClass = Class.forName("com.garrevan.base.define.d");
			Object instance = defineClass.newInstance();
			Field declaredField = defineClass.getDeclaredField(fieldName);
			declaredField.setAccessible(true);
			return declaredField.getInt(instance);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Any caught failure, such as a misspelled field name raising NoSuchFieldException, prints
		// its stack trace and ends here with -1.
		return -1;
	}
    
	/**
	 * 刷新设备菜单界面(自定义界面)
	 */
    public static void handleDeviceMessage(final BaseDevice device, final JSONObject json) throws JSONException {
		//0、界面业务实现
		if("actsPost".equals(json.optString("cmd"))) {
			// actsPost messages update the device status and send the broadcast first.
			// handleActsPost also puts name, stepInfo and stepPic into json, and fillDeviceInfo
			// then gets that changed object.
			handleActsPost(device, json);
		}
    	
    	//1、刷新自定义界面数据
    	DeviceView deviceView = DeviceViewManager.getDeviceView(device.getId());
        if (deviceView != null) {
    		XmlContainer mainContainer = deviceView.getMainContainer();
            XmlContainer previewContainer = deviceView.getPreviewContainer();
            
        	// The guide is looked up once by the message id and shared by both containers. It may
        	// be null, and fillDeviceInfo then writes placeholder values.
        	DeviceGuide deviceGuide = MenuBridge.getInstance().getMenu(json.optString("id"));
        	
        	if (mainContainer != null) {
				fillDeviceInfo(mainContainer, json, deviceGuide);
			}
        	if (previewContainer != null) {
				fillDeviceInfo(previewContainer, json, deviceGuide);
			}
		}
    }

	/**
	 * 将菜单信息写入设备状态，并发送刷新消息
	 */
	public static void handleActsPost(BaseDevice device, JSONObject json) throws JSONException {
		// Null inputs return quietly. The status json must still hold an "as" object, or
		// getJSONObject throws.
		if (device == null || device.getStatusJson() == null || json == null) {
			return;
		}
		JSONObject as = device.getStatusJson().getJSONObject("as");
		String id = json.optString("id");
		DeviceGuide deviceGuide = MenuBridge.getInstance().getMenu(id);
		String stepVal = MenuBridge.getInstance().getMenuJson(deviceGuide, json);
		String[] stepInfos;
		if (deviceGuide != null) {
			// The third getStepInfo argument is true only when the id is above 1077 and the model
			// is not one of the three listed ids. For example, id "1080" with model "xyz" gives
			// true, and "1080" with "banfoo" gives false. A missing or non-numeric id makes
			// Integer.valueOf throw NumberFormatException.
			stepInfos = deviceGuide.getStepInfo(stepVal, json.optString("status"),
					Integer.valueOf(id) > 1077 && !Arrays.asList("dqrzuh,banfoo,gueqce".split(",")).contains(device.getModelId()));

			as.put(String.valueOf(3001), deviceGuide.getTitle());
			json.put("name", deviceGuide.getTitle());
			// stepInfos is read at indexes 0 to 2, so a non-null result must hold at least three
			// entries. Entries 1 and 2 are also copied into json so that the broadcast carries
			// them.
			if (stepInfos != null) {
				as.put(String.valueOf(3005), stepInfos[0]);
				as.put(String.valueOf(3007), stepInfos[1]);
				as.put(String.valueOf(3008), stepInfos[2]);
				//语音读
				json.put("stepInfo", stepInfos[2]);
				//图片
				json.put("stepPic", stepInfos[1]);
			}
			as.put(String.valueOf(3002), deviceGuide.getCurrentStep());
			// The next-step flag checks step stepVal + 1; for example, stepVal "3" tests step 4.
			// stepVal must parse as an integer.
			as.put(String.valueOf(3009), deviceGuide.isStepValid(Integer.valueOf(stepVal) + 1) ? 1 : 0);
		} else {
			// Without a guide, placeholders are written: the literal text "null" as the title, -1
			// for the current step and the next-step flag, and empty step texts.
			as.put(String.valueOf(3001), "null");
			as.put(String.valueOf(3005), "");
			as.put(String.valueOf(3007), "");
			as.put(String.valueOf(3008), "");
			as.put(String.valueOf(3002), "-1");
			as.put(String.valueOf(3009), -1);
			json.put("stepInfo", "");
			json.put("stepPic", "");
			json.put("name", "");
		}

		// These four keys are filled on both paths straight from the message and the menu value.
		as.put(String.valueOf(3000), id);
		as.put(String.valueOf(3003), stepVal);
		as.put(String.valueOf(3004), json.optString("left"));
		as.put(String.valueOf(3006), json.optString("status"));
		//发送刷新command
		JSONObject js = new JSONObject(json.toString());
		js.put("from", device.getId());
		BroadcastHandler.sendMsg(2081, js.toString());
	}
    
	/**
	 * 填充菜单相关dvid
	 */
	private static void fillDeviceInfo(XmlContainer container, final JSONObject json,
			DeviceGuide deviceGuide) {
		
		String stepVal = MenuBridge.getInstance().getMenuJson(deviceGuide, json);
		String status = json.optString("status");
		String[] stepInfos;
		// Applies the handleActsPost rules to one panel but writes dvids, not status json. The
		// guide branch also needs the page info: its model id and the menu manager's enabled state
		// for the guide id set the third getStepInfo argument. handleActsPost instead tests id >
		// 1077 there.
		if (deviceGuide != null && container != null && container.getPageInfo() != null) {
			stepInfos = deviceGuide.getStepInfo(stepVal, status,
					RalvitraSDK.getMenuManager().isMenuEnabled(
							Integer.valueOf(deviceGuide.getId())) && !Arrays.asList("dqrzuh,banfoo,gueqce".split(",")).contains(container.getPageInfo().getModelId()));

			setDvidValue(container, 3002, deviceGuide.getCurrentStep()+"");
			//菜单名称
			setDvidValue(container, 3001, deviceGuide.getTitle());
			//菜谱步骤
			if (stepInfos != null) {
				setDvidValue(container, 3005, stepInfos[0]);
				//菜谱图片
				setDvidValue(container, 3007, stepInfos[1]);
				setDvidValue(container, 3008, stepInfos[2]);
			}
			//校验下一步骤是否有效
			setDvidValue(container, 3009, deviceGuide.isStepValid(Integer.valueOf(stepVal) + 1) ? "1" : "0");
		} else {
			// Same placeholders as handleActsPost, written as text here; "-1" goes to both the
			// current step and the next-step flag.
			setDvidValue(container, 3002, "-1");
			setDvidValue(container, 3001, "null");
			setDvidValue(container, 3005, "");
			setDvidValue(container, 3007, "");
			setDvidValue(container, 3008, "");
			setDvidValue(container, 3009, "-1");
		}

		//菜谱id
		setDvidValue(container, 3000, json.optString("id"));
		//菜单温度
		setDvidValue(container, 3003, stepVal);
		//返回剩余时间
		setDvidValue(container, 3004, json.optString("left"));
		//菜单状态
		setDvidValue(container, 3006, status);

	}

	/**
	 * 设备状态中的菜单（acts）信息
	 */
	public static void handleActs(BaseDevice device, JSONObject acts) throws JSONException {
		// Acts from the device status go through the live-message path, including the actsPost
		// branch when cmd says so.
		handleDeviceMessage(device, acts);
	}

	/**
	 * 局域网在线状态变化
	 */
	public static void updateLanState(String deviceId, boolean lanOnline) {
		// LAN reachability is written to the same online slot 1001 used by updateOnlineState; the
		// LAN-only flag and the power dvid are not refreshed here.
		updateOnlineState(deviceId, lanOnline);
	}

	/**
	 * 设备在线状态变化后刷新界面的状态dvid
	 */
	public static void refreshDeviceView(BaseDevice device) {
		// Both updaters read the flags straight from device and touch different dvids, so their
		// order does not matter.
		updateStateFlag(device);
		updatePowerState(device);
	}

	/**
	 * dvid值更新后重绘界面
	 */
	public static void notifyUiUpdate() {
		// postInvalidate may be called from any thread. Only the registered global view is
		// redrawn, and nothing happens when none is set.
		View view = ViewGlobal.getInstance().getView();
		if (view != null) {
			view.postInvalidate();
		}
	}

	/**
	 * The slot is found by the dvid's decimal text. A dvid the container does not define is
	 * dropped without error, so writers can target dvids a layout lacks. container must be
	 * non-null.
	 */
	public static void setDvidValue(XmlContainer container, int dvid, String value) {
		DvidInfo dvidInfo = container.getDvid(String.valueOf(dvid));
		if (dvidInfo != null) dvidInfo.updateValue(value);
	}
    
	/**
     * 更新仅局域网在线标志dvid
     */
    public static void updateStateFlag(final BaseDevice device) {
		DeviceView deviceView = DeviceViewManager.getDeviceView(device.getId());
        if (deviceView == null) {
            return;
        }
        
        XmlContainer mainContainer = deviceView.getMainContainer();
        XmlContainer previewContainer = deviceView.getPreviewContainer();
        
        //不在线但局域网在线时为1
    	if (mainContainer != null) {
    		DvidInfo dvidInfo = mainContainer.getDvid(String.valueOf(1003));
            if (dvidInfo != null) {
                // 1 only when the device is offline in the cloud but reachable on the LAN; a
                // cloud-online device gets 0 whatever its LAN state.
                if (!device.isOnline() && device.isLanOnline()) {
                	dvidInfo.updateValue("1");
                } else {
                	dvidInfo.updateValue("0");
                }
            }
    	}
        if (previewContainer != null) {
    		DvidInfo dvidInfo = previewContainer.getDvid(String.valueOf(1003));
            if (dvidInfo != null) {
                if (!device.isOnline() && device.isLanOnline()) {
                	dvidInfo.updateValue("1");
                } else {
                	dvidInfo.updateValue("0");
                }
            }
        }
    }

    /**
     * 更新状态显示文字dvid
     * @param deviceId
     */
    public static void updateStatusText(final String deviceId, final String statusText) {
		// Only the main container is written; the preview keeps its old status text.
		DeviceView deviceView = DeviceViewManager.getDeviceView(deviceId);
        if (deviceView == null) {
            return;
        }
        
        XmlContainer mainContainer = deviceView.getMainContainer();
        
    	if (mainContainer != null) {
    		DvidInfo dvidInfo = mainContainer.getDvid(String.valueOf(1009));
            if (dvidInfo != null) {
            	dvidInfo.updateValue(statusText);
            }
    	}
    }

    /**
     * 更新在线状态dvid
     * @param deviceId
     */
    public static void updateOnlineState(String deviceId,boolean onlineState) {
		DeviceView deviceView = DeviceViewManager.getDeviceView(deviceId);
        if (deviceView == null) {
            return;
        }
        
        XmlContainer mainContainer = deviceView.getMainContainer();
        XmlContainer previewContainer = deviceView.getPreviewContainer();
        
        if (mainContainer != null) {
			DvidInfo dvidInfo = mainContainer.getDvid(String.valueOf(1001));
            if (dvidInfo != null) {
                if (onlineState) {
                	dvidInfo.updateValue("1");
                } else {
                	dvidInfo.updateValue("0");
                }
            }
		}
        
        if (previewContainer != null) {
			DvidInfo dvidInfo = previewContainer.getDvid(String.valueOf(1001));
            if (dvidInfo != null) {
                if (onlineState) {
                	dvidInfo.updateValue("1");
                } else {
                	dvidInfo.updateValue("0");
                }
            }
        }
    }
    
    /**
     * 绘制全屏颜色
     * @param drawColor
     */
   public static void drawScreenColor(int drawColor) {
	   Context context = AppContext.context;
       if (context instanceof Activity) {
    	   final Activity activity = (Activity) context;
    	   final int color = drawColor;
    	   activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				DisplayMetrics dm = activity.getResources().getDisplayMetrics();
				int w = dm.widthPixels;
		        int h = dm.heightPixels;
		        // The array holds one int per screen pixel. For example, 1080 x 1920 gives
		        // 2,073,600 entries, about 8 MB, and the bitmap needs about as much again.
		        int pixels[] = new int[w * h];//声明数组，用于保存图片的像素信息
		        for (int i = 0; i < pixels.length; i++)//遍历每个像素，从左到右扫描
		        {
		            pixels[i] = color;//设置像素颜色
		        }
		        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);//创建位图
		        Canvas canvas = new Canvas();
		        canvas.drawBitmap(bitmap, 0, 0, null);//绘制位图
			}
		});
       }
   }

    /**
     * 设置界面的显示或隐藏
     * @param mFlag  mFlag = true 隐藏全局视图, mFlag = false 显示全局视图并禁用子控件
     */
    public static void setViewShown(final XmlContainer container, boolean mFlag) {
        // A container without a root view is left alone.
        final BaseView root = container.getRoot();
        if (root == null) {
            return;
        }
        
        // true hides the global view. false shows it where it is, since a start of -1 skips
        // repositioning, and then disables every enabled child except "back" views, which get
        // overlay copies. The page info serves as the device when overlay images are loaded.
        if (mFlag) {
        	setContainerVisible(container, false, -1, -1);
        } else {
        	setContainerVisible(container, true, -1, -1);
        	setChildrenEnabled(container.getPageInfo(), root, false, null, true);
        }
    }

    /**
     * 更新设备类型计数dvid
     * @param deviceId
     */
    public static void updateDeviceType(String deviceId) {
		DeviceView deviceView = DeviceViewManager.getDeviceView(deviceId);
        if (deviceView == null) {
            return;
        }
        
        XmlContainer mainContainer = deviceView.getMainContainer();
        XmlContainer previewContainer = deviceView.getPreviewContainer();
        
		// The unread count for "typeDevice" and the current user is read once for both containers;
		// AppContext.currentUser must be set. A count of 3 is written as "3".
		int unreadMsgs = DBUtil.getInstance().countUnreadMsgs(deviceId, "typeDevice", AppContext.currentUser.getUid());
        
    	if (mainContainer != null) {
    		DvidInfo dvidInfo = mainContainer.getDvid(String.valueOf(1000));
            if (dvidInfo != null) {
                dvidInfo.updateValue(unreadMsgs + "");
            }
    	}
    	
        if (previewContainer != null) {
    		DvidInfo dvidInfo = previewContainer.getDvid(String.valueOf(1000));
            if (dvidInfo != null) {
                dvidInfo.updateValue(unreadMsgs + "");
            }
        }
    	
    }

    public static void setContainerVisible(XmlContainer container, final boolean mIsEnable, final float start, float end) {
        View parent = ViewGlobal.getInstance().getView();
        if (parent == null) {
            return;
        }
        // Without a global view or its parent nothing changes, not even the visibility.
        ViewGroup mParentView = (ViewGroup) parent.getParent();
        if (mParentView == null) {
            return;
        }

        // Counting down from count - 2 to index 2 keeps the first two children and the last one,
        // and keeps the indexes still to be removed valid. With 6 children, indexes 4, 3 and 2 are
        // removed and 3 remain; with 3 or fewer, nothing is removed.
        int count = mParentView.getChildCount();
        //从倒数第二个子View开始删除，直到index=2
        for (int i = count - 2; i > 1; i--) {
            mParentView.removeViewAt(i);
        }
        
        if (mIsEnable) {
            // Only a positive start moves the view and resizes it. A negative end means the
            // container's maximum expand height: start 100, end -1 and a maximum of 900 give a
            // height of 800.
            if (start > 0) {
                parent.setY(start);

                if (end < 0) {
                    end = container.getMaxExpandHeight();
                }

                ViewGroup.LayoutParams rl = parent.getLayoutParams();
                if (rl != null) {
                    rl.height = CommonUtils.roundToInt((end - start));
                }
            }

            parent.setVisibility(View.VISIBLE);
        } else {
            parent.setVisibility(View.GONE);
        }
        // end is logged after any replacement, so it shows the height bound that was used.
        LogUtils.logWarn("zsf", "Enable " + mIsEnable + "start " + start + "end " + end);
    }
    
    /**
     * Dvid值变化时，检查报警条件
     * @param dvidInfo 变化的dvid
     */
    public static void evaluateDvidCondition(XmlContainer container, DvidInfo dvidInfo, Condition root) {
        if (root == null) {
            return;
        }
        
        // The temporary Condition holds only the expression, with dvid references resolved against
        // the container that owns the changed dvid. root's actions and children stay in the tree
        // unchanged. When root has no expression, the empty Condition is checked.
        Condition tmpCondition = new Condition();
        if (root.getCondition() != null) {
        	//添加指定模式所属容器容器container查找dvid条件
        	tmpCondition.setCondition(ExpressionEvaluator.replaceDvids(dvidInfo.getXmlContainer(), root.getCondition()));
        }
        
        if (ExpressionEvaluator.checkCondition(container, tmpCondition)) {
            runAlarmConditions(container, dvidInfo, root);
        }
        
    }
    
    public static void runAlarmConditions(XmlContainer container, DvidInfo dvidInfo, Condition root) {
        if (root == null) {
            return;
        }

        // Only AlarmAction entries run here, each given the changed dvid; other action types in
        // the list are skipped.
        if (root.getActions() != null && root.getActions().size() != 0) {//检查报警消息
            for (BaseAction action : root.getActions()) {
                if (action instanceof AlarmAction) {
                    AlarmAction alarmAction = (AlarmAction) action;
                    alarmAction.perform(dvidInfo);
                }
            }
        }

        if (root.getConditions() == null) {
            return;
        }

        // status carries the chain across siblings: -1 means a branch fired or no chain is open, 0
        // means the if failed, and 1 means an elseIf failed. For siblings if(false), elseIf(true),
        // else, status goes to 0, the elseIf fires and sets -1, and the else is skipped. Each
        // child's getType must be non-null.
        int status = -1;
        for (Condition condition : root.getConditions()) {
        	
        	Condition tmpCondition = new Condition();
            if (condition.getCondition() != null) {
            	//添加指定模式所属容器容器container查找dvid条件
            	tmpCondition.setCondition(ExpressionEvaluator.replaceDvids(dvidInfo.getXmlContainer(), condition.getCondition()));
            }
            
            if (condition.getType().equals("if")) {
                if (ExpressionEvaluator.checkCondition(container, tmpCondition)) {
                    runAlarmConditions(container, dvidInfo, condition);
                    status = -1;
                } else {
                    status = 0;
                }
            }

            if (condition.getType().equals("elseIf")) {
                if (status == 0 || status == 1) {
                    if (ExpressionEvaluator.checkCondition(container, tmpCondition)) {
                        runAlarmConditions(container, dvidInfo, condition);
                        status = -1;
                    } else {
                        status = 1;
                    }
                }
            }

            // The else branch still checks its own expression before running, and it closes the
            // chain with -1 whether or not that check passes.
            if (condition.getType().equals("else")) {
                if (status == 0 || status == 1) {
                    if (ExpressionEvaluator.checkCondition(container, tmpCondition)) {
                        runAlarmConditions(container, dvidInfo, condition);
                    }
                    status = -1;
                }
            }
        }
    }

    /**
     * 更新电源显示状态Dvid
     */
    public static void updatePowerState(final BaseDevice device) {
		DeviceView deviceView = DeviceViewManager.getDeviceView(device.getId());
        if (deviceView == null) {
            return;
        }
        
        XmlContainer mainContainer = deviceView.getMainContainer();
        XmlContainer previewContainer = deviceView.getPreviewContainer();
        
        if (mainContainer != null) {
    		DvidInfo dvidInfo = mainContainer.getDvid(String.valueOf(1002));
            if (dvidInfo != null) {
                // 1 when any of cloud online, LAN online or connected holds, and 0 only when all
                // three are false.
                if (device.isOnline()|| device.isLanOnline() || device.isConnected()) {
                    dvidInfo.updateValue("1");
                } else {
                    dvidInfo.updateValue("0");
                }
            }
        }
        
        if (previewContainer != null) {
    		DvidInfo dvidInfo = previewContainer.getDvid(String.valueOf(1002));
            if (dvidInfo != null) {
                if (device.isOnline()|| device.isLanOnline() || device.isConnected()) {
                    dvidInfo.updateValue("1");
                } else {
                    dvidInfo.updateValue("0");
                }
            }
        }
    	
    }

    /**
     * 更新模式
     * @param mode dvid值
     */
    public static void updateModeValue(final BaseDevice device, int mode) {
		DeviceView deviceView = DeviceViewManager.getDeviceView(device.getId());
        if (deviceView == null) {
            return;
        }
        
        XmlContainer mainContainer = deviceView.getMainContainer();
        XmlContainer previewContainer = deviceView.getPreviewContainer();
        
        if (mainContainer != null) {
    		DvidInfo dvidInfo = mainContainer.getDvid(String.valueOf(1011));
            if (dvidInfo != null) {
                    dvidInfo.updateValue(String.valueOf(mode));
            }
        }
        
        if (previewContainer != null) {
    		DvidInfo dvidInfo = previewContainer.getDvid(String.valueOf(1011));
            if (dvidInfo != null) {
                dvidInfo.updateValue(String.valueOf(mode));
            }
        }

    }

    /**
     * 递归设置子控件的可用状态
     * @param enabled 可用状态
     * @param filterNames 禁用时跳过的控件名称
     * @param addFlag 跳过的控件是否添加覆盖视图
     */
    public static void setChildrenEnabled(final BaseDevice device, final BaseView root, final boolean enabled,
                                    final String[] filterNames, final boolean addFlag) {
        if (root == null) {
            return;
        }

        List<BaseView> children = root.getChildren();
        if (children == null) {
            return;
        }

        for (BaseView view : children) {
            // While disabling, children flagged "back" are skipped along with their subtrees and,
            // when addFlag is set, covered by an overlay copy.
            if (view.getFlag() != null && view.getFlag().equals("back") && !enabled) {
                if (addFlag) {
                    addOverlayView(device, view);
                }
                continue;
            }

            boolean isExist = false;
            // filterNames applies only while disabling. Enabling reaches every child whose
            // getEnable is true, named ones and "back" ones included.
            if (filterNames != null && !enabled) {
                for (String filterName : filterNames) {
                    if (filterName.equals(view.getName())) {
                        if (addFlag) {
                            addOverlayView(device, view);
                        }
                        isExist = true;
                        break;
                    }
                }
            }

            if (isExist) {
                continue;
            }

            // Children whose getEnable is false are skipped with their whole subtree and keep
            // their current state; the recursion passes the same arguments down.
            if (view.getEnable()) {
                view.getView().setEnabled(enabled);
                setChildrenEnabled(device, view, enabled, filterNames, addFlag);
            }
        }
    }
    
    private static void addOverlayView(final BaseDevice device, BaseView afterView) {
        // BlockView gets no overlay. Only ButtonView and ImageView produce a view; any other type
        // returns below without adding anything.
        if (afterView == null || afterView instanceof BlockView) {
            return;
        }
        View rootView = ViewGlobal.getInstance().getView();
        if (rootView == null) {
            return;
        }

        // The global view's parent must be a RelativeLayout, or the cast throws
        // ClassCastException.
        RelativeLayout root = (RelativeLayout) rootView.getParent();
        if (root == null) {
            return;
        }

        int[] btnPos = new int[2];
        // Screen coordinates become parent coordinates by subtracting the status bar height. For
        // example, a control at screen y 300 with a 75 px bar is placed at y 225.
        afterView.getView().getLocationOnScreen(btnPos);
        String backText = afterView.getText();
        View view = null;
        if (afterView instanceof ButtonView) {
            Button button = new Button(AppContext.context);
            view = button;
            view.setClickable(false);
            if (backText != null) {
                button.setText(backText);

                if (afterView.getColor() != null) {
                    button.setTextColor(Color.parseColor(afterView.getColor()));
                }

                // Colour and size are applied only when the source has text. A size of -100000
                // keeps the default; any other size is used in pixels.
                if (afterView.getSize() != -100000) {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, afterView.getSize());
                }
            }
        } else if (afterView instanceof ImageView) {
            android.widget.ImageView imageView = new android.widget.ImageView(AppContext.context);
            view = imageView;

            String imageFileName = afterView.getImg();
            if (imageFileName != null) {
                imageView.setImageDrawable(ImageStorageUtils.loadProductDrawable(device, imageFileName));
            }
        }

        if (view == null) {
            return;
        }

        view.setX(btnPos[0]);
        view.setY(btnPos[1] - DeviceViewManager.getStatusBarHeight());

        // A new view has layout params only after addView, so the size is set after adding and
        // then applied again with setLayoutParams.
        root.addView(view);
        ViewGroup.LayoutParams rl = view.getLayoutParams();
        rl.height = afterView.getH();
        rl.width = afterView.getW();

        view.setLayoutParams(rl);

        String backgroundImage = afterView.getBkImg();
        if (backgroundImage != null && !backgroundImage.startsWith("#")) {
            if (backgroundImage.startsWith("#")) {
                view.setBackgroundColor(Color.parseColor(backgroundImage));
            } else {
                CommonUtils.setBackgroundCompat(view, ImageStorageUtils.loadProductDrawable(device, backgroundImage));
            }
        }

    }

	/**
	 * 执行条件语句下的动作
	 * @param root 条件语句root
	 */
	public static void executeCondition(XmlContainer container, Condition root, Object... userData) {
		if (root == null) return;
		// userData goes both to the check and to every action, so actions can read the data that
		// triggered them.
		boolean isExec = ExpressionEvaluator.checkCondition(container, root, userData);
		if (isExec) {
			runConditionActions(container, root, userData);
		}
	}

	private static void runConditionActions(XmlContainer container, Condition root, Object... userData) {
		if (root == null) {
			return;
		}

		List<BaseAction> actions = root.getActions();

		if (actions != null) {
			for (BaseAction action : actions) {
				// VarAction entries run at once on the calling thread. The rest go through
				// performActions to the UI thread, and performActions skips VarAction so none runs
				// twice.
				if (action instanceof VarAction) {
					action.perform(container, AppContext.context, userData);//var动作在当前线程单独执行
				}
			}

			performActions(container, actions, userData);
		}

		if (root.getConditions() != null) {
			// Same chain rules as runAlarmConditions, but each child is checked as it is with
			// userData, without dvid rewriting, and a fired branch runs all its action types. Off
			// the UI thread, children are checked right after the parent's actions are posted, so
			// they can run before those actions.
			int status = -1;
			for (Condition condition : root.getConditions()) {
				if (condition.getType().equals("if")) {
					if (ExpressionEvaluator.checkCondition(container, condition, userData)) {
						runConditionActions(container, condition, userData);
						status = -1;
					} else {
						status = 0;
					}
				}

				if (condition.getType().equals("elseIf")) {
					if (status == 0 || status == 1) {
						if (ExpressionEvaluator.checkCondition(container, condition, userData)) {
							runConditionActions(container, condition, userData);
							status = -1;
						} else {
							status = 1;
						}
					}
				}

				if (condition.getType().equals("else")) {
					if (status == 0 || status == 1) {
						if (ExpressionEvaluator.checkCondition(container, condition, userData)) {
							runConditionActions(container, condition, userData);
						}
						status = -1;
					}
				}
			}
		}
	}

	/**
	 * 在UI线程中执行多个非var动作
	 * @param actions
	 */
	public static void performActions(XmlContainer container, List<BaseAction> actions, Object... userData) {
		if (actions != null && actions.size() > 0) {
			Context context = AppContext.context;
	        if (context instanceof Activity) {
	        	final Activity activity = (Activity) context;
	        	final List<BaseAction> actions_ = actions;
	        	final XmlContainer container_ = container;
	        	final Object[] userData_ = userData;
	        	// final local references let the Runnable reach the arguments. When the context is
	        	// not an Activity, no non-var action runs.
	        	activity.runOnUiThread(new Runnable() {
					public void run() {
						for (BaseAction action : actions_) {
							if (action instanceof VarAction) continue;
							action.perform(container_, AppContext.context, userData_);
						}
					}
				});
	        }
		}
	}

	/**
	 * 在UI线程中刷新设备界面的文字
	 * @param deviceId
	 * @param value
	 */
	public static void refreshDevice(final String deviceId, final String value) {
        Context context = AppContext.context;
        if (context instanceof Activity) {
        	final Activity activity = (Activity) context;
        	activity.runOnUiThread(new Runnable() {
				public void run()
                {
					// The view is looked up when the UI thread runs the Runnable, so it sees the
					// views registered at that moment.
					DeviceView deviceView = DeviceViewManager.getDeviceView(deviceId);
			        if (deviceView == null) {
			            return;
			        }
			        
			        XmlContainer mainContainer = deviceView.getMainContainer();
			        XmlContainer previewContainer = deviceView.getPreviewContainer();
			        
		        	if (mainContainer != null) {
		        		mainContainer.setTextAll(value);
		        	}
		        	if (previewContainer != null) {
		        		previewContainer.setTextAll(value);
		        	}
                }
            });
        }
	}

    /**
     * 在UI线程中打开指定控制面板 pageName 定义的新面板名称
     */
	public static void openPage(final XmlContainer container, final String pageName) {
        Context context = AppContext.context;
        if (context instanceof Activity) {
        	final Activity activity = (Activity) context;
        	activity.runOnUiThread(new Runnable() {
				public void run()
				{
					// The page opens only if the container defines a view with that name. The
					// intent passes the name and the page info's device id to PageView.
					BaseView view = container.getView(pageName);
					if (view == null) {
						return;
					}
					Intent intent = new Intent(activity, PageView.class);
					intent.putExtra("pageName", pageName);
					intent.putExtra("deviceId",container.getPageInfo().getId());
					activity.startActivity(intent);
				}
			});
        }
	}

	/**
	 * 在UI线程中关闭全局弹出视图
	 */
	public static void dismissPopup() {
		// The popup check runs on the caller's thread; dismissDialog runs later on the UI thread.
		if (ViewGlobal.getInstance().getPopup() != null) {
			Context context = AppContext.context;
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ViewGlobal.getInstance().dismissDialog();
					}
				});
			}
		}
	}

	/**
	 * 在UI线程中退出app
	 */
	public static void exitApp() {
		Context context = AppContext.context;
        if (context instanceof RootActivity) {
        	((RootActivity) context).runOnUiThread(new Runnable() {
				public void run()
				{
					// The activity that exits is read from ViewGlobal.context when the Runnable
					// runs, not from the AppContext.context used to reach the UI thread.
					RootActivity activity = (RootActivity) ViewGlobal.context;
					if (activity != null) activity.exit();
				}
			});
        }
	}

	/**
	 * 弹出toast
	 * @param message
	 */
	public static void showToast(final String message) {
		// Only forwards the call; showToastOnUi drops null messages.
		showToastOnUi(message);
	}

	/**
	 * 在UI线程中运行弹出toast的动作
	 * @param message
	 */
	public static void showToastOnUi(final String message) {
		if (message != null) {
			Context context = AppContext.context;
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonUtils.showToast(AppContext.context, message);
					}
				});
			}
		}
	}

	/**
	 * 显示下拉框所有值为可选值
	 * @param container
	 * @param dropName
	 */
	public static void showDropValue(final XmlContainer container, final String dropName, final String value) {
        Context context = AppContext.context;
        if (context instanceof Activity) {
        	final Activity activity = (Activity) context;
        	activity.runOnUiThread(new Runnable() {
				public void run()
				{
					// Only DropView and SpinnerView react, each getting the container and value;
					// any other view with that name is ignored.
					BaseView mView = container.getView(dropName);
		            if (mView == null) {
		                return;
		            }
		            if (mView instanceof DropView) {
		                ((DropView) mView).showDrop(container, value);
		            } else if (mView instanceof SpinnerView) {
		                ((SpinnerView) mView).showDrop(container, value);
		            }
				}
			});
        }
	}


}

/*
 * Lets the user pick one device and then set rule values on its data points, returning the result
 * as JSON to the caller through setResult. processLogic reads the "from" and "result" intent
 * extras and keeps only devices whose type has entries for the current mode (conditions when from
 * is 1, actions otherwise). It then restores earlier choices into the shared selectedKeys,
 * selectedValues, selectedData and dvidValues, all keyed by list row position as a string, except
 * dvidValues, which is keyed by dvid. Row taps open a NumberDialog or a ChoiceAdapter list, and
 * each confirmed choice goes through putRule into selectedData. The finish button gathers
 * selectedData into fromData or toData and ends the activity.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.CloudDialog.ClickCallback;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.garrevan.service.DeviceManager2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类功能描述：联动添加-设置联动条件界面
 */
public class SmartConSettingActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * 大于、 小于、 等于、大于等于、小于等于
	 */
	public enum OPT {
		/**
		 * Only ordinal()+1 is stored, so gt maps to opt 1, lt 2, eq 3, ge 4 and le 5; this order
		 * must match operatorSymbols in NumberDialog, because the relation picker index plus one
		 * is used as the opt code.
		 */
		gt, lt, eq, ge, le
	}

	/**
	 * Values of a data point's "dvtype" field; tapping a row of any other type opens no dialog and
	 * only refreshes the list.
	 */
	private static final int TYPE_NUMBER = 1;
	private static final int TYPE_SWITCH = 2;
	private static final int TYPE_ENUM = 5;

	private TextView titleView13;

	private TextView deviceLabel;
	private TextView dvidLabel;
	private TextView curDeviceView;
	private ListView dvidList;
	private View finishView;
	private View noConView;
	private View noConDivider;

	//所有设备
	private List<BaseDevice> devices = new ArrayList<BaseDevice>();
	//标识选中的设备
	private int selectedIndex = 0;
	//添加的联动条件或动作类型
	private int fromType;
	/**
	 * Created only in processLogic, and only when the first chosen device has entries, so it stays
	 * null otherwise.
	 */
	private ConditionAdapter conditionAdapter;
	//返回的json结果
	private JSONObject resultJson;
	//dvid=选择的参数
	private JSONObject dvidValues;
	//保存已经确定的条件选项dvid的角标,用于重启界面，恢复单选按钮图片
	private List<String> selectedKeys;
	//角标和显示在item上的值
	private Map<String,String> selectedValues;
	//角标和已选条件
	private Map<String, JSONObject> selectedData;

	@Override
	protected void findViewById() {
		titleView13 = (TextView) findViewById(R.id.title);
		deviceLabel = (TextView) findViewById(R.id.device_label);
		dvidLabel = (TextView) findViewById(R.id.dvid_label);
		curDeviceView = (TextView) findViewById(R.id.cur_device);
		dvidList = (ListView) findViewById(R.id.dvid_list);
		finishView = findViewById(R.id.finish_txt);
		noConView = findViewById(R.id.no_con);
		noConDivider = findViewById(R.id.no_con_divider);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_con_setting);
	}

	@Override
	public void onClick(View v) {
		// Device chooser: a list dialog of device names with the current selectedIndex marked.
		if (v.getId() == R.id.cur_device) {
			dialog = DialogFactory.createDialog(this, 3);

			String[] names = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				names[i] = devices.get(i).getName();
			}

			if (fromType == 1) {
				dialog.setTitle(R.string.label_select_con_device);
			} else {
				dialog.setTitle(R.string.label_select_action_device);
			}

			dialog.getListView().setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
												View view, int position, long id) {
							// 如果点击了相同的设备，直接关闭
							if (selectedIndex == position) {
								dialog.dismiss();
								return;
							}

							// Picking a different device drops every earlier choice, because the
							// stored keys are row positions that mean nothing on another device's
							// list.
							selectedIndex = position;

							// 重置条件
							selectedKeys.clear();
							selectedValues.clear();
							selectedData.clear();
							dvidValues = new JSONObject();
							BaseDevice d1 = devices.get(position);
							curDeviceView.setText(d1.getName());
							try {
								resultJson.put("dname", d1.getName());
								resultJson.put("did", d1.getId());

								JSONArray array = findDvids(d1);

								// With entries, the first row is preselected through
								// restoreDefault, so the new device starts with one rule; without
								// entries, the list is emptied. When no adapter exists, the list
								// is left unchanged.
								if (conditionAdapter != null) {
									if (array != null && array.length() > 0) {
										JSONObject object = array.getJSONObject(0);
										restoreDefault(object, d1.getId());
										conditionAdapter.updateItems(array);
									}else {
										selectedData.clear();
										conditionAdapter.updateItems(new JSONArray());
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							dialog.dismiss();
						}
					});

			ChoiceAdapter adapter = new ChoiceAdapter(names, selectedIndex);
			dialog.getListView().setAdapter(adapter);
			dialog.show();
		} else if (v.getId() == R.id.finish_txt) {
			try {
				// Rules are copied in HashMap iteration order, so the array order need not follow
				// the list rows.
				JSONArray item = new JSONArray();
				int i = 0;
				for (String key : selectedData.keySet()) {
					item.put(i, selectedData.get(key));
					i++;
				}
				// An empty selection shows a toast and keeps the screen open without setting a
				// result.
				if (item.length() > 0) {
					if (fromType == 1) {
						resultJson.put("fromData", item);
					} else {
						resultJson.put("toData", item);
					}
				}else {
					CommonUtils.showShortToastRes(R.string.no_device_dvid_select);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent resultIntent = new Intent();
			// The caller receives the whole resultJson, including the dname and did of the chosen
			// device, under the "data" extra.
			resultIntent.putExtra("data", resultJson.toString());
			setResult(Activity.RESULT_OK , resultIntent);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
							long id) {
		try {
			final JSONObject dvObject = conditionAdapter.getItems().getJSONObject(position);
			// Action mode allows multiple selection: tapping a selected row removes it from all
			// four stores, and a new row is refused once ten are chosen. Condition mode skips this
			// and always replaces the single choice.
			if (fromType != 1) {
				if (selectedKeys.contains(position + "")) {
					selectedKeys.remove(position + "");
					selectedValues.remove(position + "");
					selectedData.remove(position + "");
					try {
						dvidValues.remove(dvObject.getString("dvid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Finish is disabled only when the last action row is deselected; any later
					// tap on a row enables it again.
					if (selectedKeys.size() == 0) {
						finishView.setEnabled(false);
					}
					conditionAdapter.notifyDataSetChanged();
					return;
				}else if (selectedKeys.size() >= 10) {
					CommonUtils.showShortToastRes(R.string.tip_max_action);
					return;
				}
			}
			finishView.setEnabled(true);
			final BaseDevice device = devices.get(selectedIndex);

			final int dvType = dvObject.getInt("dvtype");
			// Number points open a picker bounded by the point's min and max; the operator column
			// is shown only in condition mode.
			if (dvType == TYPE_NUMBER) {
				final NumberDialog picker = new NumberDialog(this,
						dvObject.getInt("max"), dvObject.getInt("min"));
				picker.setTitle(dvObject.getString("dvname"));
				picker.setSymbol(dvObject.optString("symbol"));

				if (fromType == 1) {
					picker.setRelationVisible(View.VISIBLE);
				} else {
					picker.setRelationVisible(View.GONE);
				}

				picker.setConfirmButton(null, new ClickCallback() {

					@Override
					public void onAction() {
						// hideKeyboard returns the shown label only for ranges with a negative
						// bound; otherwise the label falls back to the picked number. For example,
						// with range -5..5 and "-3" picked, value is "-3" while number is index 2
						// plus one, "3".
						String value = picker.hideKeyboard();
						String number = "" + picker.getValueNumber();
						if (value==null) {
							value = number;
						}
						int opt;
						if (fromType == 1) {
							// The picker index plus one gives the opt code; for example, ">=" at
							// index 3 becomes 4, which is ge.
							opt = picker.getOperatorIndex() + 1;

							// Condition mode keeps a single choice, so all stores are cleared
							// before this row is added.
							selectedKeys.clear();
							selectedValues.clear();
							selectedData.clear();

							selectedKeys.add(0, position + "");
							selectedValues.put(position + "", picker.getSelectedOperator() + value);
						} else {
							//联动动作需要支持多选
							selectedKeys.add(position + "");
							// Actions are always stored as equal, with "=" prefixed to the row
							// label.
							selectedValues.put(position + "", "=" + value);
							opt = OPT.eq.ordinal() + 1;
						}

						putRule(position, device.getId(), dvObject, opt, number, value);

						conditionAdapter.notifyDataSetChanged();
					}
				});
				picker.show();
			} else if (dvType == TYPE_ENUM || dvType == TYPE_SWITCH) {
				dialog = DialogFactory.createDialog(this, 3);

				List<String> valueList = new ArrayList<String>();
				List<String> keyList = new ArrayList<String>();
				collectOptions(dvObject, keyList, valueList);

				final String[] labelArray = new String[valueList.size()];
				final String[] codeArray = new String[keyList.size()];

				valueList.toArray(labelArray);
				keyList.toArray(codeArray);

				dialog.setTitle(dvObject.getString("dvname"));

				ListView dialogList = dialog.getListView();
				dialogList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> dialogParent,
													View itemView, int which, long itemId) {
								// As in the number path, condition mode clears earlier choices so
								// only this row stays selected, while action mode adds to them.
								if (fromType == 1) {
									selectedKeys.clear();
									selectedData.clear();
									selectedValues.clear();
									selectedKeys.add(0,position + "");
								} else {
									selectedKeys.add(position + "");
								}

								try {
									selectedValues.put(position + "", labelArray[which]);
									dvidValues.put(dvObject.getString("dvid"),
											codeArray[which]);

									putRule(position, device.getId(), dvObject,
											OPT.eq.ordinal() + 1,
											codeArray[which],
											labelArray[which]);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								dialog.dismiss();

								conditionAdapter.notifyDataSetChanged();
							}
						});

				// The code stored for this dvid marks the current choice. With none stored, getInt
				// throws and the catch keeps 0, so the option whose code is 0 is marked, if there
				// is one.
				int value = 0;

				try {
					value = dvidValues.getInt(dvObject.getString("dvid"));
				} catch (Exception e) {
				}

				int index = -1;
				// 当前已经选择的item
				for (int i = 0; i < keyList.size(); i++) {
					// Codes are compared as integers, so any code that is not all digits logs a
					// warning and returns before the dialog is shown.
					if (!CommonUtils.isDigitsOnly(codeArray[i])) {
						LogUtils.logWarn(TAG,"枚举值只能设置整数，请到服务器修改，model:" + device.getModelKey() + " name=" + labelArray[i]);
						return;
					}
					if (Integer.valueOf(codeArray[i]) == value) {
						index = i;
						break;
					}
				}

				dialog.getListView().setAdapter(
						new ChoiceAdapter(labelArray, index));
				dialog.show();
			} else {
				conditionAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void processLogic() throws Exception {
		selectedKeys = new ArrayList<String>();
		selectedValues = new HashMap<String, String>();
		selectedData = new HashMap<String, JSONObject>();

		Intent it = getIntent();
		// "from" defaults to 1, the condition mode; any other value is treated as action mode.
		fromType = it.getIntExtra("from", 1);

		// An earlier result passed back in restores the device and rules chosen last time.
		String setJsonSTr = it.getStringExtra("result");
		if (setJsonSTr == null) {
			resultJson = new JSONObject();
		} else {
			resultJson = new JSONObject(setJsonSTr);
		}

		dvidValues = new JSONObject();

		if (fromType == 1) {
			titleView13.setText(R.string.condition);
			deviceLabel.setText(R.string.label_con_device);
			dvidLabel.setText(R.string.label_set_con_device);
		} else {
			titleView13.setText(R.string.action);
			deviceLabel.setText(R.string.label_action_device);
			dvidLabel.setText(R.string.label_set_action_device);
		}

		loadDevices();

		if (devices != null && devices.size() > 0) {
			// Falls back to the first device when no device id in the filtered list equals the
			// saved did.
			int index = indexOfDevice(resultJson.optString("did"));
			if (index == -1) {
				index = 0;
			}

			selectedIndex = index;

			BaseDevice d1 = devices.get(selectedIndex);
			curDeviceView.setText(d1.getName());
			resultJson.put("dname", d1.getName());
			resultJson.put("did", d1.getId());

			JSONArray array = findDvids(d1);
			if (array != null && array.length() > 0) {
				// 恢复已经设置的条件选项
				restoreSelections(array, d1.getId());
				conditionAdapter = new ConditionAdapter(array);
				dvidList.setAdapter(conditionAdapter);
			}
			// Finish is enabled here even when the device had no entries; onClick still refuses to
			// finish while selectedData is empty.
			finishView.setEnabled(true);
		} else {
			// With no matching devices, the chooser is disabled and its drawables are cleared, and
			// a no-device view replaces the list.
			curDeviceView.setText(R.string.no_smart_scene_device);
			curDeviceView.setEnabled(false);
			curDeviceView.setCompoundDrawables(null, null, null, null);

			noConView.setVisibility(View.VISIBLE);
			noConDivider.setVisibility(View.VISIBLE);
			dvidList.setVisibility(View.GONE);
		}
	}

	@Override
	protected void setListener() {
		curDeviceView.setOnClickListener(this);
		dvidList.setOnItemClickListener(this);
		finishView.setOnClickListener(this);
	}

	private void loadDevices() {
		// Devices without a known DeviceType are left out, as are types with no entries for the
		// current mode.
		List<BaseDevice> list = DeviceManager2.getInstance().getDevices();
		for (BaseDevice device : list) {
			DeviceType type = DeviceTypeManager.getInstance().findType(
					device.getModelId());

			if (type != null) {
				if (fromType == 1) {
					if (!type.isConditionEmpty()) {
						devices.add(device);
					}
				} else {
					if (!type.isActionEmpty()) {
						devices.add(device);
					}
				}
			}
		}
	}

	private int indexOfDevice(String did) {
		for (int i = 0; i < devices.size(); i++) {
			BaseDevice d = devices.get(i);
			if (d.getId().equals(did))
				return i;
		}
		return -1;
	}

	/**
	 * 重启页面时，恢复上次设置的条件
	 *
	 * @param currentArray 当前所选设备的所有的动作
	 * @param did
	 */
	private void restoreSelections(JSONArray currentArray, String did) {
		// Saved rules for the current mode; without any, the first row gets a default, as for a
		// freshly chosen device.
		try {
			JSONArray conditionArray = fromType == 1 ?
					resultJson.optJSONArray("fromData") : resultJson.optJSONArray("toData");
			if (conditionArray == null) {
				restoreDefault(currentArray.getJSONObject(0), did);
				return;
			}
			// Each saved rule is matched to the row with the same dvid; rules whose dvid is not in
			// the list never enter selectedData.
			for (int i = 0; i < conditionArray.length(); i++) {
				JSONObject oj = conditionArray.getJSONObject(i);
				int dvid = oj.getInt("dvid");
				String value = oj.getString("value");

				for (int j = 0; j < currentArray.length(); j++) {
					JSONObject object = currentArray.getJSONObject(j);
					if (object.getInt("dvid") == dvid) {
						selectedKeys.add(j + "");
						if (object.getInt("dvtype") == TYPE_ENUM) {
							dvidValues.put("" + dvid, value);

							// Each valuelist entry is an object whose first key is the code and
							// whose value is the label, so the label whose code equals the saved
							// value becomes the row text.
							JSONArray valueList = object.getJSONArray("valuelist");
							for (int k = 0; k < valueList.length(); k++) {
								JSONObject vObject = valueList.getJSONObject(k);
								String key = vObject.keys().next();
								if (value.equals(key)) {
									selectedValues.put(j + "", vObject.getString(key));
								}
							}
						}else if (object.getInt("dvtype") == TYPE_SWITCH) {
							// Switch: "0" shows the off label, and any other value shows the on
							// label.
							selectedValues.put(j + "", "0".equals(value) ? getString(R.string.switch_off)
									: getString(R.string.switch_on));
						}else {
							selectedValues.put(j + "", value);
						}
						selectedData.put(j+"", oj);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void restoreDefault(JSONObject object, String did2) throws JSONException {
		// Fills row 0 with the point's lowest value or its first option and builds the rule for
		// it, always with opt eq.
		int type = object.getInt("dvtype");

		if (type==TYPE_NUMBER) {
			selectedKeys.add(0 + "");
			selectedValues.put(0 + "", object.getString("min"));

			// A negative min matches the picker's text mode, where the first entry's number is
			// index 0 plus one, so "1" is stored while the label keeps min. For example, min "-5"
			// gives value "1" and an info text ending in "-5".
			if (object.getString("min").startsWith("-")) {
				putRule(0, did2, object, OPT.eq.ordinal() + 1,
						"1", object.getString("min"));
			} else {
				putRule(0, did2, object, OPT.eq.ordinal() + 1,
						object.getString("min"), object.getString("min"));
			}
		} else {
			List<String> valueList = new ArrayList<String>();
			List<String> keyList = new ArrayList<String>();
			collectOptions(object, keyList, valueList);

			final String[] labelArray = new String[valueList.size()];
			final String[] codeArray = new String[keyList.size()];

			valueList.toArray(labelArray);
			keyList.toArray(codeArray);

			selectedKeys.add(0 + "");
			selectedValues.put(0 + "", labelArray[0]);
			if (type == TYPE_ENUM) {
				dvidValues.put(object.getString("dvid"), codeArray[0]);
			} else if (type == TYPE_SWITCH){
				// The switch default stores integer 0, matching the first option, off.
				dvidValues.put(object.getString("dvid"), 0);
			}
			putRule(0, did2, object, OPT.eq.ordinal() + 1,
					codeArray[0], labelArray[0]);
		}
	}

	private void collectOptions(JSONObject dvObject, List<String> keyList,
								List<String> valueList) throws JSONException {
		// Switch points get fixed off and on labels with codes "0" and "1"; enum points read
		// theirs from valuelist; other types leave both lists empty.
		if (dvObject.getInt("dvtype") == TYPE_SWITCH) {
			valueList.add(getString(R.string.switch_off));
			valueList.add(getString(R.string.switch_on));
			keyList.add("0");
			keyList.add("1");
		} else if (dvObject.getInt("dvtype") == TYPE_ENUM) {
			JSONArray valueListArray = dvObject.getJSONArray("valuelist");
			for (int i = 0; i < valueListArray.length(); i++) {
				JSONObject vObject = valueListArray.getJSONObject(i);
				String key = vObject.keys().next();
				valueList.add(vObject.getString(key));
				keyList.add(key);
			}
		}
	}

	/**
	 * Builds one rule object and stores it in selectedData under the row position, replacing any
	 * earlier rule for that row. opt is written only in condition mode but always chooses the
	 * wording of "info"; for example, opt 1 gives dvname, then the greater-than word, then name.
	 * Any opt outside 1 to 4 gets the less-or-equal wording.
	 */
	private void putRule(int position, String did, JSONObject dvObject,
						 int opt, String value, String name) {
		try {
			JSONObject object = new JSONObject();
			object.put("did", did);
			object.put("dvid", dvObject.getString("dvid"));
			if (fromType == 1) {
				object.put("opt", opt);
			}
			object.put("value", value);
			if (opt == OPT.gt.ordinal() + 1) {
				object.put("info", dvObject.getString("dvname") + "大于" + name);
			} else if (opt == OPT.lt.ordinal() + 1) {
				object.put("info", dvObject.getString("dvname") + "小于" + name);
			} else if (opt == OPT.eq.ordinal() + 1) {
				object.put("info", dvObject.getString("dvname") + "等于" + name);
			} else if (opt == OPT.ge.ordinal() + 1) {
				object.put("info", dvObject.getString("dvname") + "大于等于" + name);
			} else {
				object.put("info", dvObject.getString("dvname") + "小于等于" + name);
			}
			selectedData.put(position + "", object);
		} catch (JSONException e) {
			LogUtils.logWarn(TAG,"拼装联动规则出错");
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a device with no known type, and also when the current mode's entries are
	 * empty.
	 */
	private JSONArray findDvids(BaseDevice device) throws JSONException {
		DeviceType type = DeviceTypeManager.getInstance().findType(
				device.getModelId());
		if (type == null) {
			// 当设备未适配时，返回空
			return null;
		}
		JSONArray array = null;
		if (fromType == 1) {
			if (!type.isConditionEmpty()) {
				array = type.getConditionDvids();
			}
		} else {
			if (!type.isActionEmpty()) {
				array = type.getActionDvids();
			}
		}
		return array;
	}

	/**
	 * 类功能描述：联动条件界面中，条件值得dialog
	 */
	class NumberDialog extends CloudDialog implements View.OnClickListener {

		/**
		 * Index order matches OPT, so the index plus one is the opt code.
		 */
		private String[] operatorSymbols = new String[] { ">", "<", "=",
				">=", "<=" };

		private NumberPicker relationPicker;

		private NumberPicker valuePicker;

		private TextView symbolView;

		private String[] showVlues;

		public NumberDialog(Context context, int max, int min) {
			super(context);
			// timerEnabled, dialog, titleView, confirm and confirmCallback come from CloudDialog.
			timerEnabled = false;

			dialog.setContentView(R.layout.number_relation_dialog);

			titleView = (TextView) dialog.findViewById(R.id.title);
			symbolView = (TextView) dialog.findViewById(R.id.symbol);

			confirm = (TextView) dialog.findViewById(R.id.confirm);
			confirm.setOnClickListener(this);

			relationPicker = (NumberPicker) dialog
					.findViewById(R.id.relation_picker);
			relationPicker.setDisplayedValues(operatorSymbols);
			relationPicker.setMinValue(0);
			relationPicker.setMaxValue(operatorSymbols.length - 1);
			relationPicker
					.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			// Replaces the picker's private selection divider drawable through reflection.
			injectField(relationPicker, "mSelectionDivider", SmartConSettingActivity.this.getResources()
					.getDrawable(R.drawable.divider_number_picker));

			valuePicker = (NumberPicker) dialog
					.findViewById(R.id.value_picker);
			// With max below min the constructor stops here, so the value picker keeps its
			// defaults, and the divider, focus blocking and outside-touch cancel are never set.
			if (max < min) {
				LogUtils.logWarn(BaseActivity.TAG, "最大值<最小值，无法渲染数值选择dialog，请到服务器上修改属性配置:max="
						+ max + " min=" + min);
				return;
			}
			// NumberPicker rejects a negative minimum, so a range with a negative bound is shown
			// as text labels indexed from 0.
			if (max < 0 || min < 0) {
				// 含负数时改用显示文本列表
				showVlues = buildRange(min, max, 1);
				valuePicker.setMaxValue(showVlues.length - 1);
				valuePicker.setMinValue(0);
				valuePicker.setDisplayedValues(showVlues);

			} else {
				valuePicker.setMaxValue(max);
				valuePicker.setMinValue(min);
			}
			valuePicker
					.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			injectField(valuePicker, "mSelectionDivider", SmartConSettingActivity.this.getResources()
					.getDrawable(R.drawable.divider_number_picker));

			dialog.setCanceledOnTouchOutside(true);
		}

		/**
		 * Builds labels from min to max in steps of count; when the span is not a multiple of
		 * count, one extra slot is added and filled with max. For example, min -5, max 5, count 1
		 * gives 11 labels from "-5" to "5", and min 0, max 5, count 2 gives "0", "2", "4", "5".
		 */
		private String[] buildRange(int min, int max, int count) {
			int i = 0;
			String[] result;
			if ((max - min) % count == 0) {
				result = new String[(max - min) / count + 1];
			} else {
				result = new String[(max - min) / count + 2];
			}

			for (; i < result.length; i++) {
				if (i * count + min <= max) {
					result[i] = String.valueOf(i * count + min);
				} else {
					result[i] = String.valueOf(max);
				}
			}
			return result;

		}

		public void setSymbol(String symbol) {
			symbolView.setText(symbol);
		}

		public void setRelationVisible(int visible) {
			relationPicker.setVisibility(visible);
		}

		/**
		 * Returns the label at the current index in text mode, and null otherwise so the caller
		 * uses getValueNumber.
		 */
		public String hideKeyboard() {
			if (null != showVlues) {
				return showVlues[valuePicker.getValue()];
			}
			return null;
		}

		/**
		 * In text mode this is the index plus one, not the shown value; for example, "-5" at index
		 * 0 returns 1.
		 */
		public int getValueNumber() {
			if (showVlues == null) {
				return valuePicker.getValue();
			} else {
				return (valuePicker.getValue() + 1);
			}

		}

		@Override
		public void onClick(View v) {
			// The callback runs before the dialog is dismissed, so it can still read both pickers.
			if (v.getId() == R.id.confirm) {
				if (confirmCallback != null) {
					confirmCallback.onAction();
				}
				if (dialog!=null) {
					dismiss();
				}
			}
		}

		public String getSelectedOperator() {
			return operatorSymbols[relationPicker.getValue()];
		}

		public int getOperatorIndex() {
			return relationPicker.getValue();
		}

		// 通过反射设置对象的私有字段
		private void injectField(Object target, String fieldName, Object field) {
			// getDeclaredFields covers only the runtime class itself, not its superclasses; the
			// first field with the given name is set, and if none matches, nothing changes.
			Field[] fields = target.getClass().getDeclaredFields();
			for (Field fe : fields) {
				if (fe.getName().equals(fieldName)) {
					fe.setAccessible(true);
					try {
						fe.set(target, field);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
	}

	/**
	 * Single-choice list for the dialogs: the row at selectedPosition shows the check icon, and -1
	 * shows none.
	 */
	public class ChoiceAdapter extends BaseAdapter {
		private String[] items;
		private int selectedPosition = -1;

		public ChoiceAdapter(String[] items, int selected) {
			this.items = items;
			selectedPosition = selected;
		}

		/**
		 * 改变选中的项
		 *
		 * @param position
		 */
		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChoiceViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(RootActivity.context,
						R.layout.listview_item, null);
				holder = new ChoiceViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.listview_item_name);
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ChoiceViewHolder) convertView.getTag();
			}

			holder.nameView.setText(items[position]);
			// The icon is hidden with INVISIBLE rather than GONE, so its space is kept and text
			// lines up in every row.
			holder.iconView.setImageResource(R.drawable.icon_selected);

			// 对于选中的item，使其选中图标可见
			if (position == selectedPosition) {
				holder.iconView.setVisibility(View.VISIBLE);
			} else {
				holder.iconView.setVisibility(View.INVISIBLE);
			}

			return convertView;

		}

		public class ChoiceViewHolder {
			public TextView nameView;
			public ImageView iconView;
		}

	}

	/**
	 * Shows one row per data point from the current device's entry array, taking each row's value
	 * text and selection state from the activity's selectedValues and selectedKeys. Callers
	 * therefore call notifyDataSetChanged after changing those maps.
	 */
	public class ConditionAdapter extends BaseAdapter {
		private JSONArray items;

		public ConditionAdapter(JSONArray items) {
			this.items = items;
		}

		/**
		 * Position keys in selectedKeys are not adjusted here, so callers clear or refill them
		 * before swapping the array.
		 */
		public void updateItems(JSONArray items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// items must not be null here, unlike in getItem.
			return items.length();
		}

		@Override
		public Object getItem(int position) {
			if (items != null) {
				try {
					return items.get(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConditionViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(RootActivity.context,
						R.layout.condition_list_item, null);
				holder = new ConditionViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.dvid_name);
				holder.valueView = (TextView) convertView
						.findViewById(R.id.dvid_value);
				holder.flagView = (ImageView) convertView.findViewById(R.id.flag_select);
				holder.secondSelectView = convertView.findViewById(R.id.icon_second_select);
				convertView.setTag(holder);
			} else {
				holder = (ConditionViewHolder) convertView.getTag();
			}
			try {
				JSONObject object = items.getJSONObject(position);
				holder.nameView.setText(object.getString("dvname"));

				String displayValue = selectedValues.get(position + "");
				if (displayValue != null) {
					holder.valueView.setText(displayValue);
				} else {
					holder.valueView.setText("");
				}
			} catch (JSONException e) {
				LogUtils.logWarn(TAG,"智能场景设置过程中，解析值属性失败");
				e.printStackTrace();
			}

			// Condition mode shows a check mark only on the selected row; action mode always shows
			// a checkbox, pressed or normal.
			if (fromType == 1) {
				holder.flagView.setImageResource(R.drawable.icon_selected);
				if (selectedKeys.contains(position + "")) {
					holder.flagView.setVisibility(View.VISIBLE);
				} else {
					holder.flagView.setVisibility(View.INVISIBLE);
				}
			}else {
				holder.flagView.setVisibility(View.VISIBLE);
				if (selectedKeys.contains(position + "")) {
					holder.flagView.setImageResource(R.drawable.checkbox_pressed);
				}else {
					holder.flagView.setImageResource(R.drawable.checkbox_normal);
				}
			}

			return convertView;
		}

		public JSONArray getItems() {
			return items;
		}

		class ConditionViewHolder {
			public TextView nameView;
			public TextView valueView;
			public ImageView flagView;
			public View secondSelectView;
		}

	}

}

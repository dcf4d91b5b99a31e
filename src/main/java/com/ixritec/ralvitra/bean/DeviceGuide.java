/*
 * Models a device setup guide whose steps come from a JSON object with a "steps" array. parseSteps
 * stores the JSON text and builds GuideStep objects, and getStep reads them by 1-based index.
 * isStepValid and getStepInfo parse the stored text again on each call. getStepPosition and
 * getDeviceStepCount share a lazily built stepMap that maps device-step ordinals, counted from 1,
 * to array indexes, counted from 0. The map is built once, so a later setJson does not refresh it.
 */
package com.ixritec.ralvitra.bean;

import android.text.TextUtils;

import com.ixritec.ralvitra.util.RalvitraUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGuide {
	private String id;
	private String title;
	private String json;
	private String description;
	private int currentStep = 0;
	private Map<String, String> stepMap;
	private List<GuideStep> steps = null;

	public String getId() {
		return id;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 获取第N个设备配置步骤
	 * 实际的配置步骤中混有不需要设备的步骤，需要找到真正索引
	 * @return 指定与设备配置步骤的真正索引
	 */
	public int getStepPosition(int currentStep2) {
		if(stepMap == null){
			// Returns 0 without creating the map, so a later call made after the JSON is set can
			// still build it.
			if(json == null)return 0;
			stepMap = new HashMap<String,String>();
			JSONObject obj = null;
			try {
				obj = new JSONObject(json);
				JSONArray steps = obj.optJSONArray("steps");
				int count = 1;
				for(int i= 0;steps != null && i< steps.length();i++){
					JSONObject step = steps.getJSONObject(i);
					// A missing needDevice defaults to -1 and counts as a device step; only an
					// explicit 0 is skipped. Example: for needDevice values [0, 1, missing], the
					// map is {"1":"1", "2":"2"}.
					if(step.optInt("needDevice",-1) != 0){
						stepMap.put(String.valueOf(count), String.valueOf(i));
						count++;
					}
				}
				
			} catch (JSONException e) {
				// On a parse error, the empty or partly filled map stays cached and is not
				// rebuilt.
				e.printStackTrace();
			}
		}
		String s = stepMap.get(String.valueOf(currentStep2));
		// Converts back to a 1-based array position: with the map above, ordinal 1 gives index 1,
		// so the method returns 2. An unknown ordinal gives 0.
		return s != null ? Integer.valueOf(s)+1 : 0;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	public void parseSteps(JSONObject json) throws JSONException {
		this.json = json.toString();
		JSONArray array = json.getJSONArray("steps");
		if (array != null) {
			// New steps are appended to any list left by an earlier call.
			if (steps == null) {
				steps = new ArrayList<GuideStep>();
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = (JSONObject) array.get(i);
				GuideStep step = new GuideStep();
				// Indexes are 1-based to match getStep.
				step.setIndex(i+1);
				// Here needDevice is true only when it is exactly 1, while stepMap also counts
				// steps where it is missing.
				step.setNeedDevice(obj.optInt("needDevice") == 1);
				step.setPause(obj.optInt("pause") == 1);
				step.setNotice(obj.optString("notice"));
				step.setIntro(obj.optString("intro"));
				step.setPic(obj.optString("pic"));
				step.setTime(obj.optInt("time"));
				JSONObject opts = obj.optJSONObject("opts");
				if (opts != null) {
					Iterator<String> keys = opts.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						step.putOption(key, opts.getString(key));
					}
				}
				steps.add(step);
			}
		}
	}
	
	public boolean isStepValid(int position) {
		if(json == null)return false;
		try {
			JSONObject jo = new JSONObject(json);
			JSONArray array = jo.getJSONArray("steps");
			// position is 1-based; a value past the array length returns false.
			if(position > array.length()){
				return false;
			}
			JSONObject obj = (JSONObject) array.getJSONObject(position-1);
			// A step without needDevice is valid; only a step where it is present and not 1 is
			// rejected.
			if(obj.has("needDevice") && obj.getInt("needDevice") != 1){
				return false;
			}else{
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
		
	}

	public void setDescription(String description) {
		this.description = description;
		
	}
	/**
	 * 获取设备配置需要的步骤数
	 * @return 设备配置需要的步骤数
	 */
	public int getDeviceStepCount() {
		if(stepMap == null){
			if(json == null)return 0;
			stepMap = new HashMap<String,String>();
			JSONObject obj = null;
			try {
				obj = new JSONObject(json);
				JSONArray steps = obj.optJSONArray("steps");
				int count = 1;
				for(int i= 0;steps != null && i< steps.length();i++){
					JSONObject step = steps.getJSONObject(i);
					if(step.optInt("needDevice",-1) != 0){
						stepMap.put(String.valueOf(count), String.valueOf(i));
						count++;
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Looks up the last ordinal, so the result is the 1-based array position of the last
		// device step rather than a count. For the example map of size 2, it finds "2" and returns
		// 3; an empty map returns 0.
		String s = stepMap.get(String.valueOf(stepMap.size()));
		return s != null ? Integer.valueOf(s)+1 : 0;
	}
	
	public String[] getStepInfo(String step,String flag,boolean isQuery){
		if(RalvitraUtils.isNumeric(step)){
			int position =0;
			// When step equals currentStep with flag "4", or when isQuery is set, step is read as
			// 1-based. Otherwise the step before it is used, so step "3" selects index 2 in the
			// first case and 1 in the second.
			if ((currentStep == Integer.parseInt(step) && "4".equals(flag)) || isQuery) {
				position = Integer.parseInt(step) - 1;
			} else {
				position = Integer.parseInt(step) - 2;
			}
			if(json != null){
				try {
					JSONObject jo = new JSONObject(json);
					JSONArray array = jo.getJSONArray("steps");
					// Returns null for an index outside the array, as it does for non-numeric
					// input and a null json.
					if(position >= array.length() || position < 0)return null;
					JSONObject obj = (JSONObject) array.getJSONObject(position);
					String[] s = new String[3];
					s[0] = obj.optString("notice");
					String pic = obj.optString("pic");
					// An empty pic falls back to a local path built from the guide id and the step
					// string.
					pic = TextUtils.isEmpty(pic) ? ("file:///mnt/sdcard/garrevan/menu/" + jo.optString("id") + "/" + step) : pic;
					s[1] = pic;
					// The result is [notice, pic, intro], and intro falls back to the notice when
					// empty.
					s[2] = TextUtils.isEmpty(obj.optString("intro")) ?  s[0]: obj.optString("intro");
					return s;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public GuideStep getStep(int step) {
		// step must be at least 1; values up to the list size map to list index step - 1.
		if(steps != null && step <= steps.size()){
			return steps.get(step-1);
		}else{
			return null;
		}
	}
	
}

/*
 * Models a guide whose ordered steps live as JSON text under "steps". parseSteps saves that text
 * and builds GuideStep objects numbered from 1, which getStep reads. getStepIndex, getStepCount,
 * isStepNeedDevice and getStepContent work from stepsJson instead. The first two share a lazily
 * built map from the 1-based number of each step whose needDevice is not 0 to its array position;
 * it is built once, so a later setStepsJson or parseSteps does not refresh it. currentStep, set by
 * callers, steers which step getStepContent returns.
 */
package com.garrevan.base.domain;

import android.text.TextUtils;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能指南实体类.
 *
 */

public class UsageGuide {
    /**
     * 此功能指南ＩＤ.
     */
    private String id;
    /**
     * 标题名称.
     */
    private String title;
    /**
     * 步骤详细json.
     */
    private String stepsJson;
    /**
     * 当前执行的步骤.
     */
    private int currentStep = 0;
    /**
     * Filled only by parseSteps; until then getStep returns null.
     */
    private List<GuideStep> steps = null;
    /**
     * String keys are 1-based numbers among steps not marked needDevice 0, and values are their
     * zero-based array positions, also as strings.
     */
    private Map<String, String> stepIndex;
    /**
     * 分类.
     */
    private String category;

    public String getId() {
        return id;
    }

    public void setStepsJson(String stepsJson) {
        this.stepsJson = stepsJson;
    }

    public String getStepsJson() {
        return stepsJson;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStepIndex(int index) {
        if (null == stepIndex) {
            if (null == stepsJson) {
                // Without JSON the map stays null, so a later call can still build it.
                return 0;
            }
            stepIndex = new HashMap<String, String>();
            try {
                JSONObject json = new JSONObject(stepsJson);
                JSONArray stepJsonArray = json.optJSONArray("steps");
                int stepIndex_ = 1;
                for (int i = 0; stepJsonArray != null && i < stepJsonArray.length(); i++) {
                    JSONObject json2 = stepJsonArray.getJSONObject(i);
                    // A missing needDevice defaults to -1 and is counted; only an explicit 0 is
                    // skipped, so needDevice values [0, 1, absent] give {"1":"1","2":"2"}.
                    if (json2.optInt("needDevice", -1) != 0) {
                        stepIndex.put(String.valueOf(stepIndex_), String.valueOf(i));
                        stepIndex_++;
                    }
                }
            } catch (JSONException e) {
                // A parse error keeps the partly filled map, which is never rebuilt.
                e.printStackTrace();
            }
        }
        String stepIndex_ = stepIndex.get(String.valueOf(index));
        if (stepIndex_ != null) {
            // Returns the 1-based array position, so in the example getStepIndex(1) is 2; numbers
            // not in the map give 0.
            return Integer.valueOf(stepIndex_) + 1;
        } else {
            return 0;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * 解析步骤.
     *
     * @throws JSONException json异常
     */
    public void parseSteps(JSONObject json) throws JSONException {
        // Saved before the steps are read, but a stepIndex map built earlier is not reset.
        stepsJson = json.toString();
        JSONArray stepJsonArray = json.getJSONArray("steps");
        if (stepJsonArray != null) {
            if (steps == null) {
                // A second call appends another full set of steps after the first instead of
                // replacing them.
                steps = new ArrayList<GuideStep>();
            }
            for (int i = 0; i < stepJsonArray.length(); i++) {
                JSONObject sJson = (JSONObject) stepJsonArray.get(i);
                GuideStep s = new GuideStep();
                s.setIndex(i + 1);
                // Here a missing needDevice means false, whereas getStepIndex, getStepCount and
                // isStepNeedDevice treat a missing value as needing a device.
                s.setNeedDevice(sJson.optInt("needDevice") == 1);//默认是不联机的1是联机
                s.setPause(sJson.optInt("pause") == 1);//默认是不暂停0
                s.setNotice(sJson.optString("notice"));
                s.setIntro(sJson.optString("intro"));
                s.setPic(sJson.optString("pic"));
                s.setTime(sJson.optInt("time"));
                JSONObject o = sJson.optJSONObject("opts");
                if (o != null) {
                    for (Iterator<String> allIter = o.keys(); allIter.hasNext(); ) {
                        String key = allIter.next();
                        // Option values are copied as strings.
                        s.putOpt(key, o.getString(key));
                    }
                }
                steps.add(s);
            }
        }
    }

    public boolean isStepNeedDevice(int step) {
        if (stepsJson != null) {
            try {
                JSONObject json = new JSONObject(stepsJson);
                JSONArray stepJsonArray = json.getJSONArray("steps");
                // step is 1-based; values above the array length give false, and 0 or below makes
                // getJSONObject throw, which also returns false.
                if (step > stepJsonArray.length()) {
                    return false;
                }
                json = stepJsonArray.getJSONObject(step - 1);
                // A missing needDevice counts as true; otherwise only the value 1 does.
                return !json.has("needDevice") || json.getInt("needDevice") == 1;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public int getStepCount() {
        if (null == stepIndex) {
            if (null == stepsJson) {
                return 0;
            }
            stepIndex = new HashMap<String, String>();
            try {
                JSONObject json = new JSONObject(stepsJson);
                JSONArray stepJsonArray = json.optJSONArray("steps");
                int stepIndex_ = 1;
                for (int i = 0; stepJsonArray != null && i < stepJsonArray.length(); i++) {
                    JSONObject json2 = stepJsonArray.getJSONObject(i);
                    if (json2.optInt("needDevice", -1) != 0) {
                        stepIndex.put(String.valueOf(stepIndex_), String.valueOf(i));
                        stepIndex_++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Looks up the entry numbered by the map size, the last counted step, and returns its
        // 1-based array position; with the example map this is 3, and an empty map gives 0.
        String stepIndex_ = stepIndex.get(String.valueOf(stepIndex.size()));
        if (stepIndex_ != null) {
            return Integer.valueOf(stepIndex_) + 1;
        } else {
            return 0;
        }
    }

    public String[] getStepContent(String index, String value, boolean isStart) {
        if (CommonUtils.isDigitsOnly(index)) {
            String[] result;
            int stepIndex_;
            // && binds tighter than ||, so isStart alone selects index-1; otherwise index-1 needs
            // currentStep equal to index and value "4", else index-2, e.g. index "3", currentStep
            // 2 gives array element 1.
            if ((currentStep == Integer.parseInt(index)) && "4".equals(value) || isStart) {
                stepIndex_ = Integer.parseInt(index) - 1;
            } else {
                stepIndex_ = Integer.parseInt(index) - 2;
            }
            if (stepsJson != null) {
                try {
                    JSONObject json = new JSONObject(stepsJson);
                    JSONArray stepJsonArray = json.getJSONArray("steps");
                    if (stepIndex_ < stepJsonArray.length() && stepIndex_ >= 0) {
                        JSONObject jsonStep = stepJsonArray.getJSONObject(stepIndex_);
                        result = new String[3];
                        result[0] = jsonStep.optString("notice");
                        String uri = jsonStep.optString("pic");
                        if (TextUtils.isEmpty(uri)) {
                            // Without a pic, builds a file URI from the fixed folder,
                            // Constant.DIR_SUFFIX, the guide's JSON "id" and the step index text.
                            uri = "file:///mnt/sdcard/garrevan" + Constant.DIR_SUFFIX + "/" + json.optString("id") + "/" + index;
                        }
                        result[1] = uri;
                        // The intro falls back to the notice text when empty.
                        result[2] = TextUtils.isEmpty(jsonStep.optString("intro")) ? result[0] : jsonStep.optString("intro");
                        return result;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null for a non-digit index, an out-of-range step, no JSON or a parse error.
        return null;
    }

    public GuideStep getStep(int index) {
        // index is 1-based; 0 or a negative index makes steps.get throw IndexOutOfBoundsException.
        if (null != steps && index <= steps.size()) {
            return steps.get(index - 1);
        } else {
            return null;
        }
    }
}

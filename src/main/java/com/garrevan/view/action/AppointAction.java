/*
 * Keeps a day of 48 half-hour booking slots per device and turns requests into values that
 * DeviceViewHelper.executeCondition publishes. perform first reloads the device's slot pattern
 * from the static map and resolves data into tempData through getRealValue. It then dispatches on
 * type: refresh writes one 8-slot group into the pattern and stores it back, while del, add and
 * edit change a copy and pack it through updateValue into two numbers. isAppointTime and
 * nextAppointTime only read the pattern. Times are minutes from midnight, and slot i spans i*30 to
 * i*30+30.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.helper.DeviceViewHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointAction extends BaseAction {
    /**
     * Slot i is 1 when minutes i*30 to i*30+30 are booked, so the 48 slots cover 0 to 1440
     * minutes.
     */
    private int[] appointInts = new int[48];
    /**
     * 保存每个页面预约值
     */
    private static Map<String, String> map = new HashMap<>();
    /**
     * Raw attribute expression that perform resolves into tempData on each call.
     */
    private String data;
    private String type; // refresh del add isAppointTime nextAppointTime edit

    /**
     * Passed to every executeCondition call and set through setCondition.
     */
    private Condition condition;
    /**
     * 1-based number of the 8-slot group that refresh overwrites; group 1 covers slots 0 to 7,
     * group 2 slots 8 to 15.
     */
    private String index;

    /**
     * Resolved form of data for the current perform call; refreshBytes reads it as a byte value.
     */
    private String tempData;

    /**
     * byte转换成bit数组
     */
    private int[] byteToBits(byte b) {
        // Most significant bit first, so 5 gives [0,0,0,0,0,1,0,1]; the & 1 masks out sign
        // extension, so a negative byte still yields its own eight bits.
        int array[] = new int[8];
        //将byte的每一位放入数组中
        for (int i = 7; i >= 0; i--){
            array[8 - i - 1] = b >> i & 1;
        }
        return array;
    }

    private long bytesToLong(byte[] bArr) {
        // Joins four bytes with the first one as the most significant.
        return ((bArr[0] & 0xff) << 24) + 0L + ((bArr[1] & 0xff) << 16) + ((bArr[2] & 0xff) << 8) + (bArr[3] & 0xff);
    }

    /**
     * Reads bits most significant first, the inverse of byteToBits: [0,0,0,0,0,1,0,1] gives 5.
     * Math.pow yields a double, which the compound += narrows back to long.
     */
    private long decodeBinaryString(int[] bits) {
        long result = 0;
        for (int i = 0; i < bits.length; i++) {
            result += (bits[bits.length - 1 - i] * Math.pow(2, i)); // 从右往左累加
            LogUtils.logError("ccj","result: "+result);
        }
        LogUtils.logError("ccj","result All: "+result);

        return result;
    }

    /**
     * Overwrites one 8-slot group with the bits of tempData, rebuilds value as a JSON array of
     * booked runs, and stores the pattern in map so the next perform starts from it.
     */
    private void refreshBytes(XmlContainer container){
        LogUtils.logError("ccj","tempData: "+tempData+" index: "+index);
        // Without a group number nothing is changed or published.
        if (TextUtils.isEmpty(index)) {
            return;
        }
        int tempIndex = Integer.parseInt(index);

        // tempData is cast to a byte, so only its low 8 bits count; 3 with index 2 sets slots 14
        // and 15 and clears slots 8 to 13.
        int[] nums = byteToBits((byte) (Integer.parseInt(tempData)));
        for (int i = 0; i < 8; i++) {
            appointInts[(tempIndex - 1) * 8 + i] = nums[i];
        }

        // Each maximal run of 1s becomes {s,e} in minutes with e exclusive; slots 2 and 3 booked
        // give {"s":60,"e":120}.
        JSONArray jArray = new JSONArray();
        int start = 0;
        boolean oneCount = false;
        try {
            for (int i = 0; i < appointInts.length; i++) {
                if (appointInts[i] == 1) {
                    if (!oneCount) {
                        // A run starting in the final slot cannot be closed later in the loop, so
                        // it is emitted at once as 1410 to 1440.
                        if (i != appointInts.length - 1) {
                            LogUtils.logError("ccj","start i : "+i);
                            oneCount = true;
                            start = i;
                        }else{
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("s", (appointInts.length - 1) * 30);
                            jsonObject.put("e", appointInts.length * 30);
                            jArray.put(jsonObject);
                        }
                    }
                } else if (appointInts[i] == 0 && oneCount) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("s", start * 30);
                    jsonObject.put("e", i * 30);
                    jArray.put(jsonObject);
                    LogUtils.logError("ccj","end i : "+i);
                    oneCount = false;
                }
            }
            // Closes a run that reaches the last slot, ending it at 1440.
            if (oneCount) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("s", start * 30);
                jsonObject.put("e", appointInts.length * 30);
                jArray.put(jsonObject);
            }
            LogUtils.logError("ccj","jArray.toString(): "+jArray.toString());
            value = jArray.toString();
            LogUtils.logError("ccj","value change3: "+value);
            // Stores the pattern as 48 comma-joined digits keyed by device id; map is static, so
            // every AppointAction instance shares it.
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < appointInts.length; i++) {
                buffer.append(appointInts[i]);
                buffer.append(",");
            }
            buffer.deleteCharAt(buffer.length() - 1);
            map.put(container.getPageInfo().getDeviceId(), buffer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sits after the try, so the condition is evaluated whenever the index check passed.
        DeviceViewHelper.executeCondition(container,condition,this.name);
    }

    /**
     * Packs the 48 slots into two numbers and publishes each in turn, so the condition runs twice
     * per call. Slots 0 to 23 fill the top three bytes with low byte 85, and slots 24 to 47 do the
     * same with low byte 170. With only slots 0 to 7 booked the first value is 255<<24 plus 85,
     * 4278190165. appointInts and map are not changed here.
     */
    private void updateValue(XmlContainer container,int[] nums) {
        /**
         * 更新value
         */
        if (nums.length != 48) {
            return;
        }

        int[] bits0 = new int[8];
        int[] bits1 = new int[8];
        int[] bits2 = new int[8];
        int[] bits12 = new int[8];
        int[] bits11 = new int[8];
        int[] bits10 = new int[8];
        System.arraycopy(nums, 0, bits0, 0, 8);
        System.arraycopy(nums, 8, bits1, 0, 8);
        System.arraycopy(nums, 16, bits2, 0, 8);
        System.arraycopy(nums, 24, bits12, 0, 8);
        System.arraycopy(nums, 32, bits11, 0, 8);
        System.arraycopy(nums, 40, bits10, 0, 8);

        LogUtils.logError("ccj ","decodeBinaryString(bits0) "+decodeBinaryString(bits0));
        for (int i = 0; i < bits0.length; i++) {
            LogUtils.logError("ccj ","decodeBinaryString i： "+bits0[i]);
        }
        LogUtils.logError("ccj ","decodeBinaryString(bits1) "+decodeBinaryString(bits1));
        LogUtils.logError("ccj ","decodeBinaryString(bits2) "+decodeBinaryString(bits2));
        // decodeBinaryString returns long, so the shift by 24 is done in long arithmetic.
        value = ((decodeBinaryString(bits0) << 24) + (decodeBinaryString(bits1) << 16) + (decodeBinaryString(bits2) << 8) + 85) + "";
        LogUtils.logError("ccj","value change before 12: "+value);
        DeviceViewHelper.executeCondition(container,condition,this.name);

        value = ((decodeBinaryString(bits12) << 24) + (decodeBinaryString(bits11) << 16) + (decodeBinaryString(bits10) << 8) + 170) + "";
        LogUtils.logError("ccj","value change after 12: "+value);
        DeviceViewHelper.executeCondition(container,condition,this.name);
    }

    @Override
    public String getValue() {
        LogUtils.logError("ccj","getValue: "+value);
        return value;
    }

    @Override
    public boolean perform(XmlContainer container, Context context, Object... args) {

        // A missing type or data makes the action fail without publishing anything.
        if (TextUtils.isEmpty(type) || data == null) {
            return false;
        }

        // Reloads the device's stored pattern; a missing entry or one without 48 parts leaves
        // appointInts as earlier calls on this instance left it.
        if (map.get(container.getPageInfo().getDeviceId()) != null) {
            String[] split = map.get(container.getPageInfo().getDeviceId()).split(",");
            if (split.length == appointInts.length) {
                for (int i = 0; i < split.length; i++) {
                    appointInts[i] = Integer.parseInt(split[i]);
                }
            }
        }

        // Resolves data with "0" and "down"; refresh reads the result as a byte, del and add as
        // "start_end" minutes, edit as two such pairs joined by T, and the time queries as minutes
        // from midnight.
        tempData = getRealValue(container, data, "0", "down", args);
        LogUtils.logError("ccj ","perform tempData2: "+tempData);

        if ("refresh".equals(type)) {
            refreshBytes(container);
        }else if ("del".equals(type)) {
            // "60_150" clears slots 2 to 4, since ends are exclusive and minutes are floored to
            // slots; it works on a copy, so the stored pattern stays as it was.
            String[] split = tempData.split("_");
            if (split.length == 2) {
                int[] nums = new int[48];
                System.arraycopy(appointInts, 0, nums, 0, 48);
                int s = Integer.valueOf(split[0])/30;
                int e = Integer.valueOf(split[1])/30;

                for (int i = s; i < e; i++) {
                    nums[i] = 0;
                }
                updateValue(container,nums);
            }
        }else if ("add".equals(type)) {
            // Refuses the whole range if any slot in it is already booked, publishing "error" and
            // returning false before anything is packed.
            String[] split = tempData.split("_");
            if (split.length == 2) {
                int[] nums = new int[48];
                System.arraycopy(appointInts, 0, nums, 0, 48);
                int s = Integer.valueOf(split[0])/30;
                int e = Integer.valueOf(split[1])/30;

                for (int i = s; i < e; i++) {
                    if (nums[i] == 0) {
                        nums[i] = 1;
                    }else{
                        value = "error";
                        DeviceViewHelper.executeCondition(container,condition,this.name);
                        return false;
                    }
                }

                updateValue(container,nums);
            }
        }else if ("edit".equals(type)) {
            // "60_120T90_150" frees slots 2 and 3 before booking 3 and 4, so the new range may
            // overlap the one it replaces; a clash with any other booking gives "error".
            String[] split = tempData.split("T");
            if (split.length == 2) {
                int[] nums = new int[48];
                String[] beforeSplit = split[0].split("_");
                String[] afterSplit = split[1].split("_");
                if (beforeSplit.length == 2 && afterSplit.length == 2) {
                    System.arraycopy(appointInts, 0, nums, 0, 48);
                    int s = Integer.valueOf(beforeSplit[0])/30;
                    int e = Integer.valueOf(beforeSplit[1])/30;

                    int ss = Integer.valueOf(afterSplit[0])/30;
                    int ee = Integer.valueOf(afterSplit[1])/30;

                    for (int i = s; i < e; i++) {
                        nums[i] = 0;
                    }

                    for (int i = ss; i < ee; i++) {
                        if (nums[i] == 0) {
                            nums[i] = 1;
                        }else{
                            value = "error";
                            DeviceViewHelper.executeCondition(container,condition,this.name);
                            return false;
                        }
                    }

                    updateValue(container,nums);
                }
            }
        }else if ("isAppointTime".equals(type)) {
            int time = Integer.parseInt(tempData);
            int i = time%60;
            // Maps minutes to a slot: 635 gives 10*2 plus 35/30, which is slot 21.
            int index = time/60*2 + i/30;
            if (appointInts[index] == 1) {
                value = "true";
            }else{
                value = "false";
            }
            // 是否为预约的时间段
            DeviceViewHelper.executeCondition(container,condition,this.name);
        }else if ("nextAppointTime".equals(type)) {
            int time = Integer.parseInt(tempData);
            int i = time%60;
            int index = time/60*2 + i/30;
            int start = 0;
            int end = 0;
            // Inside a booking, value becomes the bounds of the run holding the slot: with slots
            // 20 to 22 booked, 635 gives "600_690".
            if (appointInts[index] == 1) {
                // 从后往前查询 start
                for (int j = index; j >= 0; j--) {
                    // At slot 0 the run either starts there or, when slot 0 is free, at slot 1.
                    if (j == 0) {
                        if (appointInts[0] == 0) {
                            start = ++j;
                            break;
                        }else{
                            start = 0;
                            break;
                        }
                    }
                    if (appointInts[j] == 0) {
                        start = ++j;
                        break;
                    }
                }

                // 从前往后查询 end
                for (int j = index; j < appointInts.length; j++) {
                    // At the last slot the run ends at 48, that is 1440 minutes, when that slot is
                    // booked.
                    if (j == appointInts.length-1) {
                        if (appointInts[appointInts.length-1] == 0) {
                            end = j;
                        }else{
                            end = appointInts.length;
                        }
                        break;
                    }else{
                        if (appointInts[j] == 0) {
                            end = j;
                            break;
                        }
                    }
                }
                value = start*30 + "_"+end*30;
                LogUtils.logError("ccj","value change1: "+value);
            }else{
                // 从前往后查询 start
                boolean oneCount = false;
                // Outside a booking, value is the next run at or after the slot; with no booking
                // ahead it stays "0_0".
                int start1 = 0;
                int end1 = 0;
                for (int j = index; j < appointInts.length; j++) {
                    if (appointInts[j] == 1) {
                        if (!oneCount) {
                            if (j == appointInts.length - 1) {
                                start1 = appointInts.length-1;
                                end1 = appointInts.length;
                                break;
                            }
                            oneCount = true;
                            start1 = j;
                        }
                    }else if (appointInts[j] == 0 && oneCount) {
                        end1 = j;
                        break;
                    }
                }
                // A run still open after the scan extends to the end of the day.
                if (oneCount && end1 == 0) {
                    end1 = appointInts.length;
                }
                value = start1*30 + "_"+end1*30;
                LogUtils.logError("ccj","value change2: "+value);
            }
            // 下一段预约时间
            DeviceViewHelper.executeCondition(container,condition,this.name);
        }
        return true;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }
}

/*
 * Binds each device charging record to one row of a list that can load more pages, showing the
 * amount, whether payment succeeded, the payment channel and the pay time text exactly as stored.
 * A private helper turns a millisecond timestamp into a label relative to the current week and
 * year, using resource strings for the weekday and yesterday wording.
 */
package com.garrevan.garrevan.view.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.DeviceChargingRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChargingCenterRecordAdapter extends BaseQuickAdapter<DeviceChargingRecord, BaseViewHolder> implements LoadMoreModule {

    public ChargingCenterRecordAdapter(List<DeviceChargingRecord> list) {
        super(R.layout.item_device_charging_record, list);
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceChargingRecord item) {
        // The amount shown is the record's price divided by 100, turned into text with
        // String.valueOf.
        helper.setText(R.id.tv_money, String.valueOf(item.getPayPrice() / 100));

        // Only a pay status of 1 counts as success; every other value, including unknown codes,
        // shows the failure text.
        if (item.getPayStatus() == 1) {
            helper.setText(R.id.tv_charging_status, R.string.charging_success);
        } else {
            helper.setText(R.id.tv_charging_status, R.string.charging_fail);
        }

        // A pay type of 1 selects the zhifubao_pay label and any other value falls back to the
        // weixin_pay label.
        if (item.getPayType() == 1) {
            helper.setText(R.id.tv_charging_type, R.string.zhifubao_pay);
        } else {
            helper.setText(R.id.tv_charging_type, R.string.weixin_pay);
        }

        helper.setText(R.id.tv_charging_time, item.getPayTime());
    }

    /**
     * Compares the timestamp with the current clock. For a record not on Sunday in the current
     * week, it shows HH:mm on the same weekday and a weekday name with the time otherwise. Seen
     * from a Sunday, the previous week's Saturday reads as yesterday and its other days as weekday
     * names. Other dates of this year use MM-dd HH:mm, and other years use yyyy-M-d HH:mm.
     */
    private String formatTime(Long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar calendar1 = Calendar.getInstance();
        Date date = new Date();
        calendar1.setTime(date);

        //相同年份.
        if(calendar.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR)) {
            int srcWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
            int desWeekOfYear = calendar1.get(Calendar.WEEK_OF_YEAR);
            int srcDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int desDayOfWeek = calendar1.get(Calendar.DAY_OF_WEEK);

            //相同周,时间不是周日.
            if(srcWeekOfYear == desWeekOfYear && srcDayOfWeek != Calendar.SUNDAY){
                if(srcDayOfWeek == desDayOfWeek){
                    return CommonUtils.formatTimestamp(time, "HH:mm");
                }else {
                    String content = CommonUtils.formatTimestamp(time, "EEEE HH:mm");
                    if(content.contains(CommonUtils.getString3(R.string.msg_week)))
                    {
                        // Every occurrence of the msg_week text is swapped for msg_week1 here,
                        // while the previous-week branch below replaces only the first.
                        return content.replaceAll(CommonUtils.getString3(R.string.msg_week), CommonUtils.getString3(R.string.msg_week1));
                    }
                    return content;
                }
            }
            //相同周,今日是周日(表示本周最后一天).
            else if (srcWeekOfYear == desWeekOfYear && desDayOfWeek == Calendar.SUNDAY){
                return CommonUtils.formatTimestamp(time, "HH:mm");
            }else if(srcWeekOfYear == desWeekOfYear -1 && desDayOfWeek == Calendar.SUNDAY && (srcDayOfWeek != Calendar.SUNDAY)){
                if(srcDayOfWeek == Calendar.SATURDAY)
                {
                    return CommonUtils.getString3(R.string.yesterday)+CommonUtils.formatTimestamp(time, "HH:mm");
                }else {
                    String content = CommonUtils.formatTimestamp(time, "EEEE HH:mm");
                    if(content.contains(CommonUtils.getString3(R.string.msg_week)))
                    {
                        return content.replaceFirst(CommonUtils.getString3(R.string.msg_week), CommonUtils.getString3(R.string.msg_week1));
                    }
                    return content;
                }
            }
            else {
                return CommonUtils.formatTimestamp(time, "MM-dd HH:mm");
            }
        }

        return CommonUtils.formatTimestamp(time, "yyyy-M-d HH:mm");
    }

}

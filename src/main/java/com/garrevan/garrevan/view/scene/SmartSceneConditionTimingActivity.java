/*
 * Lets the user build a timed scene condition: an hour and minute from two pickers plus a
 * seven-bit repeat mask chosen by preset buttons or a custom day dialog. The preset clicks and the
 * dialog write repeatMask, then getSavedLanguage redraws the button highlight and time label from
 * that mask alone. On confirm, onClick turns the pickers and mask into a SmartSceneCondition and
 * places it in the shared SmartSceneAddActivity.conditionList, either appending it or replacing
 * the entry at the position passed in the launching intent. It then broadcasts message 10049 and
 * closes the activity.
 */
package com.garrevan.garrevan.view.scene;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.Calendar;

public class SmartSceneConditionTimingActivity extends BaseActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    private TextView  titleText;
    private TextView  confirmBtn;
    private TextView  timeLabel;
    private TextView  customDaysBtn;

    private ImageView timeArrow;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private View      timeLayout;
    private View      timeOptionsLayout;
    private TextView  oneTimeBtn, everyDayBtn, weekdaysBtn;

    // selected week days as 7 bits, the first menu entry in the highest bit
    private int       repeatMask;
    /**
     * Mask values for the three preset buttons; any other mask counts as a custom day set.
     * periodWeekdays sets the middle five of the seven bits, so menu entries 1 to 5 are checked
     * and entries 0 and 6 are not.
     */
    private final int periodNone = 0;
    private final int periodEveryDay = 0b1111111;
    private final int periodWeekdays = 0b0111110;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_condition_timing);
    }

    @Override
    protected void findViewById() {
        titleText = (TextView) this.findViewById(R.id.title);
        confirmBtn = (TextView) this.findViewById(R.id.btn_fun_text);
        timeArrow = (ImageView) this.findViewById(R.id.time_iv);
        timeLabel = (TextView) this.findViewById(R.id.time_tv);
        oneTimeBtn = (TextView) this.findViewById(R.id.time_tv1);
        everyDayBtn = (TextView) this.findViewById(R.id.time_tv2);
        weekdaysBtn = (TextView) this.findViewById(R.id.time_tv3);
        customDaysBtn = (TextView) this.findViewById(R.id.time_tv4);
        timeLayout = findViewById(R.id.time_layout1);
        timeOptionsLayout = findViewById(R.id.time_layout2);
        hourPicker = (NumberPicker) this.findViewById(R.id.hour_np);
        minutePicker = (NumberPicker) this.findViewById(R.id.minute_np);
    }

    @Override
    protected void handleMsg(Message msg) {
        int what = msg.what;
        super.handleMsg(msg);
    }

    /**
     * Index in conditionList of the condition being edited, or -1 to add a new one; it is read
     * from the "position" extra in processLogic.
     */
    private int editPosition = -1;

    @Override
    protected void processLogic() throws Exception {
        titleText.setText(R.string.smart_scene_condition_timing);
        confirmBtn.setVisibility(View.VISIBLE);
        confirmBtn.setText(R.string.confirm);
        this.editPosition = getIntent().getIntExtra("position", this.editPosition);

        setupNumberPicker(hourPicker);
        setupNumberPicker(minutePicker);
        // Hours range from 0 to 23 and minutes from 0 to 59, and both pickers start at the
        // device's current local time.
        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        hourPicker.setValue(hour);
        minutePicker.setValue(minute);

        // A new condition starts as one-time; only the preset buttons and the custom dialog change
        // this mask afterwards.
        repeatMask = periodNone;
    }

    @Override
    protected void setListener() {
        confirmBtn.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        oneTimeBtn.setOnClickListener(this);
        everyDayBtn.setOnClickListener(this);
        weekdaysBtn.setOnClickListener(this);
        customDaysBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_fun_text) { // confirm
            // When the list's last condition has type 0, the whole list is cleared and the new
            // timed condition becomes its only entry, at index 0. In that case editPosition is
            // ignored.
            boolean isAdd = false;
            if (SmartSceneAddActivity.conditionList.size() != 0) {
                if (SmartSceneAddActivity.conditionList.get(SmartSceneAddActivity.conditionList.size() - 1).getType() == 0) {
                    isAdd = true;
                    SmartSceneAddActivity.conditionList.clear();
                }
            }
            SmartSceneCondition condition = new SmartSceneCondition();
            condition.setType(1);
            // An empty mask is saved with timer type 2 and any non-empty mask with timer type 1;
            // the mask itself is stored as the period either way.
            if (repeatMask == periodNone) {
                condition.setTimerType(2);
            }else{
                condition.setTimerType(1);
            }
            // The time is stored as seconds after midnight, so 07:30 gives (7 * 60 + 30) * 60 =
            // 27000.
            condition.setTime((hourPicker.getValue() * 60 + minutePicker.getValue()) * 60);
            condition.setPeriod(repeatMask);
            if (isAdd) {
                condition.setOrderNo(SmartSceneAddActivity.conditionList.size());
                SmartSceneAddActivity.conditionList.add(condition);
            } else {
                if (this.editPosition == -1) {
                    condition.setOrderNo(SmartSceneAddActivity.conditionList.size());
                    SmartSceneAddActivity.conditionList.add(condition);
                } else {
                    // Editing removes the old entry and inserts the new one at the same index, so
                    // the other entries keep their positions and order numbers.
                    SmartSceneAddActivity.conditionList.remove(this.editPosition);
                    condition.setOrderNo(this.editPosition);
                    SmartSceneAddActivity.conditionList.add(this.editPosition, condition);
                }
            }
            BroadcastHandler.sendMsg(10049, 1);
            finish();
        } else if (id == R.id.time_layout1) { // 时间设置
            // Tapping the time row shows or hides the repeat options and flips the arrow icon to
            // match.
            if (timeOptionsLayout.getVisibility() == View.VISIBLE) {
                timeOptionsLayout.setVisibility(View.GONE);
                timeArrow.setImageResource(R.drawable.arrow_gray_bottom_small);
            } else {
                timeOptionsLayout.setVisibility(View.VISIBLE);
                timeArrow.setImageResource(R.drawable.arrow_gray_top_small);
            }
        } else if (id == R.id.time_tv1) {
            // Each preset redraws only when it changes the mask, so tapping the selected preset
            // again does nothing.
            if (repeatMask != periodNone) {
                repeatMask = periodNone;
                getSavedLanguage();
            }
        } else if (id == R.id.time_tv2) {
            if (repeatMask != periodEveryDay) {
                repeatMask = periodEveryDay;
                getSavedLanguage();
            }
        } else if (id == R.id.time_tv3) {
            if (repeatMask != periodWeekdays) {
                repeatMask = periodWeekdays;
                getSavedLanguage();
            }
        } else if (id == R.id.time_tv4) {
            // Custom is highlighted before the dialog opens. Dismissing the dialog, through cancel
            // or confirm, calls getSavedLanguage, which redraws the highlight from whatever mask
            // is then in force.
            customDaysBtn.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
            customDaysBtn.setTextColor(this.getResources().getColor(R.color.white));
            oneTimeBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            oneTimeBtn.setTextColor(getResources().getColor(R.color.c6));
            everyDayBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            everyDayBtn.setTextColor(getResources().getColor(R.color.c6));
            weekdaysBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            weekdaysBtn.setTextColor(getResources().getColor(R.color.c6));

            showWeekDialog();
        }
    }

    /**
     * One row of the custom day dialog: its menu label and whether that day's bit is set.
     */
    private class DayItem {

        public String  label;
        public boolean checked;

    }

    /**
     * List adapter for the day dialog that reuses row views through a ViewHolder stored in the
     * view's tag. It reads the same DayItem list that the dialog's click handlers change.
     */
    private class WeekAdapter extends BaseAdapter {

        private Context          context;
        private ArrayList<DayItem> items;

        public WeekAdapter(Context context, ArrayList<DayItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list shows as an empty list.
            return (null != this.items) ? this.items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int positon) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(this.context).inflate(R.layout.item_dialog_scene_week, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.textView);
                holder.icon = (ImageView) view.findViewById(R.id.imageView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.text.setText(this.items.get(position).label);
            // The checkbox image is set on every bind, because a reused row still carries the
            // previous row's image.
            if (this.items.get(position).checked) {
                holder.icon.setImageResource(R.drawable.checkbox_pressed);
            } else {
                holder.icon.setImageResource(R.drawable.checkbox_normal);
            }
            return view;
        }

        private class ViewHolder {

            private TextView  text;
            private ImageView icon;

        }

    }

    /**
     * Builds a modal list of seven days from the current repeatMask, lets the user toggle them,
     * and writes them back as a new mask when confirmed.
     */
    private void showWeekDialog() {
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_week);
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        TextView cancelText = (TextView) dialog.findViewById(R.id.cancel);
        TextView confirmText = (TextView) dialog.findViewById(R.id.confirm);
        final ArrayList<DayItem> days = new ArrayList();
        String[] dayLabels = getResources().getStringArray(R.array.smart_scene_condition_timing_menu);
        // The mask is turned into exactly seven binary digits, with index 0 as its highest bit.
        // For example, 62 gives "111110", which is padded to "0111110". A longer string would keep
        // only its last seven digits.
        String s = Integer.toBinaryString(repeatMask);
        if (s.length() > 7) {
            s = s.substring(s.length() - 7);
        } else if (s.length() < 7) {
            StringBuilder stringBuilder = new StringBuilder();
            // The padding count is read on each pass, but s is only reassigned after the loop, so
            // exactly 7 - length zeros are added.
            for (int i = 0; i < 7 - s.length(); i++) {
                stringBuilder.append(0);
            }
            s = stringBuilder.toString() + s;
        }
        for (int i = 0; i < 7; i++) {
            DayItem day = new DayItem();
            // The menu array must have at least seven entries; entry i matches digit i of the
            // padded string.
            day.label = dayLabels[i];
            if (s.substring(i, i + 1).equals("1")) {
                day.checked = true;
            } else {
                day.checked = false;
            }
            days.add(day);
        }
        final WeekAdapter adapter = new WeekAdapter(this, days);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int p, long id) {
                DayItem day = days.get(p);
                // A tap only flips the in-memory flag and refreshes the list; repeatMask is left
                // unchanged until confirm is pressed.
                day.checked = !day.checked;
                adapter.notifyDataSetChanged();
            }

        });
        // Cancel leaves repeatMask as it was. The dismiss listener then restores the highlight of
        // the preset or custom state that mask stands for.
        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
        confirmText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The rows are read in order back into seven binary digits, so row 0 becomes the
                // highest bit again, the reverse of the parsing above.
                StringBuilder periodBuilder = new StringBuilder();
                for (int i = 0; i < days.size(); i++) {
                    if (days.get(i).checked) {
                        periodBuilder.append(1);
                    } else {
                        periodBuilder.append(0);
                    }
                }
                // If no day is checked, the mask becomes 0 and the condition is saved as one-time.
                // A custom set equal to a preset, such as 0111110, is shown as that preset.
                repeatMask = Integer.parseInt(periodBuilder.toString(), 2);
                dialog.dismiss();
            }

        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismiss runs after both cancel and confirm, so this is the one place the
                // dialog's result reaches the buttons and the label.
                getSavedLanguage();
            }
        });
        dialog.show();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }

    /**
     * Shared setup for both pickers: no divider, two-digit labels, and child views blocked from
     * taking focus.
     */
    private void setupNumberPicker(NumberPicker picker) {
        picker.setDividerDrawable(null);
        picker.setFormatter(new TwoDigitFormatter());
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Pads values from 0 to 9 with a leading zero, so 5 shows as "05" and 12 stays "12".
     */
    private class TwoDigitFormatter implements NumberPicker.Formatter {

        @Override
        public String format(int value) {
            String text = String.valueOf(value);
            if (value < 10) {
                return "0" + text;
            }
            return text;
        }

    }

    /**
     * Highlights exactly one of the four repeat buttons and sets the matching time label text. The
     * three preset masks are matched exactly, and any other non-zero mask falls through to the
     * custom state.
     */
    private void getSavedLanguage(){
        if (repeatMask == periodNone) {
            oneTimeBtn.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
            oneTimeBtn.setTextColor(getResources().getColor(R.color.white));
            everyDayBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            everyDayBtn.setTextColor(getResources().getColor(R.color.c6));
            weekdaysBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            weekdaysBtn.setTextColor(getResources().getColor(R.color.c6));
            customDaysBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            customDaysBtn.setTextColor(getResources().getColor(R.color.c6));

            timeLabel.setText(R.string.smart_scene_condition_timing_time1);
        } else if (repeatMask == periodEveryDay) {
            everyDayBtn.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
            everyDayBtn.setTextColor(getResources().getColor(R.color.white));
            oneTimeBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            oneTimeBtn.setTextColor(getResources().getColor(R.color.c6));
            weekdaysBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            weekdaysBtn.setTextColor(getResources().getColor(R.color.c6));
            customDaysBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            customDaysBtn.setTextColor(getResources().getColor(R.color.c6));
            timeLabel.setText(R.string.smart_scene_condition_timing_time2);
        } else if (repeatMask == periodWeekdays) {
            weekdaysBtn.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
            weekdaysBtn.setTextColor(getResources().getColor(R.color.white));
            oneTimeBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            oneTimeBtn.setTextColor(getResources().getColor(R.color.c6));
            everyDayBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            everyDayBtn.setTextColor(getResources().getColor(R.color.c6));
            customDaysBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            customDaysBtn.setTextColor(getResources().getColor(R.color.c6));
            timeLabel.setText(R.string.smart_scene_condition_timing_time3);
        } else {
            customDaysBtn.setBackgroundResource(R.drawable.smart_scene_btn_blue_selector);
            customDaysBtn.setTextColor(getResources().getColor(R.color.white));
            oneTimeBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            oneTimeBtn.setTextColor(getResources().getColor(R.color.c6));
            everyDayBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            everyDayBtn.setTextColor(getResources().getColor(R.color.c6));
            weekdaysBtn.setBackgroundResource(R.drawable.smart_scene_btn_while_selector);
            weekdaysBtn.setTextColor(getResources().getColor(R.color.c6));
            timeLabel.setText(R.string.smart_scene_condition_timing_time4);
        }
    }
}

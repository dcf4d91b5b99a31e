/*
 * Stand-in for com.bryant.editlibrary.BSearchEdit, a search box's list of suggestions dropped under an
 * EditText, under the decompiled member names that its caller (the registration detail screen) uses: a
 * PopupWindow holding a ListView of the search list; a tap on a suggestion goes to the click listener.
 * Not the library.
 */
package com.bryant.editlibrary;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class BSearchEdit {

    /** Listener of a tap on a suggestion: its position in the search list and its text. */
    public interface d {
        void a(int position, String itemName);
    }

    private final Activity activity;
    private final EditText edit;
    private final int width;
    private final List<String> items = new ArrayList<>();
    private boolean timely = true;
    private int backgroundRes;
    private int listColor;
    private PopupWindow popup;
    private ArrayAdapter<String> adapter;
    private d listener;

    public BSearchEdit(Activity activity, EditText edit, int width) {
        this.activity = activity;
        this.edit = edit;
        this.width = width;
    }

    /** Whether the list follows the text by itself; held, the caller shows it with b(). */
    public void b(boolean timely) {
        this.timely = timely;
    }

    /** Background drawable of the popup. */
    public void d(int drawableRes) {
        backgroundRes = drawableRes;
    }

    /** Background colour of the list. */
    public void e(int color) {
        listColor = color;
    }

    /** Builds the popup with its list. */
    public void a() {
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items);
        ListView list = new ListView(activity);
        list.setBackgroundColor(listColor);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            if (listener != null) {
                listener.a(position, items.get(position));
            }
        });
        popup = new PopupWindow(list, width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(backgroundRes != 0 ? activity.getDrawable(backgroundRes) : new ColorDrawable(listColor));
        popup.setOutsideTouchable(true);
    }

    public void setTextClickListener(d listener) {
        this.listener = listener;
    }

    public void setSearchList(List<String> list) {
        items.clear();
        items.addAll(list);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Shows the list under the edit text, or hides it when it is empty. */
    public void b() {
        if (popup == null) {
            return;
        }
        if (items.isEmpty()) {
            popup.dismiss();
        } else if (!popup.isShowing() && !activity.isFinishing()) {
            popup.showAsDropDown(edit);
        }
    }
}

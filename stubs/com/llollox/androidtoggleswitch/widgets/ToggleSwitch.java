// Stand-in for com.llollox.androidtoggleswitch.widgets.ToggleSwitch (androidtoggleswitch, not
// served): a row of choices, one checked. The labels come from the layout's android:entries
// (a string array), one button each.
package com.llollox.androidtoggleswitch.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ToggleSwitch extends RadioGroup {

    public interface OnChangeListener {
        void onToggleSwitchChanged(int position);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null) {
            for (CharSequence entry : entries) {
                RadioButton button = new RadioButton(context);
                button.setId(generateViewId());
                button.setText(entry);
                addView(button);
            }
        }
    }

    public void setCheckedPosition(int position) {
        check(getChildAt(position).getId());
    }

    /**
     * The listener gets the position of the newly checked choice.
     */
    public void setOnChangeListener(OnChangeListener listener) {
        setOnCheckedChangeListener((group, checkedId) -> listener.onToggleSwitchChanged(indexOfChild(findViewById(checkedId))));
    }
}

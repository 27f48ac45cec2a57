/*
 * Builds a page's header row by handing AdapterFixed.Builder one lambda per item, each making its
 * view from (convertView, parent). Because the views are created inside those lambdas, the
 * caption, the theme colour and the listeners are applied whenever a lambda is called. Buttons
 * made here, and those other callers get from makeButton, have their minimum widths cleared, so
 * the weighted caption gets the rest of the row.
 */
package com.ixbera.foobar2000;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a page's header row: back button, caption, then the page's buttons, in the order added.
 * The rows go into the page's FixedListView R.id.header.
 */
public class HeaderBuilder extends AdapterFixed.Builder {
    /**
     * The context every header view is created with. It is kept for as long as the builder lives.
     */
    private final Context m_context;

    public HeaderBuilder(Context context) {
        m_context = context;
    }

    /**
     * The caption takes the width the buttons leave.
     */
    public void addLabel(String caption) {
        add((convertView, parent) -> {
            TextView label = new TextView(m_context);
            label.setText(caption);
            label.setTextSize(20);
            // Beside three buttons a caption takes a second line rather than being cut.
            label.setMaxLines(2);
            label.setEllipsize(android.text.TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setPadding(16, 0, 16, 0);
            // With width 0 and weight 1, LinearLayout gives this label the space left over.
            // Nothing else added in this class sets a weight, so all of that space goes to the
            // caption.
            label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Pages colour their views before the header rows exist, so the caption takes the
            // theme colour here.
            if (!Utility.preferSystemColors) label.setTextColor(Utility.themeTextColors);
            return label;
        });
    }

    public void addButton(int layout, View.OnClickListener listener) {
        // The layout is inflated against the row's parent each time the item is built, and the
        // listener is attached then.
        add((convertView, parent) -> makeButton(m_context, layout, parent, listener));
    }

    public void addButton(String text, View.OnClickListener listener) {
        add((convertView, parent) -> {
            Button button = new Button(m_context);
            button.setText(text);
            button.setOnClickListener(listener);
            // compact clears the minimum width that Button has by default.
            return compact(button);
        });
    }

    /**
     * Shown only while the help buttons setting is on.
     */
    public void addHelp(View.OnClickListener listener) {
        // The setting is read when addHelp is called, not inside the lambda. A change only shows
        // once the header is built again. When the setting is unset it defaults to on.
        if (Utility.getConfigBool(NavStackItemLite.cfgShowHelpButtons, true)) addButton("?", listener);
    }

    /**
     * Returns the inflated root, a Button or an ImageButton.
     */
    public static View makeButton(Context context, int layout, ViewGroup parent, View.OnClickListener listener) {
        // Passing parent with attachToRoot false gives the root layout params suited to the parent
        // without adding it; the caller places the view.
        View button = LayoutInflater.from(context).inflate(layout, parent, false);
        button.setOnClickListener(listener);
        return compact(button);
    }

    /**
     * A header button takes only the room its word or icon needs; the caption keeps the rest.
     */
    private static View compact(View button) {
        // View's minimum width and TextView's min width are separate limits. A Button is a
        // TextView, so both must be cleared before it shrinks to its content.
        button.setMinimumWidth(0);
        if (button instanceof TextView) ((TextView) button).setMinWidth(0);
        return button;
    }

    /**
     * The header colours are taken when the rows are made, so the top page rebuilds its header.
     */
    public static void onThemeChanged() {
        NavStack.StackMain.refreshHeaders();
    }
}

/*
 * Final first-run page that shows an optional status message and lets the user either leave the
 * first-run sequence with Next or step back with Prev.
 */
package com.ixbera.foobar2000.FirstRun;

import android.view.View;
import android.widget.TextView;

import com.ixbera.foobar2000.NavStackItemLite;
import com.ixbera.foobar2000.R;
import com.ixbera.foobar2000.Utility;
import com.ixbera.foobar2000.foobar2000instance;

public class FirstRunDone extends NavStackItemLite implements View.OnClickListener {
    public FirstRunDone() { m_message = null; }
    public FirstRunDone(String message) { m_message = message; }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        Utility.applyColorsToDialog(mRootView);
        mRootView.findViewById(R.id.next).setOnClickListener(this);
        mRootView.findViewById(R.id.prev).setOnClickListener(this);
        // The message view is made visible only when a message was passed in; with the no-argument
        // constructor it keeps whatever visibility the layout gives it.
        if (m_message != null) {
            TextView msg = (TextView) mRootView.findViewById(R.id.statusMessage);
            msg.setVisibility(View.VISIBLE);
            msg.setText(m_message);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                // Ends the first-run sequence instead of pushing another page.
                foobar2000instance.returnFromFirstRun();
                break;
            case R.id.prev:
                returnToParent();
                break;
        }

    }
    @Override
    protected int getViewResource() {
        return R.layout.first_run_done;
    }

    private String m_message;
}

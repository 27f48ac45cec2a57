/*
 * First-run page that chooses how music is transferred: a sync pairing flow started through
 * MainView, or an FTP path that continues to FirstRunChooseFolders. The chosen radio id is held in
 * m_option, defaulting to the pairing option, and restored whenever the view is built. Each option
 * has a help text whose HTML links are made tappable by setupLink.
 */
package com.ixbera.foobar2000.FirstRun;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixbera.foobar2000.Fb2kMenuContext;
import com.ixbera.foobar2000.NavStackItemLite;
import com.ixbera.foobar2000.R;
import com.ixbera.foobar2000.TuneFUSION.DiscoveryView;
import com.ixbera.foobar2000.TuneFUSION.MainView;
import com.ixbera.foobar2000.Utility;

public class FirstRunTransfer extends NavStackItemLite implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        Utility.applyColorsToDialog(mRootView);
        RadioGroup group = (RadioGroup)mRootView.findViewById(R.id.transferOptions);
        group.check(m_option);
        group.setOnCheckedChangeListener(this);
        mRootView.findViewById(R.id.next).setOnClickListener(this);
        mRootView.findViewById(R.id.prev).setOnClickListener(this);
        // The text of this help link comes from native code; the next one is fixed markup.
        setupLink(R.id.optionTuneFusionHelp, DiscoveryView.tuneFusionLink());
        setupLink(R.id.optionFTPHelp, "<a href=\"https://wiki.hydrogenaud.io/index.php?title=Foobar2000_Mobile:FTP_Server\">How does this work?</a>");
    }
    /**
     * Converts the markup into spans and enables link taps on the given text view. It returns
     * quietly when the current layout has no view with that id.
     */
    void setupLink(int id, String html) {
        TextView text = (TextView) mRootView.findViewById(id);
        if (text == null) return;
        text.setClickable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(Html.fromHtml(html));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                onNext();
                break;
            case R.id.prev:
                returnToParent();
                break;
        }
    }

    private void onNext () {
        switch (m_option) {
            // Uses the single-argument native start, which takes no common handle, unlike
            // MainView's Java start.
            case R.id.optionTuneFusion: MainView.start(new Fb2kMenuContext(this)); break;
            case R.id.optionFTP: pushView(new FirstRunChooseFolders()); break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedID) {
        m_option = checkedID;
    }

    @Override
    protected int getViewResource() {return R.layout.first_run_transfer;}

    private int m_option = R.id.optionTuneFusion;
}

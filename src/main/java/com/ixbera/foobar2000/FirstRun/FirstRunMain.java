/*
 * Opening first-run page where the user picks a light or dark theme, and Next continues to
 * FirstRunMusic. Each choice is written to the skin setting as soon as it is checked. The selected
 * radio id lives in m_option, seeded from the current setting at construction, so a rebuilt view
 * shows the same choice.
 */
package com.ixbera.foobar2000.FirstRun;

import android.view.View;
import android.widget.RadioGroup;

import com.ixbera.foobar2000.Fb2kMenuContext;
import com.ixbera.foobar2000.NavStackItemLite;
import com.ixbera.foobar2000.R;
import com.ixbera.foobar2000.Utility;

public class FirstRunMain extends NavStackItemLite implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        Utility.applyColorsToDialog(mRootView);
        mRootView.findViewById(R.id.next).setOnClickListener(this);
        RadioGroup group = (RadioGroup)mRootView.findViewById(R.id.firstRunOptions);
        // 0 means the stored skin is neither default theme, so no radio is preselected.
        if (m_option != 0) {
            group.check(m_option);
        }
        // The listener is attached after the initial check, so preselecting does not write the
        // setting again.
        group.setOnCheckedChangeListener(this);
    }
    public static void start(Fb2kMenuContext ctx) {
        FirstRunMain obj = new FirstRunMain();
        ctx.pushView(obj);
    }

    private void setTheme(String v) {
        Utility.setConfigString(cfgSkin, v);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedID) {
        // Any checked id is remembered, but only the two theme ids change the setting.
        m_option = checkedID;
        switch (checkedID) {
            case R.id.themeLight: setTheme(strWhite); break;
            case R.id.themeDark: setTheme(strBlack); break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                onNext();
                break;
        }
    }
    
    private void onNext () {
        pushView( new FirstRunMusic());
    }
    @Override
    protected int getViewResource() {return R.layout.first_run_main;}
    
    private int m_option = detectSkin();

    private static int detectSkin() {
        // Maps the stored skin to a radio id. When no skin is stored, the platform default
        // decides: a black default theme yields "Default:Black" and so themeDark. Any other stored
        // path returns 0.
        switch (Utility.getConfigString(cfgSkin, Utility.isDefaultThemeBlack() ? strBlack : strWhite)) {
            case strBlack: return R.id.themeDark;
            case strWhite: return R.id.themeLight;
            default: return 0;
        }
    }

    private static final String strBlack = "Default:Black";
    private static final String strWhite = "Default:White";
    private static final String cfgSkin = "UI.skinPath";
}

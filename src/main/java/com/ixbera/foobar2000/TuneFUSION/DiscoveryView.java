/*
 * Sync discovery page backed by a native object. It shows the logo, a help link from native code,
 * an optional Prev button and a button that switches to passcode pairing. The native object is
 * created from a common handle in the private constructor, so instances come only from start, and
 * it is released in onDisposed.
 */
package com.ixbera.foobar2000.TuneFUSION;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbera.foobar2000.Fb2kMenuContext;
import com.ixbera.foobar2000.NavStackItemLite;
import com.ixbera.foobar2000.R;
import com.ixbera.foobar2000.Utility;
import com.ixbera.foobar2000.foobar2000instance;

public class DiscoveryView extends NavStackItemLite {
    private long m_nativeObj = 0;
    /**
     * Captured once at construction, so the page keeps its first-run behaviour even if the global
     * flag changes while it is open.
     */
    private final boolean m_firstRun = foobar2000instance.firstRunInProgress;

    private native long createNativeObj(long common);

    private DiscoveryView(long common) {
        m_nativeObj = createNativeObj(common);
    }

    public static void start(Fb2kMenuContext fb2kMenuContext,long common) {
        DiscoveryView v = new DiscoveryView(common);
        fb2kMenuContext.pushView(v);
    }

    @Override
    protected Adapter headerItems() {
        return headerBuilder("TuneFUSION").build();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        Utility.applyColorsToDialog(mRootView);
        Utility.LoadStockImageToView( (ImageView) mRootView.findViewById(R.id.tunefusion_logo), "tunefusion");
        TextView linkTextView = (TextView) mRootView.findViewById(R.id.link);
        linkTextView.setClickable(true);
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        String text = tuneFusionLink();
        linkTextView.setText(Html.fromHtml(text));

        View prev = mRootView.findViewById(R.id.prev);        
        // Prev may be absent from the layout, so it is wired only when found.
        if (prev != null) {
            prev.setOnClickListener(v -> returnToParent());

            // Prev is shown only during first run; outside it, the button takes no space.
            prev.setVisibility(m_firstRun ? View.VISIBLE : View.GONE);
        }

        View btn_use_passcode = mRootView.findViewById(R.id.use_passcode);
        btn_use_passcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usePassCode();
            }
        });
    }

    private void usePassCode() {
        // Replaces this page instead of pushing, so going back from the passcode page does not
        // return to discovery. The handle it passes comes from the native getCommonObj.
        new Fb2kMenuContext(this).replaceTopView(PairingView.NewPassCodeView(getCommonObj()));
    }

    private void startPairing(long common) {
       // Unlike usePassCode, this pushes the pairing page on top and leaves discovery beneath it.
       new Fb2kMenuContext(this).pushView(PairingView.NewPairingView(common));
    }

    @Override
    public void onDisposed() {
        super.onDisposed();
        Utility.release(m_nativeObj);
        // Zeroed after release so the handle is not used again.
        m_nativeObj = 0;
    }

    @Override
    protected int getViewResource() {return R.layout.tunefusion_discovery;}
    
    private long getNativeObj() {return m_nativeObj;}
    private native long getCommonObj();

    public static native String tuneFusionLink();    
}

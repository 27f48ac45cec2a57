/*
 * Shows buttons that request storage permissions, with each button matched by index to one
 * permission string across two parallel arrays. When the view is created, buttons for permissions
 * already granted are disabled and labeled Granted. A click asks the main activity to request the
 * matching permission. A static weak reference to the latest instance lets the static onGranted
 * update the visible page when a grant arrives.
 */
package com.ixbera.foobar2000;

import android.Manifest;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;

import java.lang.ref.WeakReference;

final class PrefsPermissions extends NavStackItemLite implements View.OnClickListener
{
    /**
     * Set each time the view is created; it is weak so a closed page can be collected, and
     * onGranted ignores it once cleared.
     */
    static WeakReference<PrefsPermissions> instance;
    
    static private final String strGranted = "Granted";

    @Override
    protected Adapter headerItems() {
        return headerBuilder("Permissions").build();
    }

    /**
     * Must keep the same order and length as permissions, since index i of each array pairs a
     * button with its permission.
     */
    static private final int[] buttons = new int[] {
            R.id.grantFullStorageAccess,
            R.id.grantReadExternalStorage,
            R.id.grantWriteExternalStorage,
    };
    static private final String[] permissions = new String[]{
            "android.permission.MANAGE_EXTERNAL_STORAGE",
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    @Override protected void onViewCreated() {
        instance = new WeakReference<PrefsPermissions>(this);
        
        Utility.applyColorsToDialog(mRootView);
        for(int i=0; i<buttons.length; ++i) {
            Button b = mRootView.findViewById(buttons[i]);
            if (b != null) {
                if (b != null) {
                    if (MainActivity.instance.isPermissionGranted(permissions[i])) {
                        b.setText(strGranted);
                        b.setEnabled(false);
                    }
                }
                b.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        for(int i=0; i<buttons.length; ++i) {
            if (v.getId() == buttons[i]) {
                MainActivity.instance.triggerRequestPermission(permissions[i]);
                break;
            }
        }
    }

    @Override protected int getViewResource() {return R.layout.permissions;}

    public static void start(Fb2kMenuContext context) {
        context.pushView(new PrefsPermissions());
    }

    void onGrantedInstance(String permission) {
        if (mRootView != null) {
            // Throwable is swallowed so a grant notification cannot fail its caller, for example
            // when a button id is not found in the layout.
            try {
                for (int i = 0; i < permissions.length; ++i) {
                    if (permission.equals(permissions[i])) {
                        Button b = mRootView.findViewById(buttons[i]);
                        b.setEnabled(false);
                        b.setText(strGranted);
                        break;
                    }
                }
            }
            catch(Throwable e) {}
        }
    }

    static void onGranted(String permission) {
        if (instance != null) {
            PrefsPermissions i = instance.get();
            if (i != null) i.onGrantedInstance(permission);
        }
    }
}

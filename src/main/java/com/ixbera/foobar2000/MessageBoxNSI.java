/*
 * Shows a title and a message in a fragment inflated from the messagebox layout, as one item on a
 * navigation stack. start pushes a new item straight onto a menu context, while create returns one
 * that is not pushed. makeFragment builds the fragment once and caches it; detaching or disposing
 * clears the cache, so the next call builds a new one.
 */
package com.ixbera.foobar2000;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class MessageBoxNSI extends NavStackItem {
    String Title, Message;

    private Fragment mFragment = null;

    public static void start(Fb2kMenuContext context, String title, String message)
    {
        MessageBoxNSI item = new MessageBoxNSI();
        item.Title = title;
        item.Message = message;

        context.pushView( item );
    }

    public static MessageBoxNSI create(String _Title, String _Message) {
        MessageBoxNSI item = new MessageBoxNSI();
        item.Title = _Title;
        item.Message = _Message;
        return item;
    }

    @Override
    public Fragment makeFragment() {
        if (mFragment == null)
        {
            // Title and Message are read when the view is inflated, so later changes show only in
            // a newly built view.
            mFragment = FragmentLite.create(new FragmentLite.ViewCreator() {
                @Override
                public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                    View view = inflater.inflate(R.layout.messagebox, container, false);

                    ((TextView)view.findViewById(R.id.title)).setText(Title);
                    ((TextView)view.findViewById(R.id.message)).setText(Message);
                    return view;
                }
            });
        }

        return mFragment;
    }

    @Override
    public void detachActivity(MainActivity mainActivity) {
        // Dropping the cached fragment makes the next makeFragment call build a fresh one.
        mFragment = null;
    }

    public Fragment getFragment() {
        // Null before makeFragment runs and after detach or dispose.
        return mFragment;
    }

    @Override
    public void onDisposed() {
        mFragment = null;
    }
}

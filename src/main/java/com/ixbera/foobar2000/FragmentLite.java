/*
 * A Fragment whose view comes from a ViewCreator supplied through create(). The creator is kept in
 * a plain field, so a fragment that the framework re-creates through the no-argument constructor
 * has no creator and shows no view.
 */
package com.ixbera.foobar2000;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

// Lightweight version of Fragment that allows creating views via anonymous functor
public class FragmentLite extends Fragment {
    public interface ViewCreator {
        public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    };
    static public FragmentLite create(ViewCreator v) {
        FragmentLite temp = new FragmentLite();
        temp.mCreator = v;
        return temp;
    }

    private ViewCreator mCreator = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mCreator == null ? null : mCreator.createView(inflater, container, savedInstanceState);
    }
}

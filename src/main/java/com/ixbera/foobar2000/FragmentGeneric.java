/*
 * A Fragment whose view is inflated from the layout resource given to its constructor.
 */
package com.ixbera.foobar2000;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

/**
 * A fragment that shows the layout it is given.
 */
public class FragmentGeneric extends Fragment {
    public FragmentGeneric(@LayoutRes int layout) {
        super(layout);
    }
}

/*
 * Keeps an ordered list of fragments used as a stack whose last element is the current fragment.
 * getCurrent and getPrevious return null when there are too few entries.
 */
package it.startit.fleet2track.util;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentStack {
    private final List<Fragment> Fragments = new ArrayList<>();

    private boolean hasAtLeast(int siz) {
        return Fragments.size() >= siz;
    }

    public Fragment getCurrent() {
        return hasAtLeast(1) ? Fragments.get(Fragments.size() - 1) : null;
    }

    public Fragment getPrevious() {
        return hasAtLeast(2) ? Fragments.get(Fragments.size() - 2) : null;
    }

    public void add(Fragment mContent) {
        Fragments.add(mContent);
    }

    /**
     * On an empty stack this simply pushes the fragment.
     */
    public void replaceCurrent(Fragment mContent) {
        if (hasAtLeast(1))
            Fragments.remove(Fragments.size() - 1);
        add(mContent);
    }

    public void removeCurrent() {
        // A stack with one entry is left unchanged, so the bottom fragment is never removed here.
        if (hasAtLeast(2))
            Fragments.remove(Fragments.size() - 1);
    }

    public boolean hasSomethingAbove() {
        return hasAtLeast(2);
    }
}

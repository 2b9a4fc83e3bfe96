package com.azure.android.maps.control;

import android.view.View;

import java.util.HashSet;

/**
 * the popup manager
 */
public abstract class PopupManager
{

    // our popups
    public final HashSet<Popup> popups;

    // views
    public final HashSet<View> views;

    /**
     * Both are hash sets, so an element added twice is kept once and iteration order is not
     * defined.
     */
    public PopupManager() {
        this.popups = new HashSet<>();
        this.views = new HashSet<>();
    }

    /**
     * add the popup into the scene
     *
     * @param popup the popup to add
     * @param singular passed as true by {@link #add(Popup)}
     */
    public abstract void _add(final Popup popup, final boolean singular);

    /**
     * destroy the manager
     */
    public abstract void _destroy();

    /**
     * remove a popup from the scene
     *
     * @param popup the popup to remove
     */
    public abstract void _remove(final Popup popup);

    /**
     * Add popup
     *
     * @param popup the popup to add
     */
    public void add(final Popup popup) {
        // Single adds pass singular = true. The array overload below also goes through here, once
        // per popup.
        _add(popup, true);
    }

    /**
     * add a set of popups
     *
     * @param popups the popups to add
     */
    public void add(final Popup [] popups) {
        // A null array throws NullPointerException before any popup is added.
        for(final Popup popup : popups) {
            add(popup);
        }
    }

    /**
     * retrieve the managed popups
     * @return the managed popups
     */
    public Popup [] getPopups()
    {
        // This returns a new array. Changing it does not change the managed set.
        return this.popups.toArray(new Popup [0]);
    }

    /**
     * remove the popup from the scene
     *
     * @param popup the popup to remove
     */
    public void remove(final Popup popup) {
        // Removal is left entirely to the subclass's _remove.
        _remove(popup);
    }

    /**
     * remove a set of popups
     *
     * @param popups the popups to remove
     */
    public void remove(final Popup [] popups) {
        for(final Popup popup : popups) {
            remove(popup);
        }
    }
}

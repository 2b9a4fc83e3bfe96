/*
 * Holds one item for the app's notification list, and is Serializable so it can be stored or
 * passed whole. Three constructors fix the kind: news with a link, a plate notification, and one
 * tied to an element with a target and an outcome.
 */
package it.startit.fleet2track.beans;

import android.content.Context;

import it.startit.fleet2track.R;

import java.io.Serializable;
import java.util.Date;

public class Notification implements Serializable {
    public int version;
    public String message;
    public String title;
    public String link;
    public String linkDescription;
    public Date localDate;
    //type == 1: 'plate' member is valid
    //type == 0: news, 'link' member is valid
    public int type;
    public String plate;
    public String elementId;
    public int target;
    public int outcome;
    public boolean seen;
    
    /**
     * News takes its title from the news string resource, gets type 0 and is marked seen, so it
     * never starts unread.
     */
    public Notification(Context ct, int version, String message, Date localDate, String link, String linkDescription){
        this.message = message;
        this.title = ct.getString(R.string.news);
        this.localDate = localDate;
        this.type = 0;
        this.version = version;
        this.link = link;
        this.linkDescription = linkDescription;
        this.seen = true;
    }
    
    /**
     * Sets type 1, the value the field comment ties to a valid plate; link stays null.
     */
    public Notification(int version, String message, String title, Date localDate, String plate, boolean seen){
        this.message = message;
        this.title = title;
        this.localDate = localDate;
        this.type = 1;
        this.version = version;
        this.plate = plate;
        this.seen = seen;
    }
    
    /**
     * type is not set here, so it stays at its default 0, and link and plate stay null.
     */
    public Notification(int version, String message, String title, Date localDate, String elementId, int target, int outcome, boolean seen){
        this.message = message;
        this.title = title;
        this.localDate = localDate;
        this.version = version;
        this.elementId = elementId;
        this.target = target;
        this.outcome = outcome;
        this.seen = seen;
    }

}

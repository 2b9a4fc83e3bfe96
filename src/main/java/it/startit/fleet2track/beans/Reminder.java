/*
 * Plain holder for one reminder's text, two timestamps and a completion flag; the id is set only
 * through the five-argument constructor, since no setter exists for it.
 */
package it.startit.fleet2track.beans;

import java.util.Date;

/**
 * A POI's reminder note. A new one has no id until the server stores it.
 */
public class Reminder {
    private String id;
    private String notes;
    private Date creationDate;
    private Date modificationDate;
    private boolean isComplete;

    /**
     * Leaves every field null or false, so getId returns null and isComplete false until something
     * is set.
     */
    public Reminder() {
    }

    public Reminder(String id, String notes, Date creationDate, Date modificationDate, boolean isComplete) {
        this.id = id;
        this.notes = notes;
        this.creationDate = creationDate;
        this.modificationDate = modificationDate;
        this.isComplete = isComplete;
    }

    public String getId() {
        return id;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Setters store the given Date reference itself; no copy is made.
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }
}

/*
 * A read-only record of one waiting-list entry. All four fields come from the constructor and are
 * exposed only through getters.
 */
package com.telneria.livechat.models;

/**
 * An entry of a waiting list: the user's permanent uid, the room id of this search (uid_temp),
 * the uid of whoever called them and whether they are still waiting.
 */
public class User {

    private String uid_perm;
    private String uid_temp;
    private String otheruid;
    private boolean waiting;

    /**
     * Leaves the strings null and waiting false, for code that creates the object before filling
     * its fields.
     */
    public User() {
    }

    public User(String uid_perm, String uid_temp, String otheruid, boolean waiting) {
        this.uid_perm = uid_perm;
        this.uid_temp = uid_temp;
        this.otheruid = otheruid;
        this.waiting = waiting;
    }

    public String getUid_perm() {
        return uid_perm;
    }

    public String getUid_temp() {
        return uid_temp;
    }

    public String getOtheruid() {
        return otheruid;
    }

    public boolean isWaiting() {
        return waiting;
    }
}

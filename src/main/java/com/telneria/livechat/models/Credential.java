/*
 * Carries a sign-up's three strings, set only by the full constructor and read through getters.
 * There are no setters.
 */
package com.telneria.livechat.models;

/**
 * A user's sign-up, stored under waitingusers/credentials/&lt;uid&gt;.
 */
public class Credential {

    private String email;
    private String name;
    private String gender;

    /**
     * Leaves all three fields null, for code that creates the object before filling its fields.
     */
    public Credential() {
    }

    public Credential(String email, String name, String gender) {
        this.email = email;
        this.name = name;
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }
}

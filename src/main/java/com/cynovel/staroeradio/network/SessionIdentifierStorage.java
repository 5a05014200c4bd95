/*
 * Keeps one session identifier string in a lazily created shared instance; the value stays null
 * until setIdentifier is called, and getSessionIdentifier returns the last value set.
 */
package com.cynovel.staroeradio.network;

public class SessionIdentifierStorage {

    private static SessionIdentifierStorage mInstance;
    private String mIdentifier = null;
    private SessionIdentifierStorage() {
    }
    public static SessionIdentifierStorage getInstance() {

        if (mInstance == null) {
            mInstance = new SessionIdentifierStorage();

        }
        return mInstance;
    }
    public void setIdentifier(String identifier) {
        this.mIdentifier = identifier;
    }
    public String getSessionIdentifier() {
        return this.mIdentifier;
    }
}

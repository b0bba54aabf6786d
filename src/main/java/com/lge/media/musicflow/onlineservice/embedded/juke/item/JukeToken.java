/*
 * Holds token fields (access and refresh tokens, expiry values and status flags) and exposes five
 * of them through getters.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.item;

public class JukeToken extends JukeItem {
    private String access_token;
    private String refresh_token;
    private String is_active;
    private String is_trial;
    private String token_type;
    private String expires_in;
    private String expiryDate;
    private boolean isActive;
    private boolean isRecurring;

    public String getAccessToken() {
        return access_token;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Returns the boolean isActive, which is a separate field from the string is_active; this
     * class does not keep the two in step.
     */
    public boolean getIsActive() {
        return isActive;
    }

    public boolean getIsRecurring() {
        return isRecurring;
    }

    public String getRefreshToken() {
        return refresh_token;
    }
}

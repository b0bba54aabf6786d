/*
 * Builds the IHR_LOGON request from the account's stored login id, password, profile id and
 * session id, plus a logout flag.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRAccountManager;
import com.lge.media.musicflow.route.RouteMessageType;

public class IHRLogonRequest extends MultiroomRequest<IHRLogonRequest.Data> {

    /**
     * Set iHeartRadio Logon, in the form of RhapsodyLogonRequest.
     */
    public IHRLogonRequest(IHRAccountManager account, boolean logout) {
        super(RouteMessageType.IHR_LOGON.toString());

        data = new Data();
        data.logon = account.getLoginId();
        data.password = account.getLoginPassword();
        data.profileId = account.getProfileId();
        data.sessionId = account.getSessionId();
        // The credentials are filled in even when logout is true; the flag is the only field that
        // differs.
        data.logout = logout;
    }

    /**
     * The fields are read only by Gson through reflection, hence the suppression.
     */
    @SuppressWarnings("unused")
    class Data {
        String logon;
        String password;
        int profileId;
        String sessionId;
        boolean logout;
    }
}

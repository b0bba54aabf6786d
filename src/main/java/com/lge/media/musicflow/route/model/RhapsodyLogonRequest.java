/*
 * Builds a logon request from the account manager's login id, password, encoded cobrand id and
 * account type, plus a logout flag.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyAccountManager;
import com.lge.media.musicflow.route.RouteMessageType;

public class RhapsodyLogonRequest extends MultiroomRequest<RhapsodyLogonRequest.Data> {

    /**
     * Set Rhapsody Logon.
     */
    public RhapsodyLogonRequest(RhapsodyAccountManager rhapsodyAccountManager, boolean logout) {
        super(RouteMessageType.RHAPSODY_LOGON.toString());

        data = new Data();

        // The manager's values are read once here, so changing the account afterwards does not
        // update a request that is already built.
        data.logon = rhapsodyAccountManager.getLoginId();
        data.password = rhapsodyAccountManager.getLoginPassword();
        data.cobrandId = rhapsodyAccountManager.getCobrandIdEncoded();
        data.clientType = rhapsodyAccountManager.getAccountType();
        // The credential fields are filled whether or not logout is true.
        data.logout = logout;
    }

    @SuppressWarnings("unused")
    class Data {

        /**
         * login ID
         */
        String logon;

        /**
         * password
         */
        String password;

        /**
         * cobranded encoded
         */
        String cobrandId;

        /**
         * client type
         */
        String clientType;

        /**
         * 계정 로그아웃 시 보냅니다(기본값 false)
         */
        boolean logout;

    }

}

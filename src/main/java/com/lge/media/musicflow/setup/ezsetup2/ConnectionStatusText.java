/*
 * Maps a connection status code to a text label; every label is padded with spaces to 16
 * characters.
 */
package com.lge.media.musicflow.setup.ezsetup2;

public class ConnectionStatusText {

    // Status codes are the ASCII digits '0' to '8'
    public static String describeState(int state) {
        String text = null;
        // For example, '3' is 51 and gives INVALID_PASSWORD. Any code outside 48 to 56 gives the
        // UNKNOWN label, so the result is never null.
        switch (state) {
            case 48:
                text =  "DISCONNECTED    ";
                break;

            case 49:
                text =  "CONNECTING_TO_AP";
                break;

            case 50:
                text =  "CONNECTED_TO_AP ";
                break;

            case 51:
                text =  "INVALID_PASSWORD";
                break;

            case 52:
                text =  "AP_SCANNING     ";
                break;

            case 53:
                text =  "AP_FOUND        ";
                break;

            case 54:
                text =  "AP_NOT_FOUND    ";
                break;

            case 56:
                text =  "CONNECTION_FAIL ";
                break;

            case 55:
                text =  "ERROR           ";
                break;

            default:
                text =  "UNKNOWN         ";
                break;
        }

        return text;
    }
}

/*
 * Lists the setup progress states, each pairing a numeric code and a stage value with string
 * resources for a title and a detail. Codes 0 to 6 are the steps toward a connection, 16 to 19 are
 * connection failures, 32 is a speaker that did not answer, and 48 is a cancel.
 */
package com.lge.media.musicflow.setup.ezsetup;

import com.lge.media.musicflow.R;

public enum SetupProgressState {
    /**
     * Stage is 1 only for CONNECTION_COMPLETE, -1 for the steps in between, and 0 for WAITING and
     * for every failure or cancel.
     */
    WAITING(0, 0, R.string.new_setup_progress_waiting_for_connection),
    /**
     * Constants given four arguments use the next step's text as their title and their own text as
     * the detail.
     */
    COMMAND_WRITTEN(1, -1, R.string.new_setup_progress_searching_for_network, R.string.new_setup_progress_command_written),
    SEARCHING_FOR_NETWORK(2, -1, R.string.new_setup_progress_searching_for_network),
    CONNECTING_TO_NETWORK(3, -1, R.string.new_setup_progress_connecting_to_network),
    CONNECTED_TO_NETWORK(4, -1, R.string.new_setup_progress_waiting_for_response, R.string.new_setup_progress_connected_to_network),
    WAITING_FOR_RESPONSE(5, -1, R.string.new_setup_progress_waiting_for_response),
    CONNECTION_COMPLETE(6, 1, R.string.new_setup_progress_connection_complete),
    FAIL_NOT_DEFINED(16, 0, R.string.new_setup_progress_fail_not_defined),
    NETWORK_NOT_FOUND(17, 0, R.string.new_setup_progress_network_not_found),
    INVALID_PASSWORD(18, 0, R.string.new_setup_progress_invalid_password),
    CONNECTION_FAIL(19, 0, R.string.new_setup_progress_connection_fail),
    NO_RESPONSE_SPEAKER(32, 0, R.string.new_setup_progress_no_response_speaker),
    CANCELLED(48, 0, R.string.new_setup_progress_cancelled);

    private int code = 0;
    private int stage;
    private int titleResId;
    private int detailResId;

    /**
     * Without a separate detail resource, the title text is used for both.
     */
    SetupProgressState(int code, int stage, int titleResId) {
        this.code = code;
        this.stage = stage;
        this.titleResId = titleResId;
        this.detailResId = titleResId;
    }

    SetupProgressState(int code, int stage, int titleResId, int detailResId) {
        this.code = code;
        this.stage = stage;
        this.titleResId = titleResId;
        this.detailResId = detailResId;
    }

    public int getStage() {
        return stage;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getCode() {
        return code;
    }
}

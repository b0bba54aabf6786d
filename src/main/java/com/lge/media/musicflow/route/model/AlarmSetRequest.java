/*
 * Builds an ALARM_SET request by copying an AlarmItem field by field, with the mode supplied by
 * the caller. Several fields are renamed on the way: path becomes songpath, enabled becomes
 * enable, note becomes ipaddress, and flags becomes modifiedid.
 */
package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.settings.alarm.AlarmItem;

public class AlarmSetRequest extends MultiroomRequest<AlarmSetRequest.Data> {

    public AlarmSetRequest(AlarmItem item, int mode) {
        super(RouteMessageType.ALARM_SET.toString());

        data = new Data();
        data.id         = item.id;
        data.mode       = mode;
        data.hour       = item.hour;
        data.minute     = item.minute;
        data.day        = item.day;
        // Always false, whatever the item holds.
        data.dayrepeat  = false;
        data.shuffle    = item.shuffle;
        data.duration   = item.duration;
        data.volume     = item.volume;
        data.type       = item.type;
        data.title      = item.title;
        data.songpath   = item.path;
        data.enable     = item.enabled;
        data.ipaddress  = item.note;
        data.modifiedid = item.flags;
    }

    class Data {
        int id;
        int mode;
        int hour;
        int minute;
        int day;
        boolean dayrepeat;
        boolean shuffle;
        int duration;
        int volume;
        int type;
        String title;
        String songpath;
        boolean enable;
        String ipaddress;
        int modifiedid;
    }

}

/*
 * Builds seven alarms that differ only in their day bits, plus one at 23:59, and checks the
 * adapter's repeat and schedule text under the en-US locale.
 */
package com.lge.media.musicflow.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lge.media.musicflow.settings.alarm.AlarmItem;
import com.lge.media.musicflow.settings.speaker.AlarmListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** How the alarm list reads an alarm's weekday bits (Monday bit 0 ... Sunday bit 6) and its time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class AlarmRulesTest {
    @Test
    public void weekdayBitsAndTimeAreShownAsTheSpeakerKeepsThem() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<AlarmItem> alarms = new ArrayList<>();
        // Worked examples: 0x1F sets bits 0 to 4, Mon - Fri; 0x60 sets bits 5 and 6, Weekend; 0x05
        // sets bits 0 and 2, Mon,Wed; 0x61 sets bits 0, 5 and 6; 0x10 sets bit 4, Fri.
        int[] days = {0x00, 0x7F, 0x1F, 0x60, 0x05, 0x61, 0x10};
        for (int day : days) {
            alarms.add(new AlarmItem(1, "Morning", 7, 5, 20, false, 30, "", (byte) day, "Kitchen", true, 0, null, -1));
        }
        // This lands at index 7 with bit 6 only, so Sunday; 23:59 checks the 12-hour text, 11:59
        // PM.
        alarms.add(new AlarmItem(2, "Late", 23, 59, 20, false, 30, "", (byte) 0x40, "Kitchen", true, 0, null, -1));
        AlarmListAdapter adapter = new AlarmListAdapter(context, null, alarms);
        String[] expected = {"Not repeat", "Daily", "Mon - Fri", "Weekend", "Mon,Wed", "Mon,Sat,Sun", "Fri"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("day bits " + Integer.toHexString(days[i]), expected[i], adapter.getRepeatText(i));
        }
        assertEquals("7:05 AM (Mon - Fri)", adapter.getScheduleText(2));
        assertEquals("11:59 PM (Sun)", adapter.getScheduleText(7));
    }
}

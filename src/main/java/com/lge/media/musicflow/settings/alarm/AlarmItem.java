/*
 * Holds one alarm's settings as a Serializable value with public, mutable fields: time, volume,
 * duration, sound path, day byte, shuffle and enable flags, type, and target speaker. It is filled
 * either argument by argument or from one entry of a speaker's alarm list reply.
 */
package com.lge.media.musicflow.settings.alarm;

import com.lge.media.musicflow.route.model.AlarmListResponse;
import com.lge.media.musicflow.speaker.SpeakerInfo2;

import java.io.Serializable;

public class AlarmItem implements Serializable {

	public byte day = 0;
	public int id = 0;
	public int hour = 0;
	public int minute = 0;
	public int volume = 0;
	public int duration = 0;
	public int type = 0;
	public int flags = 0;
	/**
	 * The default is -1. The reply-based constructor also sets it to -1, so only the first
	 * constructor stores a real trigger time.
	 */
	public long triggerTime = -1;
	public boolean shuffle = false;
	public boolean enabled = false;
	public String note = "";
	public String path = "";
	public String speakerName = "";
	public String title = "";
	public SpeakerInfo2 speaker = null;
	/**
	 * Neither constructor touches state, selected, flags or note, so they keep these defaults
	 * until set directly.
	 */
	public int state = -1;
	public boolean selected = false;

	public AlarmItem(int id, String title, int hour, int minute, int volume, boolean shuffle,
			int duration, String path, byte day, String speakerName, boolean enabled, int type,
			SpeakerInfo2 speaker, long triggerTime) {

		super();
		this.id = id;
		this.title = title;
		this.hour = hour;
		this.minute = minute;
		this.volume = volume;
		this.path = path;
		this.day = day;
		this.speakerName = speakerName;
		this.enabled = enabled;
		this.type = type;
		this.speaker = speaker;
		this.duration = duration;
		this.shuffle = shuffle;
		this.triggerTime = triggerTime;

	}

	/**
	 * speakerInfo must be non-null, because its name is read directly to fill speakerName.
	 */
	public AlarmItem(AlarmListResponse.info info, SpeakerInfo2 speakerInfo) {
		super();

		this.id = info.id;
		this.title = info.title;
		this.hour = info.hour;
		this.minute = info.minute;
		this.volume = info.volume;
		this.path = info.path;
		// The cast keeps only the low eight bits of info.day, so a value above 255 wraps around.
		this.day = (byte)info.day;
		this.speakerName = speakerInfo.name;
		this.enabled = info.enable;
		this.type = info.type;
		this.speaker = speakerInfo;
		this.duration = info.duration;
		this.shuffle = info.shuffle;

		this.triggerTime = -1;

	}
}

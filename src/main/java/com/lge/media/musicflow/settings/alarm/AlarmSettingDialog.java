/*
 * Builds and runs the alarm editor dialog: a time picker with hour and minute wheels, seven
 * weekday toggles, a volume seek bar, a shuffle switch, and rows that open child dialogs for
 * sound, speaker and duration. State lives in plain fields. onCreate fills them from the fragment
 * arguments or a saved bundle, then createDialog pushes them into views through bindViews and
 * setupListeners, so onCreate must run before createDialog. Child dialogs report back through
 * onActivityResult, which updates both the fields and their texts. Pressing Set packs the fields
 * into a new AlarmItem and hands it to the target fragment with code 102 for a new alarm or 103
 * for an edit. The Set button stays disabled until a speaker is chosen.
 */
package com.lge.media.musicflow.settings.alarm;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.speaker.SpeakerInfo2;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.widget.SwitchCompatFix;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own dialog button listener and seek bar listener, so onClick and the three SeekBar
 * callbacks below are wired by createDialog and setupListeners rather than by anonymous classes.
 */
public class AlarmSettingDialog extends MultiroomDialogFragment implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ScrollView scrollView = null;
    private RelativeLayout hourBeforeButton;
    private RelativeLayout hourAfterButton;
    private TextView hourBeforeText;
    private TextView hourAfterText;
    private TextView hourSelectedText;
    private RelativeLayout minuteBeforeButton;
    private RelativeLayout minuteAfterButton;
    private TextView minuteBeforeText;
    private TextView minuteAfterText;
    private TextView minuteSelectedText;
    /**
     * Drag areas for the hour and minute wheels; their touch handling is set up in
     * bindTimeListeners.
     */
    private View hourLayout;
    private View minuteLayout;

    private Button mondayButton = null;
    private Button tuesdayButton = null;
    private Button wednesdayButton = null;
    private Button thursdayButton = null;
    private Button fridayButton = null;
    private Button saturdayButton = null;
    private Button sundayButton = null;

    private SeekBar volumeSeekBar = null;

    private TextView speakerText = null;
    private TextView musicText = null;
    private TextView durationText = null;

    private LinearLayout durationLayout = null;
    private LinearLayout soundLayout = null;
    private LinearLayout speakerLayout = null;
    private LinearLayout shuffleLayout = null;
    private SwitchCompatFix shuffleSwitch;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Shared by the hour and minute touch listeners: the Y where the current step began, in the
     * touched view's coordinates. It is reset after each step, so one long drag yields several
     * steps.
     */
    private float touchStartY = 0;
    private boolean tapPending = true; //to indicate whether the touch event is a tap event or scroll


    /**
     * Serializable list passed to SpeakerDialog; the position it returns indexes this list, so its
     * order must stay the same while that dialog is open.
     */
    private ArrayList<SpeakerInfo2> speakerList = null;
    /**
     * Speaker object stored in the result AlarmItem; copied from the edited alarm or set by the
     * speaker dialog, and null in a new alarm until one is picked.
     */
    private SpeakerInfo2 selectedSpeaker = null;
    private AlarmItem alarmInfo = null;

    private final int fifteenMinutes = 15;
    private final int thirtyMinutes = 30;
    private final int fortyFiveMinutes = 45;
    private final int sixtyMinutes = 60;
    private final int oneHundredTwentyMinutes = 120;
    /**
     * Index i here matches durationLabels[i] from R.array.duration_array and the duration_index
     * returned by DurationDialog; e.g. index 3 gives 60 minutes. Because the constants are final
     * ints with constant initialisers, bindViews can use them as switch case labels.
     */
    private int[] durationValues = new int[]{fifteenMinutes, thirtyMinutes, fortyFiveMinutes, sixtyMinutes, oneHundredTwentyMinutes};

    private Calendar calendar = null;
    /**
     * Stays -1 for a new alarm; an edited alarm's id is copied in onCreate and passed back
     * unchanged in the result.
     */
    private int alarmId = -1;
    /**
     * hour is kept in 0..23 and minute in 0..59; each step in the picker either wraps or clamps at
     * the ends.
     */
    private int hour = 0;
    private int minute = 0;
    /**
     * One bit per weekday: Monday 1, Tuesday 2, Wednesday 4, Thursday 8, Friday 16, Saturday 32,
     * Sunday 64. For example, Monday, Wednesday and Friday give 1 + 4 + 16 = 21.
     */
    private byte weekdayFlags = 0;
    /**
     * Seek bar progress, kept in step by onProgressChanged and onStopTrackingTouch.
     */
    private int volume = 10;
    private String speakerName = "";
    private String label = "";
    private String soundName = "";
    /**
     * 0 means the built-in default alarm sound, and 1 means a playlist whose id is
     * soundPlaylistId, as set in onActivityResult.
     */
    private int soundType = 0;
    private boolean shuffleEnabled = false;
    private int durationMinutes = fifteenMinutes;         //one of the values in durationValues
    private boolean alarmOn = true;
    private long soundPlaylistId = -1;
    private int alarmMode = -1; //0 : new alarm mode 1 : edit alarm mode.
    /**
     * Decides whether onStart enables the Set button. It becomes true once bindViews finds a
     * non-empty speakerName or a speaker is picked from the list.
     */
    private boolean speakerSelected = false;
    /**
     * Set by onCreate when rebuilding from a saved bundle, so bindViews keeps the saved time
     * instead of reading the clock.
     */
    private boolean stateRestored = false;

    /**
     * Loaded in onCreate. bindViews and onActivityResult index into it, so it must be set before
     * createDialog runs.
     */
    private String[] durationLabels = null;

    /**
     * Puts the alarm to edit (null for a new one) and the speakers into the argument bundle. The
     * speakers are copied into an ArrayList because the bundle stores the list as Serializable and
     * onCreate casts it back to ArrayList. speakerList must not be null, since addAll throws on
     * null.
     */
    public static AlarmSettingDialog newInstance(AlarmItem alarm, List<SpeakerInfo2> speakerList) {

        ArrayList<SpeakerInfo2> list = new ArrayList<>();
        list.addAll(speakerList);

        Bundle args = new Bundle();
        args.putSerializable("alarm_info", alarm);
        args.putSerializable("speaker_info", list);

        AlarmSettingDialog dialog = new AlarmSettingDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Wires the four arrow buttons and the two drag areas. Each handler changes hour or minute,
     * redraws all six texts through updateTimeTexts and then speaks the new value, so
     * accessibility output follows the visible wheel.
     */
    private void bindTimeListeners() {
        hourBeforeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one hour, wrapping 0 to 23.
                hour = hour - 1 < 0 ? 23 : hour - 1;
                updateTimeTexts();
                announceHour();
            }
        });

        hourAfterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward one hour, wrapping 23 to 0.
                hour = hour + 1 >= 24 ? 0 : hour + 1;
                updateTimeTexts();
                announceHour();
            }
        });

        minuteBeforeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going below minute 0 borrows from the hour and lands on 59; e.g. 07:00 becomes
                // 06:59.
                if (minute - 1 < 0) {
                    hour = hour - 1 < 0 ? 0 : hour - 1;
                    minute = 59;
                } else {
                    minute = minute - 1;
                }
                updateTimeTexts();
                announceMinute();
            }
        });

        minuteAfterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing minute 59 carries into the hour; e.g. 23:59 becomes 00:00 because the
                // hour wraps too.
                if (minute + 1 >= 60) {
                    hour = hour + 1 >= 24 ? 0 : hour + 1;
                    minute = 0;
                } else {
                    minute = minute + 1;
                }
                updateTimeTexts();
                announceMinute();
            }
        });


        // Hour wheel: while dragging, the hour steps once for every 100 pixels moved. A press
        // released without any such step counts as a tap on the upper or lower half. Returning
        // true keeps the whole gesture in this listener.
        hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartY = event.getY();
                        tapPending = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving up (start Y larger than current Y) steps forward and moving down
                        // steps back; e.g. start 400 and now 290 is 110 px up, so hour 9 becomes
                        // 10. Resetting touchStartY makes the next step need another 100 px.
                        if (Math.abs(touchStartY - event.getY()) > 100) {
                            hour = touchStartY - event.getY() > 0 ? hour + 1 >= 24 ? 0 : hour + 1 : hour - 1 >= 0 ? hour - 1 : 23;

                            touchStartY = event.getY();
                            tapPending = false;
                            updateTimeTexts();
                            announceHour();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only taps reach this branch; a drag that stepped has already cleared
                        // tapPending.
                        if (tapPending) {
                            // The midpoint is compared with the press position, and height/2 uses
                            // integer division. With v.getY() 0 and height 300 the midpoint is
                            // 150, so a press at 200 steps forward and a press at 100 steps back.
                            float tapY = v.getY() + v.getHeight() / 2;
                            if (touchStartY - tapY > 0) {
                                hour = hour + 1 < 24 ? hour + 1 : 0;
                            } else {
                                hour = hour - 1 >= 0 ? hour - 1 : 23;
                            }
                            updateTimeTexts();
                            announceHour();
                        }
                        break;
                }
                // Stops the parent scroll view from taking over the drag; the scroll view's own
                // listener in bindViews turns interception back on.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });

        // Minute wheel: uses the same tap and drag scheme as the hour wheel, but a step needs only
        // 50 pixels, and each step carries into or borrows from the hour at the 59/0 boundary.
        minuteLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartY = event.getY();
                        tapPending = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // e.g. start 300 and now 240 is 60 px up, so 10:59 becomes 11:00; the next
                        // step then needs another 50 px measured from 240.
                        if (Math.abs(touchStartY - event.getY()) > 50) {
                            if (touchStartY - event.getY() > 0) {
                                if (minute + 1 >= 60) {
                                    hour = hour + 1 >= 24 ? 0 : hour + 1;
                                    minute = 0;
                                } else
                                    minute = minute + 1;
                            } else {
                                if (minute - 1 < 0) {
                                    hour = hour - 1 < 0 ? 0 : hour - 1;
                                    minute = 59;
                                } else
                                    minute = minute - 1;
                            }


                            touchStartY = event.getY();
                            tapPending = false;
                            updateTimeTexts();
                            announceMinute();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap below the midpoint adds a minute and a tap above it subtracts one,
                        // with the same carry rules as the arrow buttons.
                        if (tapPending) {
                            float tapY = v.getY() + v.getHeight() / 2;
                            if (touchStartY - tapY > 0) {
                                if (minute + 1 >= 60) {
                                    hour = hour + 1 >= 24 ? 0 : hour + 1;
                                    minute = 0;
                                } else
                                    minute = minute + 1;
                            } else {
                                if (minute - 1 < 0) {
                                    hour = hour - 1 >= 0 ? hour - 1 : 0;
                                    minute = 59;
                                } else
                                    minute = minute - 1;
                            }

                            updateTimeTexts();
                            announceMinute();
                        }
                        break;
                }
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });

    }

    /**
     * Redraws the selected value and its two neighbours on both wheels and refreshes their spoken
     * descriptions. Selected values are zero padded. The hour neighbours are parsed back from the
     * selected text and are not padded, so hour 0 shows 23, 00, 1 and hour 23 shows 22, 23, 0.
     * Minute neighbours stay padded, e.g. minute 0 shows 59, 00, 01.
     */
    private void updateTimeTexts() {
        hourSelectedText.setText(String.format(Locale.getDefault(), "%02d", hour));
        hourBeforeText.setText(Integer.valueOf(hourSelectedText.getText().toString()) - 1 == -1 ? "23" : String.valueOf(Integer.valueOf(hourSelectedText.getText().toString()) - 1));
        hourAfterText.setText(Integer.valueOf(hourSelectedText.getText().toString()) + 1 == 24 ? "0" : String.valueOf(Integer.valueOf(hourSelectedText.getText().toString()) + 1));

        minuteSelectedText.setText(String.format(Locale.getDefault(), "%02d", minute));
        minuteBeforeText.setText(minute - 1 < 0 ? String.format(Locale.getDefault(), "%02d", 59) : String.format(Locale.getDefault(), "%02d", minute - 1));
        minuteAfterText.setText(minute + 1 >= 60 ? String.format(Locale.getDefault(), "%02d", 0) : String.format(Locale.getDefault(), "%02d", minute + 1));

        // announceHour and announceMinute read these descriptions, so they must be refreshed
        // before either is called.
        hourSelectedText.setContentDescription(getString(R.string.label_alarm_hour, hourSelectedText.getText()));
        minuteSelectedText.setContentDescription(getString(R.string.label_alarm_minute, minuteSelectedText.getText()));
    }

    private void announceHour() {
        // announceForAccessibility exists only from API 16 on, so older devices get no spoken
        // update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hourSelectedText.announceForAccessibility(hourSelectedText.getContentDescription());
        }
    }

    private void announceMinute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            minuteSelectedText.announceForAccessibility(minuteSelectedText.getContentDescription());
        }
    }

    /**
     * Paints each day button from weekdayFlags, using the bit values listed at the field. A set
     * bit gets the selected background and bold text; a clear bit gets normal text. bindViews
     * calls this once the buttons exist.
     */
    public void updateWeekdayButtons() {
        // Sunday is bit 64, the highest day bit.
        if ((weekdayFlags & 64) == 64) {
            sundayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
            sundayButton.setTypeface(null, Typeface.BOLD);
            sundayButton.setContentDescription(getString(R.string.label_selected, sundayButton.getText()));
        } else {
            sundayButton.setTypeface(null, Typeface.NORMAL);
            sundayButton.setContentDescription(getString(R.string.label_unselected, sundayButton.getText()));
        }

        if ((weekdayFlags & 32) == 32) {
            saturdayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
            saturdayButton.setTypeface(null, Typeface.BOLD);
            saturdayButton.setContentDescription(getString(R.string.label_selected, saturdayButton.getText()));

        } else {
            saturdayButton.setContentDescription(getString(R.string.label_unselected, saturdayButton.getText()));
            saturdayButton.setTypeface(null, Typeface.NORMAL);
        }
        if ((weekdayFlags & 16) == 16) {
            fridayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
            fridayButton.setContentDescription(getString(R.string.label_selected, fridayButton.getText()));
            fridayButton.setTypeface(null, Typeface.BOLD);
        } else {
            fridayButton.setContentDescription(getString(R.string.label_unselected, fridayButton.getText()));
            fridayButton.setTypeface(null, Typeface.NORMAL);
        }
        if ((weekdayFlags & 8) == 8) {
            thursdayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
            thursdayButton.setContentDescription(getString(R.string.label_selected, thursdayButton.getText()));
            thursdayButton.setTypeface(null, Typeface.BOLD);
        } else {
            thursdayButton.setContentDescription(getString(R.string.label_unselected, thursdayButton.getText()));
            thursdayButton.setTypeface(null, Typeface.NORMAL);
        }
        if ((weekdayFlags & 4) == 4) {
            wednesdayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
            wednesdayButton.setContentDescription(getString(R.string.label_selected, wednesdayButton.getText()));
            wednesdayButton.setTypeface(null, Typeface.BOLD);
        } else {
            wednesdayButton.setContentDescription(getString(R.string.label_unselected, wednesdayButton.getText()));
            wednesdayButton.setTypeface(null, Typeface.NORMAL);
        }
        if ((weekdayFlags & 2) == 2) {
            tuesdayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
            tuesdayButton.setContentDescription(getString(R.string.label_selected, tuesdayButton.getText()));
            tuesdayButton.setTypeface(null, Typeface.BOLD);
        } else {
            tuesdayButton.setContentDescription(getString(R.string.label_unselected, tuesdayButton.getText()));
            tuesdayButton.setTypeface(null, Typeface.NORMAL);
        }
        if ((weekdayFlags & 1) == 1) {
            mondayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
            mondayButton.setContentDescription(getString(R.string.label_selected, mondayButton.getText()));
            mondayButton.setTypeface(null, Typeface.BOLD);
        } else {
            mondayButton.setContentDescription(getString(R.string.label_unselected, mondayButton.getText()));
            mondayButton.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Looks up every view, fills each from the fields loaded in onCreate and draws the initial
     * state. The fields must be set before this runs, and setupListeners must come after, since it
     * attaches to the views found here.
     */
    public void bindViews(View view) {
        DateFormatSymbols fmt = DateFormatSymbols.getInstance();
        // getShortWeekdays follows Calendar numbering: index 1 is Sunday, 7 is Saturday and index
        // 0 is unused. That is why Monday takes index 2 and Sunday index 1.
        String[] weekdays = fmt.getShortWeekdays();

        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        mondayButton = (Button) view.findViewById(R.id.monday_btn);
        mondayButton.setText(weekdays[2]);
        tuesdayButton = (Button) view.findViewById(R.id.tuesday_btn);
        tuesdayButton.setText(weekdays[3]);
        wednesdayButton = (Button) view.findViewById(R.id.wednesday_btn);
        wednesdayButton.setText(weekdays[4]);
        thursdayButton = (Button) view.findViewById(R.id.thursday_btn);
        thursdayButton.setText(weekdays[5]);
        fridayButton = (Button) view.findViewById(R.id.friday_btn);
        fridayButton.setText(weekdays[6]);
        saturdayButton = (Button) view.findViewById(R.id.saturday_btn);
        saturdayButton.setText(weekdays[7]);
        sundayButton = (Button) view.findViewById(R.id.sunday_btn);
        sundayButton.setText(weekdays[1]);

        volumeSeekBar = (SeekBar) view.findViewById(R.id.progressbar);

        durationLayout = (LinearLayout) view.findViewById(R.id.duration_layout);
        soundLayout = (LinearLayout) view.findViewById(R.id.sound_layout);
        speakerLayout = (LinearLayout) view.findViewById(R.id.speaker_layout);

        shuffleLayout = (LinearLayout) view.findViewById(R.id.shuffle_layout);

        speakerText = (TextView) view.findViewById(R.id.speaker_text);
        musicText = (TextView) view.findViewById(R.id.music_text);
        durationText = (TextView) view.findViewById(R.id.duration_text);

        hourBeforeButton = (RelativeLayout) view.findViewById(R.id.btn_hour_before);
        hourAfterButton = (RelativeLayout) view.findViewById(R.id.btn_hour_after);
        minuteBeforeButton = (RelativeLayout) view.findViewById(R.id.btn_minute_before);
        minuteAfterButton = (RelativeLayout) view.findViewById(R.id.btn_minute_after);

        hourLayout = view.findViewById(R.id.layout_hour);
        hourBeforeText = (TextView) view.findViewById(R.id.txt_before_hour);
        hourAfterText = (TextView) view.findViewById(R.id.txt_after_hour);
        hourSelectedText = (TextView) view.findViewById(R.id.txt_selected_hour);
        minuteLayout = view.findViewById(R.id.layout_minute);
        minuteBeforeText = (TextView) view.findViewById(R.id.txt_before_minute);
        minuteAfterText = (TextView) view.findViewById(R.id.txt_after_minute);
        minuteSelectedText = (TextView) view.findViewById(R.id.txt_selected_minute);

        DeviceUtils.setHidden(view.findViewById(R.id.hour_before));
        DeviceUtils.setHidden(view.findViewById(R.id.hour_after));
        DeviceUtils.setHidden(view.findViewById(R.id.minute_before));
        DeviceUtils.setHidden(view.findViewById(R.id.minute_after));

        // Any touch that reaches the scroll view allows it to intercept again after a wheel has
        // blocked that. Returning false leaves normal scrolling intact.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.v("PARENT", "PARENT TOUCH");
                hourLayout.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        shuffleSwitch = (SwitchCompatFix) view.findViewById(R.id.setting_switch);
        shuffleSwitch.setChecked(shuffleEnabled);

        // In new-alarm mode the picker starts at the current time. After a state restore the
        // saved time is kept.
        if (alarmMode == 0 && !stateRestored) {
            calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }

        // With no sound set, the default alarm is shown, and its name is also stored so the result
        // carries that name instead of an empty one.
        if (TextUtils.isEmpty(soundName)) {
            musicText.setText(R.string.default_alarm);
            soundName = getResources().getString(R.string.default_alarm);
        } else
            musicText.setText(soundName);

        // An empty speaker name shows a prompt and marks no speaker as chosen, which leaves Set
        // disabled in onStart.
        if (TextUtils.isEmpty(speakerName)) {
            speakerText.setText(R.string.alarm_select_speaker);
            speakerSelected = false;
        } else  {
            speakerText.setText(speakerName);
            speakerSelected = true;
        }

        // Only shows the stored volume; setupListeners attaches the change listener afterwards, so
        // this call does not reach onProgressChanged.
        volumeSeekBar.setProgress(volume);

        // Shows the label at the same index as the value in durationValues; a value not in that
        // list leaves the text as the layout had it.
        switch (durationMinutes) {
            case fifteenMinutes:
                durationText.setText(durationLabels[0]);
                break;
            case thirtyMinutes:
                durationText.setText(durationLabels[1]);
                break;
            case fortyFiveMinutes:
                durationText.setText(durationLabels[2]);
                break;
            case sixtyMinutes:
                durationText.setText(durationLabels[3]);
                break;
            case oneHundredTwentyMinutes:
                durationText.setText(durationLabels[4]);
                break;
        }

        // Runs last, so the texts reflect the time chosen above.
        updateWeekdayButtons();
        updateTimeTexts();
    }

    /**
     * Attaches every handler to the views found by bindViews. The sound, speaker and duration rows
     * open child dialogs whose target is the fragment tagged alarm_dialog, so this dialog must be
     * shown under that tag for their results to reach onActivityResult here.
     */
    void setupListeners() {
        bindTimeListeners();
        setWeekdayClickListeners();
        volumeSeekBar.setOnSeekBarChangeListener(this);

        soundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationSoundDialog dialog = NotificationSoundDialog.newInstance();

                dialog.setTargetFragment(getFragmentManager().findFragmentByTag("alarm_dialog"), ALARM_SOUND_DIALOG_REQUEST_CODE);
                dialog.show(getActivity().getSupportFragmentManager(), "alarm_sound_dialog");
            }
        });

        speakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeakerDialog dialog = SpeakerDialog.newInstance(speakerList);
                dialog.setTargetFragment(getFragmentManager().findFragmentByTag("alarm_dialog"), SPEAKERLIST_DIALOG_POSITION_REQUEST_CODE);
                dialog.show(getActivity().getSupportFragmentManager(), "alarm_speaker_list_dialog");
            }
        });

        durationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DurationDialog dialog = DurationDialog.newInstance();

                dialog.setTargetFragment(getFragmentManager().findFragmentByTag("alarm_dialog"), ALARM_DURATION_DIALOG_REQUEST_CODE);
                dialog.show(getActivity().getSupportFragmentManager(), "alarm_duration_dialog");
            }
        });

        // Shuffle is toggled from the whole row; the switch only shows the field's value.
        shuffleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shuffleEnabled = !shuffleEnabled;
                shuffleSwitch.setChecked(shuffleEnabled);
            }
        });

        // Lets screen readers speak the volume as the current progress over 100.
        volumeSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(getString(R.string.label_alarm_volume_change, volumeSeekBar.getProgress(), 100));
            }
        });
    }

    /**
     * Each day button flips its own bit in weekdayFlags and updates its background, text weight
     * and spoken label in place, so updateWeekdayButtons is not needed after a click.
     */
    void setWeekdayClickListeners() {
        mondayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((weekdayFlags & 1) == 1) {
                    // ~1 clears only Monday's bit; the cast back to byte is needed because bitwise
                    // operators on a byte yield an int.
                    weekdayFlags = (byte) (weekdayFlags & ~1);

                    mondayButton.setBackgroundResource(R.drawable.ic_set_weekly_not_selected);
                    mondayButton.setTypeface(null, Typeface.NORMAL);
                    mondayButton.setContentDescription(getString(R.string.label_unselected, mondayButton.getText()));
                } else {
                    weekdayFlags = (byte) (weekdayFlags | 1);

                    mondayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
                    mondayButton.setTypeface(null, Typeface.BOLD);
                    mondayButton.setContentDescription(getString(R.string.label_selected, mondayButton.getText()));
                }

            }
        });

        tuesdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((weekdayFlags & 2) == 2) {
                    weekdayFlags = (byte) (weekdayFlags & ~2);

                    tuesdayButton.setBackgroundResource(R.drawable.ic_set_weekly_not_selected);
                    tuesdayButton.setTypeface(null, Typeface.NORMAL);
                    tuesdayButton.setContentDescription(getString(R.string.label_unselected, tuesdayButton.getText()));
                } else {
                    weekdayFlags = (byte) (weekdayFlags | 2);

                    tuesdayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
                    tuesdayButton.setTypeface(null, Typeface.BOLD);
                    tuesdayButton.setContentDescription(getString(R.string.label_selected, tuesdayButton.getText()));
                }

            }
        });

        wednesdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((weekdayFlags & 4) == 4) {
                    weekdayFlags = (byte) (weekdayFlags & ~4);

                    wednesdayButton.setBackgroundResource(R.drawable.ic_set_weekly_not_selected);
                    wednesdayButton.setTypeface(null, Typeface.NORMAL);
                    wednesdayButton.setContentDescription(getString(R.string.label_unselected, wednesdayButton.getText()));
                } else {
                    weekdayFlags = (byte) (weekdayFlags | 4);

                    wednesdayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
                    wednesdayButton.setTypeface(null, Typeface.BOLD);
                    wednesdayButton.setContentDescription(getString(R.string.label_selected, wednesdayButton.getText()));
                }

            }
        });

        thursdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((weekdayFlags & 8) == 8) {
                    weekdayFlags = (byte) (weekdayFlags & ~8);

                    thursdayButton.setBackgroundResource(R.drawable.ic_set_weekly_not_selected);
                    thursdayButton.setTypeface(null, Typeface.NORMAL);
                    thursdayButton.setContentDescription(getString(R.string.label_unselected, thursdayButton.getText()));
                } else {
                    weekdayFlags = (byte) (weekdayFlags | 8);

                    thursdayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
                    thursdayButton.setTypeface(null, Typeface.BOLD);
                    thursdayButton.setContentDescription(getString(R.string.label_selected, thursdayButton.getText()));
                }

            }
        });

        fridayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((weekdayFlags & 16) == 16) {
                    // 0x6f is binary 0110 1111: it keeps bits 1, 2, 4, 8, 32 and 64 and clears 16,
                    // which is Friday's bit.
                    weekdayFlags = (byte) (weekdayFlags & 0x6f);

                    fridayButton.setBackgroundResource(R.drawable.ic_set_weekly_not_selected);
                    fridayButton.setTypeface(null, Typeface.NORMAL);
                    fridayButton.setContentDescription(getString(R.string.label_unselected, fridayButton.getText()));
                } else {
                    weekdayFlags = (byte) (weekdayFlags | 16);

                    fridayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
                    fridayButton.setTypeface(null, Typeface.BOLD);
                    fridayButton.setContentDescription(getString(R.string.label_selected, fridayButton.getText()));
                }

            }
        });

        saturdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((weekdayFlags & 32) == 32) {
                    weekdayFlags = (byte) (weekdayFlags & ~32);

                    saturdayButton.setBackgroundResource(R.drawable.ic_set_weekly_not_selected);
                    saturdayButton.setTypeface(null, Typeface.NORMAL);
                    saturdayButton.setContentDescription(getString(R.string.label_unselected, saturdayButton.getText()));
                } else {
                    weekdayFlags = (byte) (weekdayFlags | 32);

                    saturdayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
                    saturdayButton.setTypeface(null, Typeface.BOLD);
                    saturdayButton.setContentDescription(getString(R.string.label_selected, saturdayButton.getText()));
                }

            }
        });

        sundayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((weekdayFlags & 64) == 64) {
                    weekdayFlags = (byte) (weekdayFlags & ~64);

                    sundayButton.setBackgroundResource(R.drawable.ic_set_weekly_not_selected);
                    sundayButton.setTypeface(null, Typeface.NORMAL);
                    sundayButton.setContentDescription(getString(R.string.label_unselected, sundayButton.getText()));
                } else {
                    weekdayFlags = (byte) (weekdayFlags | 64);

                    sundayButton.setBackgroundResource(R.drawable.ic_set_weekly_selected);
                    sundayButton.setTypeface(null, Typeface.BOLD);
                    sundayButton.setContentDescription(getString(R.string.label_selected, sundayButton.getText()));
                }

            }
        });
    }

    /**
     * Builds the dialog content for the base class. The title, the inflated view and the Set and
     * Cancel buttons are all set up here, and both buttons send their clicks to this fragment's
     * onClick.
     */
    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.set_alarm)));

        View dialogView = inflater.inflate(R.layout.dialog_alarm_setting, null);

        // Views are bound and listeners attached only when inflation returns a view.
        if (dialogView != null) {
            bindViews(dialogView);
            setupListeners();
        }

        // Both buttons call onClick(DialogInterface, int), with which set to BUTTON_POSITIVE or
        // BUTTON_NEGATIVE.
        builder.setPositiveButton(R.string.set, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return dialogView;
    }

    /**
     * Receives the choices from the three child dialogs, told apart by request code, and writes
     * each one into both its field and its text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SPEAKERLIST_DIALOG_POSITION_REQUEST_CODE) {
            // The position indexes speakerList as given to newInstance. Picking a speaker also
            // enables Set, using the button that onStart stored.
            int position = data.getIntExtra("alarm_speaker_position", -1);

            selectedSpeaker = speakerList.get(position);
            speakerName = selectedSpeaker.name;
            speakerSelected = true;
            speakerText.setText(selectedSpeaker.name);
            positiveButton.setEnabled(true);
        } else if (requestCode == ALARM_SOUND_DIALOG_REQUEST_CODE) {
            int type = data.getIntExtra("alarm_type", -1);
            String selectedSoundName;

            // Type 0 resets to the default sound. Any other type is a playlist, so soundType
            // becomes 1 and the playlist id and name come from the extras.
            if (type == 0) {
                selectedSoundName = getResources().getString(R.string.default_alarm);

                musicText.setText(R.string.default_alarm);
                soundName = selectedSoundName;
                soundType = 0;
            } else {
                long playlistId = data.getLongExtra("alarm_playlit_id", -1);
                selectedSoundName = data.getStringExtra("alarm_playlit_name");

                musicText.setText(selectedSoundName);
                soundName = selectedSoundName;
                soundType = 1;
                soundPlaylistId = playlistId;
            }
        } else if (requestCode == ALARM_DURATION_DIALOG_REQUEST_CODE) {
            int position = data.getIntExtra("duration_index", -1);

            // A missing index (-1) leaves the duration unchanged. Otherwise the label and the
            // minutes come from the same position; e.g. 1 gives the second label and 30 minutes.
            if (position != -1) {
                durationText.setText(durationLabels[position]);
                durationMinutes = durationValues[position];
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Set builds the result from the current fields, in the AlarmItem constructor's argument
     * order; Cancel cancels the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                alarmInfo = new AlarmItem(alarmId, soundName, hour, minute, volume, shuffleEnabled, durationMinutes, label, weekdayFlags,
                        speakerName, alarmOn, soundType, selectedSpeaker, soundPlaylistId);

                Intent intent = new Intent();
                intent.putExtra("alarm_result", alarmInfo);

                // Result code 102 tells the target that a new alarm was made and 103 that an alarm
                // was edited; a new alarm also gets state 0.
                if (alarmMode == 0) {
                    alarmInfo.state = 0;

                    getTargetFragment().onActivityResult(getTargetRequestCode(), 102, intent);
                } else {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 103, intent);

                }
                dialog.dismiss();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
        }
    }

    /**
     * Loads state before any view exists. On first creation the arguments decide the mode, and no
     * alarm means a new one. After recreation the saved bundle supplies both the alarm and the
     * mode, and stateRestored is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        durationLabels = getResources().getStringArray(R.array.duration_array);

        AlarmItem alarm;
        if (savedInstanceState == null) {
            Bundle args = getArguments();

            alarm = (AlarmItem) args.getSerializable("alarm_info");
            speakerList = (ArrayList<SpeakerInfo2>) args.getSerializable("speaker_info");

            alarmMode = alarm == null ? 0 : 1;
        } else {
            alarm = (AlarmItem) savedInstanceState.getSerializable("alarm_info");
            speakerList = (ArrayList<SpeakerInfo2>) savedInstanceState.getSerializable("speaker_info");

            alarmMode = savedInstanceState.getInt("alarm_mode");
            stateRestored = true;
        }

        // Copies each alarm field into its dialog field. This mirrors the AlarmItem constructor
        // calls in onClick and onSaveInstanceState, so all three must stay matched field by field.
        if (alarm != null) {
            alarmId = alarm.id;

            hour = alarm.hour;
            minute = alarm.minute;

            weekdayFlags = alarm.day;
            shuffleEnabled = alarm.shuffle;
            durationMinutes = alarm.duration;
            volume = alarm.volume;
            label = alarm.path;
            soundName = alarm.title;
            speakerName = alarm.speakerName;
            soundType = alarm.type;
            soundPlaylistId = alarm.triggerTime;
            alarmOn = alarm.enabled;

            selectedSpeaker = alarm.speaker;
        }
    }

    /**
     * Tracks every progress change, whether made by the user or by code.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        volume = progress;
    }

    /**
     * Saves the whole editing state as an AlarmItem, so a recreated dialog finds a non-null alarm
     * and takes its mode from the saved int instead of the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        AlarmItem alarm = new AlarmItem(alarmId, soundName, hour, minute, volume, shuffleEnabled, durationMinutes, label, weekdayFlags,
                speakerName, alarmOn, soundType, selectedSpeaker, soundPlaylistId);

        outState.putSerializable("alarm_info", alarm);
        outState.putSerializable("speaker_info", speakerList);

        outState.putInt("alarm_mode", alarmMode);
    }

    /**
     * The dialog buttons exist only once the dialog is shown, so they are fetched here. Set starts
     * enabled only if a speaker was already chosen.
     */
    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            if (speakerSelected)
                positiveButton.setEnabled(true);
            else
                positiveButton.setEnabled(false);

            negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setEnabled(true);
        }
    }

    /**
     * Nothing to do when dragging starts; onProgressChanged already tracks the value.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    // Keep the chosen volume once the user stops dragging the seek bar.
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        volume = seekBar.getProgress();
    }
}

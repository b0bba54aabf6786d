/*
 * Turns a list of AlarmItem objects into RecyclerView rows. Each row shows a time-and-repeat
 * title, the speaker name, and either an on/off switch or, in edit mode, a delete checkbox. Row
 * taps and switch toggles go to the ItemListener given to the constructor; the adapter never
 * changes the alarms itself. The list is kept by reference, so a caller that changes it must call
 * a notify method. setEmptyStateListener hooks an observer onto those notifications to report
 * whether the list is empty. getRepeatText builds the repeat label from the day bit mask through
 * getWeekdayName.
 */
package com.lge.media.musicflow.settings.speaker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.settings.alarm.AlarmItem;
import com.lge.media.musicflow.widget.SwitchCompatFix;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.AlarmViewHolder> {

    /**
     * Called through the observer that setEmptyStateListener installs: onEmpty when the item count
     * is zero, onNotEmpty otherwise.
     */
    public interface EmptyStateListener {
        void onEmpty();
        void onNotEmpty();
    }

    /**
     * Holds the views of one row. The constructor wires the row tap and the switch once per
     * inflated view; bindAlarmItem re-attaches the switch listener on every bind.
     */
    public static class AlarmViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        ImageView icon;
        TextView titleText;
        TextView subtitleText;
        CheckBox checkBox;
        SwitchCompatFix alarmSwitch;
        public AlarmViewHolder(View view, final ItemListener listener) {
            super(view);
            itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
            icon = (ImageView) view.findViewById(R.id.list_item_image);
            titleText = (TextView) view.findViewById(R.id.setting_list_item_title);
            subtitleText = (TextView) view.findViewById(R.id.setting_list_item_subtitle);
            checkBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
            alarmSwitch = (SwitchCompatFix) view.findViewById(R.id.setting_switch);

            itemLayout.setOnClickListener(v -> dispatchClick(listener, v));
            alarmSwitch.setOnCheckedChangeListener(listener::onItemToggled);
        }

        /**
         * getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed
         * or a layout is pending, and that value reaches the listener as is.
         */
        private void dispatchClick(ItemListener listener, View v) {
            listener.onItemClick(v, getAdapterPosition(), getItemId());
        }
    }
    /**
     * onItemClick fires for a tap on the row layout. onItemToggled receives the switch view, whose
     * tag holds the row position set in bindAlarmItem, and the switch's new state.
     */
    public interface ItemListener {
        void onItemClick(View view, int position, long id);
        void onItemToggled(View view, boolean isChecked);
    }
    /**
     * Observer installed by setEmptyStateListener; kept so that a later call can unregister it.
     */
    private RecyclerView.AdapterDataObserver dataObserver;
    private Context context;
    private ItemListener itemListener;
    private ArrayList<AlarmItem> alarms;
    /**
     * When true, rows show the delete checkbox in place of the switch. It changes only through
     * setEditMode, which rebinds all rows.
     */
    private boolean editMode;

    public AlarmListAdapter(Context context, ItemListener listener, ArrayList<AlarmItem> alarms) {
        this.context = context;
        this.itemListener = listener;
        this.alarms = alarms;
    }

    /**
     * With a null listener this does nothing; otherwise it calls exactly one of the two callbacks.
     */
    private void dispatchEmptyState(EmptyStateListener listener) {
        int count = getItemCount();
        if (listener != null) {
            if (count == 0) {
                listener.onEmpty();
            } else {
                listener.onNotEmpty();
            }
        }
    }

    @Override
    public void onBindViewHolder(AlarmViewHolder holder, int position) {
        bindAlarmItem(holder, position);
    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlarmViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    /**
     * The id is the position itself, so every row below an insert or removal gets a new id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public AlarmViewHolder createAlarmViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm_list, parent, false);
        return new AlarmViewHolder(view,itemListener);
    }



    /**
     * Bit weekdayBit of day stands for a weekday: bit 0 is Monday through bit 6 is Sunday. Returns the
     * locale's short name, or "" if the bit is clear or weekdayBit is outside 0–6. Example: day 0x05 with weekdayBit
     * 2 gives mask 0x04, which is Wednesday.
     */
    public String getWeekdayName(byte day , int weekdayBit) {
        String text = "";
        int mask = (day & (0x01 << weekdayBit));

       // The mask keeps at most one bit, so at most one branch matches. getShortWeekdays is
       // indexed by the Calendar day constants (slot 0 is unused), which is why they are used as
       // indexes here.
       if(mask == 0x01) text = DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.MONDAY];
       else if(mask == 0x02)  text = DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.TUESDAY];
       else if(mask == 0x04)  text = DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.WEDNESDAY];
       else if(mask == 0x08)  text = DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.THURSDAY];
       else if(mask == 0x10)  text = DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.FRIDAY];
       else if(mask == 0x20)  text = DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.SATURDAY];
       else if(mask == 0x40)  text = DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.SUNDAY];

        return text;
    }
    /**
     * For example, an alarm at 7:30 repeating on Monday and Tuesday gives "7:30 AM (Mon,Tue)" with
     * English names and the 12-hour setting.
     */
    public String getScheduleText(int position) {
        return getTimeText(position)+" ("+getRepeatText(position)+")";
    }

    /**
     * Every view is set on each bind, because holders are reused and would otherwise keep the
     * state of an earlier row.
     */
    public void bindAlarmItem(AlarmViewHolder holder, int position) {
        holder.icon.setVisibility(View.VISIBLE);
        holder.icon.setImageResource(R.drawable.ic_set_alarm);
        holder.titleText.setText(getScheduleText(position));
        holder.subtitleText.setVisibility(View.VISIBLE);
        holder.subtitleText.setText(alarms.get(position).speaker.name);
        holder.checkBox.setChecked(alarms.get(position).selected);

        holder.alarmSwitch.setVisibility(View.VISIBLE);
        holder.alarmSwitch.setClickable(true);
        // The position stored as the tag is how onItemToggled can tell which alarm's switch
        // changed.
        holder.alarmSwitch.setTag(Integer.valueOf(position));
        // Showing the stored state is no toggle by the user: no request goes out for it.
        holder.alarmSwitch.setOnCheckedChangeListener(null);
        holder.alarmSwitch.setCheckedAnimated(alarms.get(position).enabled, false);
        // Re-attached only after the stored state is shown, so that only later toggles by the user
        // reach the listener.
        holder.alarmSwitch.setOnCheckedChangeListener(itemListener::onItemToggled);

        // The switch's spoken label joins the schedule text and the speaker name.
        holder.alarmSwitch.setContentDescription(holder.titleText.getText() + ", " + holder.subtitleText.getText());

        // Edit mode and normal mode each show exactly one of the checkbox and the switch.
        if (editMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.alarmSwitch.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.alarmSwitch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any earlier observer is removed first; passing null only removes it. A new listener gets one
     * call at once with the current state. After that it is called on full changes, inserts and
     * removals, but not on item-changed or move notifications.
     */
    public void setEmptyStateListener(final EmptyStateListener listener) {
        if (dataObserver != null) {
            unregisterAdapterDataObserver(dataObserver);
            dataObserver = null;
        }
        if (listener != null) {
            dataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    dispatchEmptyState(listener);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    dispatchEmptyState(listener);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    dispatchEmptyState(listener);
                }
            };
            registerAdapterDataObserver(dataObserver);
            dispatchEmptyState(listener);
        }
    }

    /**
     * notifyDataSetChanged rebinds every row so the checkbox-or-switch swap shows at once. It also
     * fires onChanged in any empty-state observer.
     */
    public void setEditMode(boolean isEditMode) {
        this.editMode = isEditMode;
        notifyDataSetChanged();
    }

    /**
     * Takes today's date with the alarm's hour and minute. The format follows the device's 12- or
     * 24-hour setting, read through the application context.
     */
    public String getTimeText(int position){
        int hour = alarms.get(position).hour;
        int minute = alarms.get(position).minute;
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY,hour);
        cal.set(Calendar.MINUTE,minute);

        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
        dateFormat.setCalendar(cal);
        return dateFormat.format(cal.getTime());
    }

    /**
     * Uses the same bits as getWeekdayName. A mask of 0 gives the not-repeat text. A single
     * unbroken block of three or more days, counted Monday to Sunday with no wrap, gives "start -
     * end", or the daily text when the block has all seven days. Exactly Saturday and Sunday
     * (0x60) gives the weekend text. Any other mask lists the short names joined by commas.
     * Examples: 0x1F gives "Mon - Fri", 0x1D gives "Mon,Wed,Thu,Fri", 0x03 gives "Mon,Tue".
     */
    public String getRepeatText(int position){
        byte day = alarms.get(position).day;
        String text = "";
        if(day == 0x00){ //never
            text = context.getString(R.string.not_repeat);
        }else{
            StringBuilder result = new StringBuilder();
            StringBuilder repeatOption = new StringBuilder();
            // checked_cnt is the length of the current run of set days. all_checked turns true
            // once any run has been ended by a cleared day. weekenbit is true at the end only when
            // the set days form one block of at least three days.
            boolean weekenbit = false;

            int checked_cnt = 0;
            boolean all_checked = false;
            String start_text = null;
            String end_text = null;

            for(int i = 0 ; i < 7 ; i++) {
                if(!getWeekdayName(day,i).equals("")) {
                    String weekdayName = getWeekdayName(day,i);
                    result.append(weekdayName+",");
                    checked_cnt++;
                } else {
                    if(checked_cnt >= 1) all_checked = true;
                    checked_cnt = 0;
                }

                // The first day of every run clears weekenbit, so a set day that comes after an
                // earlier block rules out the range form.
                if(checked_cnt == 1) {
                    start_text = getWeekdayName(day,i);
                    if(weekenbit) weekenbit = false;
                }
                // From the third day of a run on, end_text follows each further day. The range
                // form stays possible only if no earlier run has ended.
                if(checked_cnt >= 3) {
                    end_text = getWeekdayName(day,i);
                    if(!all_checked) weekenbit = true;
                    else weekenbit = false;
                }

            }

            if(((day & 0x40) == 0x40) && weekenbit && all_checked) weekenbit = false;
            // Saturday plus Sunday is a run of only two days, so 0x60 falls through to the weekend
            // check below and not into this branch. checked_cnt can still be 7 here only when bits
            // 0 to 6 are all set.
            if(weekenbit) {
                if (checked_cnt >= 7) repeatOption.append(context.getString(R.string.daily));
                else repeatOption.append(start_text + " - " + end_text);
                text = repeatOption.toString();
            } else if(day == (byte)0x60) return context.getString(R.string.weekend);
            else text = result.toString().substring(0, result.toString().length()-1);
        }

        return text;
    }
}

/*
 * Shows a 24-hour time picker seeded from a Date and, on confirm, passes the chosen time as
 * zero-padded hour and minute text to an optional listener. The listener is read only when the
 * button is clicked, so setOnTimeChanged may be called before or after the dialog is shown.
 */
package com.example.meirongyangyan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 24小时制时间选择框，确定时回调"HH:mm"
 */
public class TimePickerDialog {
    private Activity activity;
    private Date date;
    private OnTimeChangeLisitener onTimeChanged;

    public interface OnTimeChangeLisitener {
        void onTimeChanged(String time);
    }

    public TimePickerDialog(Activity activity, Date date) {
        this.activity = activity;
        this.date = date;
    }

    public void setOnTimeChanged(OnTimeChangeLisitener onTimeChanged) {
        this.onTimeChanged = onTimeChanged;
    }

    public AlertDialog TimePicKDialog(Object ref) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        final TimePicker timePicker = new TimePicker(activity);
        // Set before the hour so the picker takes the 0 to 23 value from HOUR_OF_DAY directly.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        return new AlertDialog.Builder(activity)
                .setTitle("选择时间")
                .setView(timePicker)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: hour 9 and minute 5 become "09:05". Locale.US keeps the digits
                        // ASCII.
                        String time = String.format(Locale.US, "%02d:%02d",
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        if (onTimeChanged != null) {
                            onTimeChanged.onTimeChanged(time);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}

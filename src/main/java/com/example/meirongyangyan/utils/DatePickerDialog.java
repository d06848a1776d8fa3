/*
 * Shows a date picker dialog seeded from a given Date and, on confirm, writes the chosen date into
 * a TextView as zero-padded year-month-day. Cancelling leaves the TextView untouched.
 */
package com.example.meirongyangyan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期选择框，确定时把"yyyy-MM-dd"写入TextView
 */
public class DatePickerDialog {
    private Activity activity;
    private Date date;

    public DatePickerDialog(Activity activity, Date date) {
        this.activity = activity;
        this.date = date;
    }

    public AlertDialog dateTimePicKDialog(final TextView textView) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        final DatePicker datePicker = new DatePicker(activity);
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        // The null listener means changes before confirm are not observed.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        return new AlertDialog.Builder(activity)
                .setTitle("选择日期")
                .setView(datePicker)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The +1 turns the zero-based month into calendar numbering, so month
                        // index 0 and day 5 become "-01-05". Locale.US keeps the digits ASCII.
                        textView.setText(String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(),
                                datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}

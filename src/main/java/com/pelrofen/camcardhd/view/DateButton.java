package com.pelrofen.camcardhd.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Button showing an event date as "yyyy-MM-dd". A click opens a date picker, and the picked date
 * becomes the text, so the entry's text watcher sees the change.
 */
public class DateButton extends Button implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    public DateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setDate(String date) {
        setText(date);
    }

    @Override
    public void onClick(View v) {
        // Starts from the shown date when it parses, otherwise from today.
        Calendar c = Calendar.getInstance();
        String[] parts = getText().toString().split("-");
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH), day = c.get(Calendar.DAY_OF_MONTH);
        if (parts.length == 3) {
            try {
                year = Integer.parseInt(parts[0]);
                month = Integer.parseInt(parts[1]) - 1;
                day = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                // keep today
            }
        }
        new DatePickerDialog(getContext(), this, year, month, day).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        setDate(String.format("%04d-%02d-%02d", year, month + 1, day));
    }
}

/*
 * Shows the current time, date and weekday in four text views and keeps them current with the
 * system minute tick. init looks up the views, registers a receiver for ACTION_TIME_TICK and draws
 * once. Each tick redraws, and release must follow init to unregister the receiver.
 */
package com.selnolix.tvapp.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.selnolix.tvapp.R;

import java.util.Calendar;

public class MainTimeAndDateController {

    private TextView textViewHour;
    private TextView textViewMinutes;
    private TextView textViewDate;
    private TextView textViewWeek;

    private Activity activity;
    private View rootView;

    public MainTimeAndDateController(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    public void init() {
        initViews();

        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_TIME_TICK);
        // The system sends this broadcast once per minute and only to receivers registered at
        // runtime, so registration here must be paired with release.
        activity.registerReceiver(timeTickeReceiver, filter);

        // Ticks arrive only at minute boundaries, so the first draw is done here.
        calculateTime();
    }

    public void release() {
        activity.unregisterReceiver(timeTickeReceiver);
    }

    private final BroadcastReceiver timeTickeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) calculateTime();
        }
    };

    private void calculateTime() {

        long currentTimeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);

        // Builds a 24-hour value from the 0 to 11 HOUR field: 3 PM gives 3 + 12 = 15 and midnight
        // gives 0; %02d then pads these to "15" and "00".
        String hour = String.format("%02d",
                (calendar.get(Calendar.AM_PM) == Calendar.AM ? calendar.get(Calendar.HOUR) : calendar.get(Calendar.HOUR) + 12));
        textViewHour.setText(hour);

        String minutes = String.format("%02d", calendar.get(Calendar.MINUTE));
        textViewMinutes.setText(minutes);

        // MONTH is zero-based, so January reads 0 and is shown as 1.
        String month = "" + (calendar.get(Calendar.MONTH) + 1);
        String day = "" + (calendar.get(Calendar.DAY_OF_MONTH));

        month = month + activity.getResources().getString(R.string.month);
        // The date reads as month number, month suffix string, day number, then date suffix
        // string, for example 3, suffix, 7, suffix.
        String date = month + day + activity.getResources().getString(R.string.date);
        textViewDate.setText(date);

        int week = calendar.get(Calendar.DAY_OF_WEEK);
        String[] weekArray = activity.getResources().getStringArray(R.array.week);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index 0 of the array is used
        // for Sunday.
        textViewWeek.setText(weekArray[week - 1]);
    }

    private void initViews() {
        textViewHour = (TextView) rootView.findViewById(R.id.textview_hour);
        textViewMinutes = (TextView) rootView.findViewById(R.id.textview_minute);
        textViewDate = (TextView) rootView.findViewById(R.id.textview_date);
        textViewWeek = (TextView) rootView.findViewById(R.id.textview_week);
    }
}

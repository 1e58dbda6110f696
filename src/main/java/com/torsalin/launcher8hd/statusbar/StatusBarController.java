/*
 * Keeps a status strip in the activity's layout current. It shows the carrier name and five signal
 * bars from a phone state listener, and a wifi icon from network broadcasts. It shows battery
 * text, a fill width and a charging icon from battery broadcasts, plus an optional clock refreshed
 * each minute by a background thread. The constructor looks up views that must already exist in
 * the layout; registerReceivers and unregisterReceivers add and remove the broadcast receivers.
 * start begins signal listening, sizes the battery fill and, once per instance, launches the clock
 * thread, which only posts text changes to the UI thread through updateClock.
 */
package com.torsalin.launcher8hd.statusbar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsalin.launcher8hd.R;

import java.util.Calendar;
import java.util.Date;

public class StatusBarController {
    private Activity activity;
    /**
     * Set once in start from the stored preference, then read by both the UI thread and the clock
     * thread.
     */
    private boolean use24HourFormat;

    /**
     * updateBattery shows this field as text and its level argument as width; the battery receiver
     * passes the same value to both.
     */
    private int batteryLevel;
    private boolean wifiConnected;
    private boolean showClock;

    /**
     * Stays 0 until start runs, so a battery update handled earlier draws an empty fill.
     */
    private int batteryMaxWidth;

    private TextView operatorNameView;
    private ImageView wifiIcon;
    private TextView batteryLevelText;
    private View batteryIcon;
    private TextView clockView;

    private boolean started = false;
    /**
     * One listener instance lets start and unregisterReceivers pass the same object to listen,
     * turning it on and off.
     */
    private final SignalListener signalListener = new SignalListener();

    public StatusBarController(Activity activity) {
        this(activity, true);
    }

    /**
     * Each id must resolve to a view of the cast type. The operator name, battery text and clock
     * views are dereferenced at once, so they must not be null.
     */
    public StatusBarController(Activity activity, boolean showClock) {
        this.activity = activity;
        this.showClock = showClock;

        Typeface tp = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Helvetica LT 55 Roman.ttf");

        operatorNameView = (TextView) this.activity.findViewById(R.id.operator_name);
        operatorNameView.setTypeface(tp);
        wifiIcon = (ImageView) this.activity.findViewById(R.id.wifi_icon);
        batteryLevelText = (TextView) this.activity.findViewById(R.id.battery_level);
        batteryLevelText.setTypeface(tp);
        batteryIcon = this.activity.findViewById(R.id.battery_icon);
        clockView = (TextView) this.activity.findViewById(R.id.clock);

        // GONE removes the clock from the layout, and start then skips the preference read and the
        // clock thread.
        if (this.showClock)
            clockView.setTypeface(tp);
        else
            clockView.setVisibility(View.GONE);

    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so the current battery state arrives soon after
     * registering rather than at the next change.
     */
    public void registerReceivers() {
        activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        activity.registerReceiver(networkReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
    }

    /**
     * Unregistering an unregistered receiver throws IllegalArgumentException; swallowing it lets
     * this run before registerReceivers or twice. The signal listener stops here too.
     */
    public void unregisterReceivers() {
        ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);
        try {
            activity.unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            activity.unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Listens for the signal on every call, since unregisterReceivers stops it; the rest runs once
     * per instance. batteryMaxWidth example: densityDpi 320 gives 2.0 x 27 = 54 px.
     */
    public void start() {
        SharedPreferences prefs = activity.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
        ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        if (!started) {
            // Max width for battery: 27dp converted to pixels.
            batteryMaxWidth =
                    (int) (activity.getResources().getDisplayMetrics().densityDpi / 160.0f * 27.0f);

            if (showClock) {
                // With no stored value the default "24" selects the 24-hour format, and any other
                // stored value selects 12-hour.
                use24HourFormat = prefs.getString(activity.getString(R.string.preferences_time_format_key), "24").equals("24");
                updateClock();
                // Only the started flag keeps repeated start calls from launching more clock
                // threads.
                new ClockThread().start();
            }

            started = true;
        }
    }

    /**
     * Broadcast receiver used to get battery status.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives 0, and EXTRA_SCALE is not read, so the value is used directly
            // as a percentage.
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            // A full battery also counts as charging, so the lit charge icon stays on at full.
            boolean isCharging = plugged == BatteryManager.BATTERY_STATUS_CHARGING
                    || plugged == BatteryManager.BATTERY_STATUS_FULL;
            updateBattery(batteryLevel, isCharging);
        }
    };

    /**
     * Broadcast receiver used to get network status (wifi connected or not).
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            // The choice comes from the active network, not the broadcast itself. The icon shows
            // only while wifi is the active connection and hides when there is none.
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                setWifiVisible(true);
            } else
                setWifiVisible(false);
        }
    };

    /**
     * Updates one of the battery representations with the given level.
     *
     * @param level       Battery level (0 - 100).
     * @param is_charging Indicates whether the device is being charged or not.
     */
    private void updateBattery(int level, boolean is_charging) {
        // Text.
        batteryLevelText.setText(Integer.toString(batteryLevel) + "%");

        // Battery - background.
        View iconBg = activity.findViewById(R.id.battery_icon_bg);
        LinearLayout.LayoutParams iconBgParams = (LinearLayout.LayoutParams) iconBg
                .getLayoutParams();
        // Integer arithmetic truncates: with a 54 px maximum, level 37 gives 54 * 37 / 100 = 19
        // px.
        iconBgParams.width = batteryMaxWidth * level / 100;
        iconBg.setLayoutParams(iconBgParams);

        // Lightning.
        if (is_charging) {
            ((ImageView) activity.findViewById(R.id.battery_charge))
                    .setImageResource(R.drawable.battery_charge_on);
        } else {
            ((ImageView) activity.findViewById(R.id.battery_charge))
                    .setImageResource(R.drawable.battery_charge);
        }
    }

    /**
     * Bar n is lit when level is at least n, so 0 turns every bar off and 5 lights all five.
     */
    private void updateSignal(int level) {
        ((ImageView) activity.findViewById(R.id.signal_level_1))
                .setImageResource(level >= 1 ? R.drawable.signal_on
                        : R.drawable.signal_off);
        ((ImageView) activity.findViewById(R.id.signal_level_2))
                .setImageResource(level >= 2 ? R.drawable.signal_on
                        : R.drawable.signal_off);
        ((ImageView) activity.findViewById(R.id.signal_level_3))
                .setImageResource(level >= 3 ? R.drawable.signal_on
                        : R.drawable.signal_off);
        ((ImageView) activity.findViewById(R.id.signal_level_4))
                .setImageResource(level >= 4 ? R.drawable.signal_on
                        : R.drawable.signal_off);
        ((ImageView) activity.findViewById(R.id.signal_level_5))
                .setImageResource(level >= 5 ? R.drawable.signal_on
                        : R.drawable.signal_off);
    }

    /**
     * Turns on / off the wifi icon.
     */
    private void setWifiVisible(boolean visible) {
        this.wifiConnected = visible;
        wifiIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called after start passes LISTEN_SIGNAL_STRENGTHS, until unregisterReceivers passes
     * LISTEN_NONE.
     */
    public final class SignalListener extends PhoneStateListener {
        @Override
        public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Update operator name.
            String operatorName = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                    .getNetworkOperatorName();
            if (operatorName == null || operatorName.length() == 0)
                operatorName = "No Network";
            operatorNameView.setText(operatorName);

            // Update signal strength - 5 levels.
            int strength = signalStrength.getGsmSignalStrength();
            // getGsmSignalStrength reports 0 to 31, with 99 meaning unknown. Values 99 and 0 to 2
            // show no bars, 3 to 5 show two, 6 and 7 show three, 8 to 11 show four, and 12 or more
            // show five; for example, 10 lights four bars.
            if (strength <= 2 || strength == 99)
                updateSignal(0);
            else if (strength >= 12)
                updateSignal(5);
            else if (strength >= 8)
                updateSignal(4);
            else if (strength >= 6)
                updateSignal(3);
            else if (strength >= 3)
                updateSignal(2);
            else
                updateSignal(1);

        }
    }

    /* Updates the clock. */
    public void updateClock() {
        // Called from start and from the clock thread, and only the text change is posted to the
        // UI thread. Examples: 07:05 shows "07:05" in 24-hour format, and 00:05 shows "12:05 AM"
        // in 12-hour format.
        int hour = use24HourFormat ? Calendar.getInstance().get(
                Calendar.HOUR_OF_DAY) : Calendar.getInstance().get(Calendar.HOUR);
        // Calendar.HOUR is 0 at twelve o'clock, which the 12-hour clock shows as 12.
        final int h = !use24HourFormat && hour == 0 ? 12 : hour;
        final int m = Calendar.getInstance().get(Calendar.MINUTE);
        final int amPm = Calendar.getInstance().get(Calendar.AM_PM);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (use24HourFormat)
                    clockView.setText(String.format("%02d:%02d", h, m));
                else
                    clockView.setText(String.format("%d:%02d %s", h, m,
                            amPm == Calendar.AM ? "AM" : "PM"));
            }
        });

    }

    /* Thread used to update clock. */
    public class ClockThread extends Thread {

        @Override
        public void run() {
            try {

                // The loop stops once the activity is finishing, but this is checked only after
                // each wake. An interrupt is caught and simply ends the thread.
                while (true) {
                    if (activity.isFinishing())
                        break;
                    // Update clock.
                    updateClock();

                    // Sleep until one second past the start of the next minute.
                    long d = 60000 - (new Date().getTime() % 60000) + 1000;
                    // Example: at 45.3 s past the minute, d = 60000 - 45300 + 1000 = 15700 ms.
                    Thread.sleep(d);
                }
            } catch (InterruptedException e) {
            }
        }
    }

}

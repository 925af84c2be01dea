/*
 * Preference screen for notification behaviour: announcer, quiet hours, LED colour, camera flash,
 * vibration, nag time and minimum volumes. onCreate trims the screen to what the device supports
 * and sets up the two volume pickers. While the activity is resumed it listens to shared
 * preferences; after each change it rewrites the summaries and, for specific keys, previews the
 * LED or vibration or applies device vibrate settings. updateLabels builds each summary from
 * stored values. For the LED it also swaps the choice list and clamps the stored colour to match
 * the coloured-LED checkbox.
 */
package com.zallalix.ringopro;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

public class NotificationSettings extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{

    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this);
        addPreferencesFromResource(R.layout.notification_preferences);

        // hide the announcer settings when no TTS is available
        PreferenceCategory announcerCategory =
            (PreferenceCategory)getPreferenceScreen().findPreference("announcerCategory");

        // Without TTS the whole announcer category is removed. With TTS, only the call announcer
        // is dropped below SDK 5.
        if (!TTSWrapper.getInstance(this).hasTTS()) {
            getPreferenceScreen().removePreference(announcerCategory);
        } else {

            int version = Integer.parseInt(Build.VERSION.SDK);
            if (version < 5) { // earlier than Android 2.0
                CheckBoxPreference p = (CheckBoxPreference)getPreferenceScreen()
                    .findPreference("announceCalls");
                // announceCalls is removed from the category that holds it, not from the screen
                // root.
                announcerCategory.removePreference(p);
            }

        }

        VolumePreference callMinVolume = (VolumePreference)getPreferenceScreen().
            findPreference("neversilentmincall");

        // The call minimum uses the ring stream but is given the default notification sound's URI.
        // The SMS minimum below uses the notification stream and the user's SMS tone.
        callMinVolume.setStreamType(AudioManager.STREAM_RING);

        callMinVolume.setUri(Utils.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION));
        callMinVolume.setCaption("Never Silent calls will be at least this loud:");

        VolumePreference smsMinVolume = (VolumePreference)getPreferenceScreen().
            findPreference("neversilentminsms");

        smsMinVolume.setStreamType(AudioManager.STREAM_NOTIFICATION);

        smsMinVolume.setUri(Prefs.getSmsTonePref(this));
        smsMinVolume.setCaption("Never Silent SMS will be at least this loud:");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Labels are refreshed before the listener is registered, so preference writes made by
        // updateLabels here do not reach onSharedPreferenceChanged.
        updateLabels();
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the screen ignores
        // preference writes while paused.
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        Log.v("NotificationSettings::onPreferenceChanged", key);
        // A second handle on the default preferences. The vibrate checks read from it, while the
        // LED check reads the passed-in preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Summaries are rebuilt on every change, whatever the key.
        updateLabels();

        // specific prefs that require us to do something at particular times

        if (key.equals("hasColoredLed")) {
            // The toast appears only when the box is turned on, not when it is cleared.
            boolean hasColored = sharedPreferences.getBoolean("hasColoredLed", false);
            if (hasColored) {
                CharSequence text =
                    "Checking this lets Ringo try to set the LED color.\n\nThis only works on some phones!";
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, text, duration);
                toast.show();
            }
        }

        // compareToIgnoreCase matches these two keys in any letter case, unlike the equals checks
        // elsewhere in this method.
        if (key.compareToIgnoreCase("callvibrate") == 0 ||
            key.compareToIgnoreCase("textvibrate") == 0) {
            Prefs.fixDeviceVibrateSettings(this);
        }
        // Call vibrate test
        if (key.equals("callvibrate")) {
            if (prefs.getBoolean("callvibrate", false)) {
                // The call vibration is previewed only when the option is turned on.
                Prefs.previewCallVibrate(this);
            }
        }

        //
        // If any of these LED prefs are changed,
        // flash it.
        //
        if (key.equals("ledcolour") ||
            key.equals("flashWithLed")) {
            // Any change to either key triggers a preview, whether it is turned on or off.
            Prefs.previewNotification(this, "", "led");
        }

        // Preview the vibration when its settings change
        if (key.equals("vibemode") ||
            key.equals("textvibrate") &&
            prefs.getBoolean("textvibrate", false)) {
            // && binds tighter than ||, so this runs for any vibemode change, or for a textvibrate
            // change only when textvibrate is now on.
            Prefs.previewNotification(this, "", "vibeMode");
        }
    }

    /**
     * The parameters make this an overload, not an override of Activity.onStop(), so the lifecycle
     * does not call it; it only logs the key.
     */
    public void onStop(SharedPreferences sharedPreferences, String key) {
        Log.v("NotificationSettings::onStop", key);
    }

    /**
     * Shows the current text in quotes as the summary. A null text shows as "null" in quotes
     * because of string concatenation.
     */
    private void updateEditTextPrefLabel(String k) {
        EditTextPreference p = (EditTextPreference)getPreferenceScreen().
            findPreference(k);
        String t = '"' + p.getText() + '"';
        p.setSummary(t);
    }

    private void updateLabels() {
        {

            CheckBoxPreference p = (CheckBoxPreference)getPreferenceScreen().
                findPreference("quietHoursEnabled");

            // With quiet hours off, only the checkbox summary changes; the time and type summaries
            // keep what they last showed.
            if (!p.isChecked()) {
                p.setSummary("Silence Ringo at night");
            } else {

                // Quiet hours setup
                TimePreference start = (TimePreference)getPreferenceScreen().
                    findPreference("qh_start_time");
                TimePreference stop = (TimePreference)getPreferenceScreen().
                    findPreference("qh_stop_time");
                String qh_start_time = start.toString();
                String qh_stop_time = stop.toString();
                start.setSummary(String.format("Quiet Hours begin at %s ", qh_start_time));
                stop.setSummary(String.format("Quiet Hours end at %s ", qh_stop_time));
                String period = Prefs.quietHoursDescription(this);
                // The period text comes from Prefs and is appended to "Silence Ringo".
                p.setSummary(String.format("Silence Ringo %s", period));

                // qh types
                ListPreference quietHoursType = (ListPreference)getPreferenceScreen().
                    findPreference("quietHoursType");
                // getEntry is the label of the selected value, or null when the stored value
                // matches no entry.
                quietHoursType.setSummary(quietHoursType.getEntry());
            }
        }

        {
            updateEditTextPrefLabel("announceCallsText");

        }
        {
            updateEditTextPrefLabel("announceCallsUnknownText");
        }

        {
            updateEditTextPrefLabel("announceTextsText");
        }

        {
            updateEditTextPrefLabel("announceTextsUnknownText");
        }

        // Led Colour
        {
            ListPreference p = (ListPreference)getPreferenceScreen().
                findPreference("ledcolour");
            CheckBoxPreference c = (CheckBoxPreference)getPreferenceScreen().
                findPreference("hasColoredLed");

            // The colour is stored as a string with a default of "0". Integer.valueOf throws on
            // non-numeric text.
            String ledS = getPreferenceScreen().getSharedPreferences().
                getString("ledcolour", "0");
            int led = Integer.valueOf(ledS);
            String label = "";

            if (!c.isChecked()) {
                // downgrade to the non list if they can't play
                if (led > 1) {
                    // Without a coloured LED only 0 and 1 are valid, so a higher colour is clamped
                    // to 1, and setValue saves it. Example: a stored "4" (pink) becomes "1" and
                    // the label reads white.
                    led = 1;
                    p.setValue(String.valueOf(led));
                }

                switch (led) {
                case 0:
                    label = "Off";
                    break;
                case 1:
                    label = "white";
                    break;
                }
            } else {
                // With a coloured LED, the values 0 to 6 map to labels. Value 1 means green here
                // but white in mono mode.
                switch (led) {
                case 0:
                    label = "Off";
                    break;
                case 1:
                    label = "green";
                    break;
                case 2:
                    label = "red";
                    break;
                case 3:
                    label = "blue";
                    break;
                case 4:
                    label = "pink";
                    break;
                case 5:
                    label = "orange";
                    break;
                case 6:
                    label = "white";
                    break;
                }
            }

            // The entry lists are swapped after clamping, so the list offers only values the
            // current mode accepts.
            if (!c.isChecked()) {
                p.setEntries(R.array.ledcolour_mono_items);
                p.setEntryValues(R.array.ledcolour_mono_values);
            } else {
                p.setEntries(R.array.ledcolour_items);
                p.setEntryValues(R.array.ledcolour_values);
            }

            // Example: with the colour box checked, led 3 gives "LED blinks blue when a new
            // message arrives".
            if (led > 0) {

                p.setSummary("LED blinks " + label
                             + " when a new message arrives");
            } else {
                p.setSummary("LED does not blink when a message arrives");
            }
        }

        // Nothing in this class enables the checkbox again after it is disabled here.
        if (!FlashControl.getInstance().canControlFlash()) {
            CheckBoxPreference p = (CheckBoxPreference)getPreferenceScreen().
                findPreference("flashWithLed");
            p.setSummary("Your phone does not allow control of the camera LED");
            p.setEnabled(false);
        }

        // vibe mode
        {
            ListPreference p = (ListPreference)getPreferenceScreen().
                findPreference("vibemode");

            // stored values above 0 are one higher than the label index
            String vibeS = getPreferenceScreen().getSharedPreferences().
                getString("vibemode", "4");
            // Stored values above 0 shift down by one, so stored 0 and 1 both mean Off. Example:
            // the default "4" becomes 3, which reads "an Enthusiastic".
            int vibe = Integer.valueOf(vibeS);
            if (vibe > 0) {
                vibe--;
            }
            String label = "";

            switch (vibe) {
            case 0:
                label = "Off";
                break;
            case 1:
                label = "a Discreet";
                break;
            case 2:
                label = "a Classic";
                break;
            case 3:
                label = "an Enthusiastic";
                break;
            case 4:
                label = "a Frenzied";
                break;
            case 5:
                label = "a Relentless";
                break;
            }

            // vibe here is the label index after the shift, not the stored value.
            if (vibe > 0) {
                p.setSummary("Phone vibrates in " + label + " style");
            } else {
                p.setSummary("Phone does not vibrate when a message arrives");
            }
        }

        // Nag time
        {
            ListPreference p = (ListPreference)getPreferenceScreen().findPreference("nagtime");
            // The summary shows the selected entry's label, or is null when nothing matches.
            p.setSummary(p.getEntry());
        }

    }
}

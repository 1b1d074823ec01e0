/*
 * Speaks the name of an incoming caller, and optionally the sender and text of incoming SMS
 * messages, through a shared text-to-speech engine. The constructor reads the user's preferences
 * and sets the engine's speech rate and pitch. start then registers the call-state listener and
 * broadcast receivers, and stop removes them, so start must run before stop. When the phone rings,
 * the listener looks up the number in the contacts and starts a thread that repeats the
 * announcement. Answering or ending the call kills the whole process.
 */
package callername;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sagaapps.apps.caller.name.announcer.R;

import java.util.Locale;

public class CallHelper {
    private TelephonyManager tm;
    private CallStateListener callStateListener;
    private OutgoingReceiver outgoingReceiver;
    private SMSReceiver smsReceiver;
    private Context ctx;
    private SharedPreferences preferences;
    /**
     * Both flags are read once, in the constructor, so later preference changes only apply to a
     * newly built helper. Because smsNameStatus decides both registering and unregistering the SMS
     * receiver, those two calls always stay paired.
     */
    boolean smsNameStatus, smsReadStatus;
    private static float RATE_VERY_HIGH = 2;
    String[] arr_speed;
    String[] arr_pitch;
    private static float RATE_HIGH = (float) 1.5;
    /**
     * RATE_FAST is used only for speech rate and shares its value of 2 with RATE_VERY_HIGH, which
     * is used only for pitch.
     */
    private static float RATE_FAST = 2;
    private static float RATE_NORMAL = 1;
    private static float RATE_SLOW = (float) 0.5;
    private static float RATE_VERY_SLOW = (float) 0.25;
    /**
     * Static, so constructing another helper replaces the engine that every instance and every
     * thread speaks through.
     */
    public static TextToSpeech tts;
    private static String SMS_RECEIVED =
            "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Returns the display name of the first contact whose number matches, or null when there is no
     * match or the query returns no cursor. The number is URI-encoded before it is appended to the
     * lookup URI, and the finally block closes the cursor on both return paths.
     */
    public String contactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(
                PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = { PhoneLookup._ID,
                PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
        Cursor cur = context.getContentResolver().query(lookupUri,
                mPhoneNumberProjection, null, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                return cur.getString(cur
                        .getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return null;
    }

    public CallHelper(Context ctx) {
        this.ctx = ctx;
        arr_speed=this.ctx.getResources().getStringArray(R.array.arr_speed);
        arr_pitch=this.ctx.getResources().getStringArray(R.array.arr_pitch);
        this.callStateListener = new CallStateListener();
        this.outgoingReceiver = new OutgoingReceiver();
        this.smsReceiver = new SMSReceiver();
        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        this.smsNameStatus = getSMSStatus();
        this.smsReadStatus = getReadSMSStatus();
        // The engine starts up asynchronously, so the rate and pitch below are set before
        // MyTTSListener has chosen a language.
        this.tts = new TextToSpeech(this.ctx, new MyTTSListener());


        // A stored index of 0, which is also the default when nothing is saved, is replaced by 2,
        // so arr_speed[2] is used; a stored 3 reads arr_speed[3]. A label that matches none of the
        // branches leaves the engine's default rate in place.
        int voice_speed = getVoiceSpeed() == 0 ? 2 : getVoiceSpeed();
        String speed= arr_speed[voice_speed];
        if(speed.equals("Very Slow")) {
            tts.setSpeechRate(RATE_VERY_SLOW);
        }else if(speed.equals("Slow")) {
            tts.setSpeechRate(RATE_SLOW);
        }else if(speed.equals("Normal")) {
            tts.setSpeechRate(RATE_NORMAL);
        }else if(speed.equals("Fast")) {
            tts.setSpeechRate(RATE_FAST);
        }

        // Uses the same 0-to-2 mapping as speed. The pitch labels also include High and Very High,
        // which map to 1.5 and 2.
        int voice_pitch = getVoicePitch() == 0 ? 2 : getVoicePitch();
        String pitch = arr_pitch[voice_pitch];
        if(pitch.equals("Very Slow")) {
            tts.setPitch(RATE_VERY_SLOW);
        }else if(pitch.equals("Slow")) {
            tts.setPitch(RATE_SLOW);
        }else if(pitch.equals("Normal")) {
            tts.setPitch(RATE_NORMAL);
        }else if(pitch.equals("High")) {
            tts.setPitch(RATE_HIGH);
        }else if(pitch.equals("Very High")) {
            tts.setPitch(RATE_VERY_HIGH);
        }


    }

    private boolean getCallerNameStatus() {
        return preferences.getBoolean("called_name_status", false);
    }

    private boolean getSMSStatus() {
        return preferences.getBoolean("sms_name_status", false);
    }

    private boolean getReadSMSStatus() {
        return preferences.getBoolean("read_sms_status", false);
    }

    /**
     * Both texts default to empty, so with nothing set the spoken message is just the name with a
     * space on each side.
     */
    private String getAfterMessage() {
        return preferences.getString("AfterMessage", "");
    }

    private String getBeforeMessage() {
        return preferences.getString("BeforeMessage", "");
    }

    private int getVoiceSpeed() {
        return preferences.getInt("voice_speed", 0);
    }

    private int getVoicePitch() {

        return preferences.getInt("voice_pitch", 0);
    }
    /**
     * tm is assigned only here, so calling stop without an earlier start would dereference null.
     */
    public void start() {
        tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        IntentFilter intentFilter = new IntentFilter(
                "android.intent.action.NEW_OUTGOING_CALL");
        ctx.registerReceiver(outgoingReceiver, intentFilter);
        if (smsNameStatus)
            ctx.registerReceiver(smsReceiver, new IntentFilter(SMS_RECEIVED));
    }

    public void stop() {
        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        ctx.unregisterReceiver(outgoingReceiver);
        if (smsNameStatus)
            ctx.unregisterReceiver(smsReceiver);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    private class MyTTSListener implements
            TextToSpeech.OnInitListener {

        /**
         * Once the engine reports success, it sets US English. If the language data is missing or
         * unsupported, it only logs, and the engine keeps whatever language it had.
         */
        public void onInit(int status) {

            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.US);
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TextToSpeechActivity", "This language is not supported");
                }

            }
        }

    }

    public class OutgoingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SMSReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender is announced like a caller; a message in several parts arrives as
            // several PDUs and is read as one text.
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            // The first PDU's originating address identifies the sender. A sender that is not in
            // the contacts is spoken as "NO NUMBER".
            String contactName = contactExists(ctx, messages[0].getOriginatingAddress());
            // For example, with before text "Message from" and after text "says", a known sender
            // gives "Message from <name> says", followed by the body when reading is enabled.
            String message = getBeforeMessage() + " "
                    + (contactName != null ? contactName : "NO NUMBER") + " "
                    + getAfterMessage();
            if (smsReadStatus) {
                message += " ";
                for (SmsMessage part : messages)
                    message += part.getMessageBody();
            }
            // QUEUE_FLUSH drops any speech still in progress, including a call announcement that
            // is repeating.
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Written by the ringing case and checked by the off-hook and idle cases. It is the only
     * reference to the current repeat thread.
     */
    Thread myThread = null;

    private class RepeatThread implements Runnable {
        /**
         * Null when the contact lookup found no match, which selects the "NO NUMBER" wording.
         */
        private String contactName;

        public RepeatThread(String contactName) {
            this.contactName = contactName;
        }

        @SuppressWarnings("deprecation")
        public void run() {
            // Repeat the announcement every five seconds until interrupted
            while (!Thread.currentThread().isInterrupted()) {
                if (contactName != null) {
                    // The preferences are read again on every pass, so edits to the before or
                    // after text take effect on the next repeat.
                    String message = getBeforeMessage() + " " + contactName + " "
                            + getAfterMessage();

                    tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    String message = getBeforeMessage() + " NO NUMBER "
                            + getAfterMessage();
                    tts.speak(message, TextToSpeech.QUEUE_FLUSH, null);

                }
                try {
                    // The next pass speaks with QUEUE_FLUSH, so an announcement longer than five
                    // seconds is cut off when it is repeated.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // sleep clears the interrupt; setting it again ends the loop
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
        }
    }

    private class CallStateListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Each ringing event looks up the caller and replaces the repeat thread.
                case TelephonyManager.CALL_STATE_RINGING:
                    // Interrupting the previous thread makes it leave its loop at the next check
                    // or sleep, so only the newest thread keeps announcing.
                    if (myThread != null)
                        myThread.interrupt();
                    String contactName = contactExists(ctx, incomingNumber);
                    // The caller is looked up once per ringing event, and the resulting name is
                    // passed to the thread so the loop does no further lookups.
                    myThread = new Thread(new RepeatThread(contactName));
                    try {
                        myThread.start();
                    } catch (Exception e) {
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // The announcement is stopped by ending the whole process
                    if (myThread != null) {
                        try {
                            // The interrupt flag is set on the listener's own thread. Killing the
                            // process then ends the repeat thread, the receivers and the engine
                            // together.
                            Thread.currentThread().interrupt();
                            android.os.Process.killProcess(android.os.Process
                                    .myPid());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // The process is killed only if a ringing event created a repeat thread in
                    // this process. An idle state with no earlier ring does nothing.
                    if (myThread != null) {
                        try {
                            Thread.currentThread().interrupt();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }
}

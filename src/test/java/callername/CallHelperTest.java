/*
 * Tests the caller-announcing app under Robolectric. Each test launches it the way the phone
 * would, then drives call states, SMS broadcasts and saved preferences, and checks what the shared
 * text-to-speech engine last spoke or how it was set up. A contacts provider holding one saved
 * number before each test lets lookups find a name, while any other number is unknown. The ringing
 * announcement repeats on a background thread, so spoken text is polled rather than read once, and
 * that thread is stopped after every test.
 */
package callername;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import contacts.ContactsProvider;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceController<CallService> service;

    @Before
    public void saveContacts() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
                .add("Alice", "+15551234567");
    }

    /** Ends the repeat thread: killProcess is only recorded here, so it would speak on. */
    @After
    public void endRepeat() throws InterruptedException {
        // service stays null if a test never launched, and myThread is null when no call rang, so
        // both cases skip the join.
        Thread repeat = service == null ? null : service.get().callHelper.myThread;
        if (repeat != null) {
            repeat.interrupt();
            // The join is capped at five seconds, so a thread that ignores the interrupt cannot
            // hang the suite.
            repeat.join(5000);
        }
    }

    /** As the phone starts the app: MainActivity starts CallService, which starts CallHelper. */
    private CallHelper launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 mirror a first start, which is when CallService builds its
        // CallHelper.
        service = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
        return service.get().callHelper;
    }

    private void callState(int state, String number) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a timeout
     * reports the text actually spoken.
     */
    private void awaitSpoken(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(shadowOf(CallHelper.tts).getLastSpokenText()); i++)
            Thread.sleep(100);
        assertEquals(text, shadowOf(CallHelper.tts).getLastSpokenText());
    }

    private void receiveSms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each part becomes its own GSM deliver PDU, so several parts arrive as one multi-part
            // message in a single broadcast.
            byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage
                    .getDeliverPdu(null, from, parts[i], 0).encodedMessage;
            byte[] pdu = new byte[tpdu.length + 1]; // led by an empty service centre address
            System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
            pdus[i] = pdu;
        }
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus).putExtra("format", SmsMessage.FORMAT_3GPP));
        // Running the main looper delivers the broadcast before the caller asserts, so SMS checks
        // need no polling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchAnnouncesRingingUnknownCallerAndIgnoresSmsWhenOff() throws Exception {
        launch();
        // With SMS announcing off by default, only the outgoing receiver is registered, which is
        // why the SMS below is not spoken.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().get(0).broadcastReceiver
                instanceof CallHelper.OutgoingReceiver);
        receiveSms("+15551234567", "Hello");
        assertNull(shadowOf(CallHelper.tts).getLastSpokenText());
        callState(TelephonyManager.CALL_STATE_RINGING, "+15550000000");
        awaitSpoken(" NO NUMBER ");
    }

    @Test
    public void savedCallerIsAnnouncedWithTextsReadOnEveryRepeat() throws Exception {
        prefs.edit().putString("BeforeMessage", "Call from")
                .putString("AfterMessage", "is calling").commit();
        launch();
        callState(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        awaitSpoken("Call from Alice is calling");
        // Changing a text mid-call shows that each repeat reads the preferences again rather than
        // reusing the first phrase.
        prefs.edit().putString("AfterMessage", "again").commit();
        awaitSpoken("Call from Alice again");
    }

    @Test
    public void offhookAfterRingEndsProcessButIdleWithoutRingDoesNot() {
        launch();
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        callState(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // Thread.interrupted both reports and clears the flag, so the interrupt sent on offhook
        // cannot leak into later tests.
        assertTrue(Thread.interrupted());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void smsFromSavedSenderSpeaksNameBetweenTexts() {
        prefs.edit().putBoolean("sms_name_status", true).putString("BeforeMessage", "Message from")
                .putString("AfterMessage", "arrived").commit();
        launch();
        receiveSms("+15551234567", "Hello");
        assertEquals("Message from Alice arrived", shadowOf(CallHelper.tts).getLastSpokenText());
    }

    @Test
    public void smsReadStatusReadsAllPartsAfterUnknownSender() {
        prefs.edit().putBoolean("sms_name_status", true).putBoolean("read_sms_status", true).commit();
        launch();
        // The two parts are joined without an added space, giving "Hello there" after the
        // unknown-sender phrase.
        receiveSms("+15550000000", "Hello ", "there");
        assertEquals(" NO NUMBER  Hello there", shadowOf(CallHelper.tts).getLastSpokenText());
    }

    @Test
    public void savedSpeedAndPitchPickRateAndPitchAndUnsetPicksNormal() {
        launch();
        // mParams is a private field of the framework engine, read by reflection to see the rate
        // and pitch it was given.
        Bundle params = ReflectionHelpers.getField(CallHelper.tts, "mParams");
        // With no saved speed or pitch, both come out as 100.
        assertEquals(100, params.getInt("rate"));
        assertEquals(100, params.getInt("pitch"));
        prefs.edit().putInt("voice_speed", 1).putInt("voice_pitch", 3).commit();
        // A second launch builds a new service and engine, so the saved values are picked up from
        // scratch.
        launch();
        params = ReflectionHelpers.getField(CallHelper.tts, "mParams");
        // Speed 1 gives rate 50 and pitch 3 gives pitch 150.
        assertEquals(50, params.getInt("rate"));
        assertEquals(150, params.getInt("pitch"));
    }

    @Test
    public void readyEngineGetsUsEnglish() {
        launch();
        // Firing the init listener by hand stands for the engine becoming ready, after which US
        // English is set.
        shadowOf(CallHelper.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.US, shadowOf(CallHelper.tts).getCurrentLanguage());
    }

    @Test
    public void destroyingServiceStopsListeningAndSpeech() {
        prefs.edit().putBoolean("sms_name_status", true).commit();
        CallHelper helper = launch();
        service.destroy();
        // With SMS announcing on, destroy must unregister the SMS receiver as well, leaving none.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(CallHelper.tts).isShutdown());
        callState(TelephonyManager.CALL_STATE_RINGING, "+15551234567");
        // After destroy, a ringing call starts no repeat thread.
        assertNull(helper.myThread);
    }

    @Test
    public void contactExistsFindsNumberWithPlusAndGivesNullForUnknownOne() {
        CallHelper helper = launch();
        // The lookup yields the display name for a saved number and null for one the provider
        // lacks.
        assertEquals("Alice", helper.contactExists(app, "+15551234567"));
        assertNull(helper.contactExists(app, "+15559876543"));
    }
}

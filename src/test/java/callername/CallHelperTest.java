package callername;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContactsProvider contacts;

    @Before
    public void saveContacts() {
        contacts = Robolectric.setupContentProvider(ContactsProvider.class,
                ContactsContract.AUTHORITY);
        contacts.add("Alice", "+15551234567");
    }

    private CallHelper start() {
        CallHelper helper = new CallHelper(app);
        helper.start();
        return helper;
    }

    private void receiveSms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage
                    .getDeliverPdu(null, from, parts[i], 0).encodedMessage;
            byte[] pdu = new byte[tpdu.length + 1]; // led by an empty service centre address
            System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
            pdus[i] = pdu;
        }
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus).putExtra("format", SmsMessage.FORMAT_3GPP));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsFromSavedSenderSpeaksNameBetweenTexts() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("sms_name_status", true)
                .putString("BeforeMessage", "Message from")
                .putString("AfterMessage", "arrived").commit();
        start();
        receiveSms("+15551234567", "Hello");
        assertEquals("Message from Alice arrived",
                shadowOf(CallHelper.tts).getLastSpokenText());
    }

    @Test
    public void smsReadStatusReadsAllPartsAfterUnknownSender() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("sms_name_status", true)
                .putBoolean("read_sms_status", true).commit();
        start();
        receiveSms("+15550000000", "Hello ", "there");
        assertEquals(" NO NUMBER  Hello there", shadowOf(CallHelper.tts).getLastSpokenText());
    }

    @Test
    public void smsIsNotAnnouncedWhenSmsNameStatusIsOff() {
        start();
        receiveSms("+15551234567", "Hello");
        assertNull(shadowOf(CallHelper.tts).getLastSpokenText());
    }

    @Test
    public void contactExistsFindsNumberWithPlusAndGivesNullForUnknownOne() {
        CallHelper helper = new CallHelper(app);
        assertEquals("Alice", helper.contactExists(app, "+15551234567"));
        assertNull(helper.contactExists(app, "+15559876543"));
    }
}

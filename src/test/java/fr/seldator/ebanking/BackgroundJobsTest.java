/*
 * Checks the periodic card checks, the settings screen and the app lock, against the server
 * BankStandIn.start() opens. Setup runs AsyncTasks inline and opens a DBHelper on the test
 * application. It also clears CommunClass's static instance before and after each test, so no
 * singleton holds another test's application. Robolectric records started services without running
 * them, so runCardChecker takes the last recorded intent and runs CardChecker's onHandleIntent on
 * the test thread. Alarms and notifications are then read back from Robolectric's shadows of
 * AlarmManager and NotificationManager.
 */
package fr.seldator.ebanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import ebanking.beans.Banque;
import ebanking.beans.Transaction;

import fr.seldator.ebanking.activity.HomeActivity;
import fr.seldator.ebanking.activity.SettingsActivity;
import fr.seldator.ebanking.utils.BankUtils;
import fr.seldator.ebanking.utils.CommunClass;
import fr.seldator.ebanking.utils.DBHelper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.BankStandIn;

/**
 * The background checks, the settings screen and the app lock, with the banks' stand-in serving.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private Application app;
    private DBHelper db;

    @BeforeClass
    public static void startBanks() throws Exception {
        BankStandIn.start();
    }

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Opened on the same application the app's components use, so rows seeded here are the
        // ones they read.
        db = new DBHelper(app);
    }

    /** CommunClass is a singleton: each test, and the next test class, get a new one on their application. */
    @Before
    @After
    public void newCommunClass() throws Exception {
        // The field name must match CommunClass's private static field; a rename makes
        // getDeclaredField throw NoSuchFieldException and fail every test.
        Field instance = CommunClass.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void prefs(String key, Object value) {
        // Booleans go through putBoolean, and any other value is cast to String, so other types
        // throw ClassCastException; commit() writes at once, before the next call reads the
        // setting.
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
    }

    /** Runs the service that was started last, as the system does. */
    private Intent runCardChecker() {
        // Each call takes the next recorded start, so calls must follow the order in which the app
        // started the service.
        Intent intent = shadowOf(app).getNextStartedService();
        // The instance initializer of this anonymous subclass does the system's job: it attaches
        // the application as base context, then handles the intent, as onHandleIntent needs a
        // context.
        new CardChecker() {
            {
                attachBaseContext(app);
                onHandleIntent(intent);
            }
        };
        return intent;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void bootSchedulesChecksThatNotifyNewTransactions() throws Exception {
        // Enables the checks every 30 minutes, with a notification threshold of 5000.
        prefs("notifications_new_message", true);
        prefs("update_list", "30");
        prefs("treshold_list", "5000");
        db.insertCard(Banque.CDM, "cdm.client", "cdm-pass");

        // The boot broadcast leads the receiver to start CardChecker with ACTION_CREATE, which
        // schedules the repeating alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CardChecker.ACTION_CREATE, runCardChecker().getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // 30 minutes is 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());

        // Firing the alarm's PendingIntent sends its broadcast; idle() runs the receiver and the
        // posted refresh results.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Of the two new transactions, only the one above the threshold is notified, vibrating.
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Nouvelle transaction bancaire!", shadowOf(n).getContentTitle());
        assertEquals(BankUtils.formatSolde(9000.0, " MAD", "C") + " sur votre compte CDM.", shadowOf(n).getContentText());
        assertNotNull(n.vibrate);
        // The check also refreshed the stored card, filling in its holder name from the server.
        assertEquals("OMAR CHRAIBI", db.getCard(1).getBenefName());

        // Known transactions are not notified again.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void aShrunkHistoryOrAFailedRefresh() throws Exception {
        // With vibration off, the notification below must have no vibrate pattern.
        prefs("notifications_vibrate", false);
        int cdm = db.insertCard(Banque.CDM, "cdm.client", "cdm-pass");
        Transaction old = new Transaction();
        old.setValeur(1.0);
        old.setDesc("ANCIENNE");
        // Three stored transactions where the server now lists two, so the refresh finds a shorter
        // history and leaves two stored.
        db.insertListeTr(cdm, Arrays.asList(old, old, old));
        // A card whose login fails, so its refresh stores the authentication message.
        int sg = db.insertCard(Banque.SG, "sg.client", "wrong");

        // Calls the receiver directly; both cards are checked, yet only one notification is
        // expected.
        new CardNotifier().onReceive(app, new Intent(app, CardNotifier.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        assertEquals("Du changement sur votre compte bancaire ", shadowOf(notifications().get(0)).getContentTitle());
        assertNull(notifications().get(0).vibrate);
        assertEquals(2, db.getTransactionsByCompte(cdm).size());
        assertEquals(BankUtils.MSG_AU, db.getCard(sg).getMessage());
    }

    @Test
    public void settingsRestartOrCancelTheChecks() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home).clickMenuItem(HomeActivity.MENU_SETTINGS);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The activity must be running for the preference writes below to start the checks.
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();

        prefs("notifications_new_message", true);
        // Enabling notifications restarts the checks with a 60 minute default, 3,600,000 ms.
        assertEquals(CardChecker.ACTION_RESTART, runCardChecker().getAction());
        assertEquals(60 * 60 * 1000, alarms().peekNextScheduledAlarm().getIntervalMs());
        prefs("update_list", "15");
        runCardChecker();
        // Changing the interval to 15 minutes replaces the alarm rather than adding one: still one
        // alarm, now at 900,000 ms.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(15 * 60 * 1000, alarms().peekNextScheduledAlarm().getIntervalMs());

        prefs("notifications_new_message", false);
        assertEquals(CardChecker.ACTION_CANCEL, runCardChecker().getAction());
        // Disabling notifications cancels the checks, leaving no alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private AlertDialog lock() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown or the latest one is closed.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void unlock(AlertDialog lock, String password) {
        ((EditText) ((ViewGroup) lock.findViewById(R.id.custom)).getChildAt(0)).setText(password);
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theLockAsksThePasswordOnResume() {
        prefs("notifications_enable_mdp", true);
        // The settings screen itself doesn't show the lock.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertNull(lock());
        // The settings screen's password is kept hashed, never in the preferences.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference mdp = fragment.findPreference("mdp");
        // Calls the listener directly with the new password, as the preference screen would on a
        // change.
        mdp.getOnPreferenceChangeListener().onPreferenceChange(mdp, "2468");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("mdp"));

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        AlertDialog lock = lock();
        // CommunClass records that the lock is showing, and clears that once the right password is
        // entered.
        assertTrue(CommunClass.getInstance(app).isShowing());
        // A wrong password keeps the lock open and shows a toast.
        unlock(lock, "1111");
        assertTrue(lock.isShowing());
        assertEquals("Mot de passe incorrect!", ShadowToast.getTextOfLatestToast());
        unlock(lock, "2468");
        assertFalse(lock.isShowing());
        assertFalse(CommunClass.getInstance(app).isShowing());

        // Back within 10 s: no password asked.
        home.pause().resume();
        assertNull(lock());
    }
}

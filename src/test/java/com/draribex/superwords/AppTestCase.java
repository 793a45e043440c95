/*
 * Base class for the Robolectric tests. startServer launches StubServer and points the app at it
 * through the superwords.api system property. After each test, resetSharedState stops the server,
 * clears the property and reflectively resets the locator singleton, session key, device token and
 * databaseVersion, so no static value carries into the next test. The helpers drive the real
 * screens (fillAccountForm, signIn, synchronise), pump the main looper until a condition holds,
 * build data through the same model save calls the editors use, and read it back with raw SQL.
 */
package com.draribex.superwords;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.draribex.superwords.activities.CreateAccountActivity;
import com.draribex.superwords.activities.DictionariesActivity;
import com.draribex.superwords.activities.SignInActivity;
import com.draribex.superwords.model.Dictionary;
import com.draribex.superwords.model.MeaningTypeItem;
import com.draribex.superwords.model.Word;
import com.draribex.superwords.model.WordMeaningItem;
import com.draribex.superwords.model.WordMeanings;
import com.draribex.superwords.service.SettingsService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import backend.StubServer;

/**
 * Shared helpers: the stub backend, the app's shared state reset after each test, and data set-up
 * through the app's own model classes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Stays null in tests that never call startServer, which the reset checks.
     */
    protected StubServer server;

    protected void startServer() throws Exception {
        server = StubServer.start(0);
        // The URL comes from the running server, so the app follows whatever address it received.
        System.setProperty("superwords.api", server.getApiUrl());
    }

    @After
    public void resetSharedState() throws Exception {
        if (server != null) server.stop();
        System.clearProperty("superwords.api");
        // Nulling the singleton makes the next test build fresh services bound to its own
        // application.
        Field instance = ServiceLocator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DApplication.SESSION_KEY = "";
        // These private static fields are reached by reflection to restore their starting values.
        Field token = DApplication.class.getDeclaredField("deviceToken");
        token.setAccessible(true);
        token.set(null, "");
        Field version = DApplication.class.getDeclaredField("databaseVersion");
        version.setAccessible(true);
        version.set(null, -1);
    }

    protected static DApplication app() {
        return (DApplication) RuntimeEnvironment.getApplication();
    }

    protected static SettingsService settings() {
        return ServiceLocator.getInstance().getSettingsService(app());
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    protected static void idleUntil(BooleanSupplier condition) {
        // A 15-second deadline makes the test fail instead of hanging when a reply never arrives.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each pass runs the tasks queued on the main looper, then sleeps 20 ms so background
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static Intent waitForStart(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so the lambda stores the one it
        // finds in this one-slot array.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The screen that fillAccountForm or signIn last built, for a test that recreates it. */
    protected static ActivityController<? extends Activity> form;

    protected static CreateAccountActivity fillAccountForm(String email, String password, boolean agree) {
        // The launcher has opened the database before a user signs up, creating it on a new phone.
        new DDataSource(app()).open();
        // setup drives the activity through create, start and resume, and the controller is kept
        // in form.
        form = Robolectric.buildActivity(CreateAccountActivity.class).setup();
        CreateAccountActivity activity = (CreateAccountActivity) form.get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.agreeCheckBox)).setChecked(agree);
        activity.findViewById(R.id.signUpButton).performClick();
        return activity;
    }

    protected static SignInActivity signIn(String email, String password) {
        form = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity activity = (SignInActivity) form.get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.signInButton).performClick();
        return activity;
    }

    /** Opens the dictionaries list, which loads after a sign-in, or else runs its Synchronisation item. */
    protected static DictionariesActivity synchronise() {
        // Clearing old toasts means the wait below ends on the toast of this load, not an earlier
        // one.
        ShadowToast.reset();
        boolean loads = app().loadDictionariesFlag;
        DictionariesActivity activity = Robolectric.buildActivity(DictionariesActivity.class).setup().get();
        if (!loads) shadowOf(activity).clickMenuItem(R.id.options_menu_synchronisation);
        // Both the automatic load and the menu synchronisation end with a toast, which marks
        // completion.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    /** A context menu item as the list hands it over for the row at position. */
    protected static MenuItem contextItem(int id, int position) {
        // A bare RoboMenuItem has no menu info, so only the row position is supplied, as the
        // list's context menu would supply it.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    protected static void logIn(String user) {
        settings().setUserName(user);
        settings().setAlreadyLoggedIn(true);
        // Persists the values written just above.
        settings().saveSettings(app());
    }

    /** A dictionary with the given meaning types, stored as DictionaryEditorActivity stores it. */
    protected static Dictionary createDictionary(String title, String source, String destination, String... types) {
        DDataSource ds = new DDataSource(app());
        ds.open();
        Dictionary dictionary = new Dictionary();
        dictionary.setTitle(title);
        dictionary.setLangSource(source);
        dictionary.setLangDestination(destination);
        dictionary.setSource("");
        dictionary.setDestination("");
        // The dictionary is saved, given its types, then saved again.
        dictionary.save(ds);
        ArrayList<MeaningTypeItem> items = new ArrayList<>();
        for (String type : types) items.add(new MeaningTypeItem(0, type, 0));
        dictionary.saveMeanings(ds, items);
        dictionary.save(ds);
        ds.close();
        return dictionary;
    }

    /** A word with meanings per group: the destination first, then each meaning type in order. */
    protected static Word addWord(Dictionary dictionary, String text, String[]... groups) {
        DDataSource ds = new DDataSource(app());
        ds.open();
        Word word = new Word();
        word.setDictionaryId(dictionary.getId());
        word.setWord(text);
        word.setLearn(true);
        word.save(ds.getDatabase());
        // loadMeanings returns the destination group followed by each meaning type. Each group
        // passed here replaces that group's items, groups not passed keep what was loaded, and
        // passing more groups than exist throws.
        ArrayList<WordMeanings> meanings = ds.loadMeanings(dictionary, word);
        for (int g = 0; g < groups.length; g++) {
            meanings.get(g).meanings.clear();
            for (String meaning : groups[g]) meanings.get(g).meanings.add(new WordMeaningItem(0, meaning));
        }
        word.saveMeanings(ds, meanings);
        // Saved again so its word and meaning counts include the new word; DictionariesTest reads
        // these counts back.
        dictionary.save(ds);
        ds.close();
        return word;
    }

    protected static <T> T query(String sql, java.util.function.Function<android.database.Cursor, T> read) {
        DDataSource ds = new DDataSource(app());
        ds.open();
        android.database.Cursor c = ds.getDatabase().rawQuery(sql, null);
        try {
            // Positions on the first row, which single-value queries such as count read.
            c.moveToFirst();
            return read.apply(c);
        } finally {
            // The cursor and the source close even when read throws.
            c.close();
            ds.close();
        }
    }

    protected static long count(String table) {
        return query("SELECT count(*) FROM " + table, c -> c.getLong(0));
    }
}

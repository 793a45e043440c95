/*
 * Robolectric tests for the account screens against the stub backend. They cover the welcome
 * buttons and the create-account form's local checks. Sign-up results are tested too: success logs
 * in and opens the dictionaries, and a taken email is refused. Sign-in is covered through
 * validation, wrong credentials, an unreachable server and a good login, and resetting the user
 * from preferences clears everything. Network-backed clicks are awaited with idleUntil or
 * waitForStart, because replies arrive on the main looper, and AppTestCase resets the shared
 * static state after each test.
 */
package com.draribex.superwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.draribex.superwords.activities.CreateAccountActivity;
import com.draribex.superwords.api.security.LoginRequest;
import com.draribex.superwords.model.LoginCredentials;
import com.draribex.superwords.activities.DictionariesActivity;
import com.draribex.superwords.activities.PreferencesActivity;
import com.draribex.superwords.activities.SignInActivity;
import com.draribex.superwords.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTestCase {

    @Test
    public void welcomeLeadsToSignInAndCreateAccount() {
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // sign-up screen.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.signInButton).performClick();
        assertEquals(SignInActivity.class.getName(), className(shadowOf(welcome).getNextStartedActivity()));
        welcome.findViewById(R.id.signUpButton).performClick();
        assertEquals(CreateAccountActivity.class.getName(), className(shadowOf(welcome).getNextStartedActivity()));
    }

    @Test
    public void createAccountChecksItsInputBeforeSendingAnything() throws Exception {
        startServer();
        // Each row holds the email, the password and the expected message's resource name. The
        // last row is valid input with consent unchecked, since agree is false only for that row.
        String[][] forms = {{"", "pw", "Please_enter_email"}, {"not-an-email", "pw", "Email_is_wrong"},
                {"ann@example.com", "", "Please_enter_password"}, {"ann@example.com", "pw", "signupAgreeTheConsent"}};
        for (String[] form : forms) {
            CreateAccountActivity activity = fillAccountForm(form[0], form[1], !form[2].equals("signupAgreeTheConsent"));
            // Turns the resource name into its id so the toast can be compared with the localized
            // text.
            int message = app().getResources().getIdentifier(form[2], "string", app().getPackageName());
            assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast());
            // A rejected form leaves the button enabled for another try.
            assertTrue(activity.findViewById(R.id.signUpButton).isEnabled());
        }
        assertFalse(settings().isAlreadyLoggedIn());
        // Nothing reached the server: the account does not exist.
        assertEquals(DUtils.AUTH_ERROR_WRONG_USERNAME,
                new LoginRequest().request(new LoginCredentials("ann@example.com", "pw")).error_code);
    }

    @Test
    public void createAccountOpensTheDictionariesAndRefusesATakenEmail() throws Exception {
        startServer();
        // waitForStart returns once the dictionaries list is launched, so the sign-up round trip
        // has finished.
        CreateAccountActivity activity = fillAccountForm("ann@example.com", "secret", true);
        assertEquals(DictionariesActivity.class.getName(), className(waitForStart(activity)));
        assertTrue(settings().isAlreadyLoggedIn());
        assertEquals("ann@example.com", settings().getUserName());
        // Sign-up left a device token behind.
        assertFalse(DApplication.getDeviceToken().isEmpty());

        // The button is disabled while the request runs, so waiting for it to be re-enabled waits
        // for the server's refusal.
        CreateAccountActivity again = fillAccountForm("ann@example.com", "other", true);
        Button button = again.findViewById(R.id.signUpButton);
        idleUntil(button::isEnabled);
        assertEquals(app().getString(R.string.AUTH_ERROR_EMAIL_REGISTERED), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInChecksInputAndCredentials() throws Exception {
        startServer();
        // Creates the account on the stub server first, so sign-in has a user to check.
        waitForStart(fillAccountForm("bob@example.com", "right", true));

        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Button button = activity.findViewById(R.id.signInButton);
        // Empty fields are reported in order: the email first, then the password.
        button.performClick();
        assertEquals(app().getString(R.string.Please_enter_email_or_username), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.email)).setText("bob@example.com");
        button.performClick();
        assertEquals(app().getString(R.string.Please_enter_password), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.password)).setText("wrong");
        button.performClick();
        // Disabled immediately after the click, while the request is in flight.
        assertFalse(button.isEnabled());
        idleUntil(button::isEnabled);
        assertEquals(app().getString(R.string.AUTH_ERROR_WRONG_CREDENTIALS), ShadowToast.getTextOfLatestToast());
        // A failed sign-in opens no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no answer from the server the form can be sent again.
        System.setProperty("superwords.api", "http://127.0.0.1:1/api/");
        button.performClick();
        idleUntil(button::isEnabled);
        assertEquals(app().getString(R.string.Unknown_error), ShadowToast.getTextOfLatestToast());
        // Points back at the stub so the final attempt reaches it.
        System.setProperty("superwords.api", server.getApiUrl());

        ((EditText) activity.findViewById(R.id.password)).setText("right");
        button.performClick();
        Intent opened = waitForStart(activity);
        assertEquals(DictionariesActivity.class.getName(), className(opened));
        // The list replaces the sign-in screens behind it.
        int replace = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(replace, opened.getFlags() & replace);
        // After sign-in the flag is set, so the list loads dictionaries when it opens; synchronise
        // relies on this.
        assertTrue(app().loadDictionariesFlag);
        assertEquals("bob@example.com", settings().getUserName());
    }

    @Test
    public void resettingTheUserClearsEverythingAndReturnsToWelcome() {
        // Puts something to clear into each place the reset touches: the settings, the device
        // token, the session key and a dictionary row.
        logIn("carol@example.com");
        app().setDeviceToken("token");
        DApplication.SESSION_KEY = "session";
        createDictionary("Mine", "en", "de");
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Preference user = activity.findPreference("user_name");
        // Calls the preference's listener directly, which opens the confirmation dialog.
        user.getOnPreferenceClickListener().onPreferenceClick(user);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(WelcomeActivity.class.getName(), className(waitForStart(activity)));
        assertEquals("", settings().getUserName());
        assertFalse(settings().isAlreadyLoggedIn());
        assertEquals("", DApplication.getDeviceToken());
        assertEquals("", DApplication.SESSION_KEY);
        // The local dictionaries are deleted as well, not only the account data.
        assertEquals(0, count("dictionaries"));
    }
}

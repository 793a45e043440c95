/*
 * Sends account creation and sign-in calls to the stub server from startServer and checks the
 * DUtils error code returned for each case. createAccount calls the request task's doInBackground
 * directly, so each call runs on the test thread. The first account created must exist before the
 * duplicate checks, the sign-in checks and the device-token checks that follow.
 */
package com.draribex.superwords.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draribex.superwords.AppTestCase;
import com.draribex.superwords.DUtils;
import com.draribex.superwords.api.security.LoginRequest;
import com.draribex.superwords.model.CreateAccountRequestMessage;
import com.draribex.superwords.model.CreateAccountResponseMessage;
import com.draribex.superwords.model.LoginCredentials;

import org.junit.Test;

/** The stub backend answers the app's account calls with the app's error codes. */
public class ServerErrorsTest extends AppTestCase {

    private static CreateAccountResponseMessage createAccount(String email, String username) {
        CreateAccountRequestMessage message = new CreateAccountRequestMessage();
        message.email = email;
        message.password = "pw";
        message.username = username;
        message.lang = "en";
        // Calling doInBackground directly skips the async task machinery and returns the response
        // synchronously.
        return new CreateAccountActivity.CreateAccountRequest(null).doInBackground(message);
    }

    private static int signInError(String login, String password) throws Exception {
        return new LoginRequest().request(new LoginCredentials(login, password)).error_code;
    }

    @Test
    public void accountCallsAnswerWithTheAppsErrorCodes() throws Exception {
        startServer();
        CreateAccountResponseMessage created = createAccount("ivy@example.com", "ivy");
        assertTrue(created.success);
        assertEquals(DUtils.AUTH_ERROR_NOT_ENOUGH_ARGUMENTS, createAccount("", "x").error_code);
        assertEquals(DUtils.AUTH_ERROR_WRONG_EMAIL, createAccount("ivy.example.com", "x").error_code);
        // The email check ignores case, so the capitalised address collides with the existing one.
        assertEquals(DUtils.AUTH_ERROR_EMAIL_REGISTERED, createAccount("IVY@example.com", "y").error_code);
        assertEquals(DUtils.AUTH_ERROR_USERNAME_REGISTERED, createAccount("other@example.com", "ivy").error_code);

        // A blank password is rejected before the user is looked up.
        assertEquals(DUtils.AUTH_ERROR_CREDENTIALS_REQUIRED, signInError("ivy", ""));
        assertEquals(DUtils.AUTH_ERROR_WRONG_USERNAME, signInError("nobody", "pw"));
        assertEquals(DUtils.AUTH_ERROR_WRONG_CREDENTIALS, signInError("ivy", "bad"));
        assertTrue(new LoginRequest().request(new LoginCredentials("ivy", "pw")).success);

        try {
            DUtils.requestServer("get_serialnum/", null, "unknown-device");
            // The assertion throws an AssertionError, which the Exception catch below does not
            // catch, so the test fails if no exception was thrown.
            assertFalse("an unknown device must be refused", true);
        } catch (Exception e) {
            // requestServer reports a refused call as an exception whose message is "api error
            // code " followed by the code.
            assertEquals("api error code " + DUtils.AUTH_ERROR_WRONG_DEVICE_TOKEN, e.getMessage());
        }
        // The device token from the created account is accepted, and its serial number starts at
        // 0.
        assertEquals(0, DUtils.requestServer("get_serialnum/", null, created.device_token).getInt("serialnum"));
    }
}

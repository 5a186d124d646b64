package com.jallatec.smartaiedu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import host.FacebookLoginScreen;
import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.jallatec.smartaiedu.Ui.click;
import static com.jallatec.smartaiedu.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1–7, 21, 23 and 27: launch routing, tour, sign-in, account and session rules. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearAccounts() {
        System.clearProperty("stub.google.account");
        System.clearProperty("stub.facebook.account");
    }

    /** Launches a fresh install and skips the tour, as a new user does: the login screen. */
    static LoginActivity loginScreen() {
        Activity tour = Host.launch();
        click(tour, R.id.buttonSkip);
        return Host.next();
    }

    private static void chooseLevel(Activity screen, int position) {
        Spinner spinner = screen.findViewById(R.id.spinnerLevel);
        Host.await(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        spinner.setSelection(position);
    }

    @Test
    public void launchRoutesEachKindOfUserToTheirScreen() throws Exception {
        Activity tour = Host.launch();
        assertTrue(tour instanceof OnboardingActivity);
        click(tour, R.id.buttonSkip);
        assertTrue(Host.next() instanceof LoginActivity);
        assertTrue(Host.launch() instanceof LoginActivity);

        Session.login(context, new JSONObject().put("token", "t").put("user", new JSONObject().put("name", "ক")));
        assertTrue(Host.launch() instanceof EmailActivity);

        String email = Server.email("Routing");
        Server.signIn(Server.registered("Routing", email));
        String first = Server.code(email, "verify");
        Activity otp = Host.launch();
        assertTrue(otp instanceof OtpActivity);
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotEquals(first, Server.code(email, "verify"));

        Server.signIn(Server.verified("Routing"));
        assertTrue(Host.launch() instanceof MainActivity);
    }

    @Test
    public void tourMovesByNextBackAndSwipeAndFinishingOpensLogin() {
        OnboardingActivity tour = (OnboardingActivity) Host.launch();
        TextView title = tour.findViewById(R.id.textTitle);
        ViewGroup dots = tour.findViewById(R.id.dots);
        assertEquals(4, dots.getChildCount());
        assertEquals(tour.getString(R.string.onboarding_title_1), title.getText().toString());
        click(tour, R.id.buttonNext);
        Host.pass(400);
        assertEquals(tour.getString(R.string.onboarding_title_2), title.getText().toString());
        tour.getOnBackPressedDispatcher().onBackPressed();
        Host.pass(400);
        assertEquals(tour.getString(R.string.onboarding_title_1), title.getText().toString());
        swipe(tour, -3000);
        swipe(tour, -3000);
        swipe(tour, -3000);
        assertEquals(tour.getString(R.string.onboarding_title_4), title.getText().toString());
        assertFalse(tour.findViewById(R.id.buttonSkip).isEnabled());
        click(tour, R.id.buttonNext);
        assertTrue(Host.next() instanceof LoginActivity);
        assertTrue(OnboardingActivity.isSeen(context));
    }

    private static void swipe(Activity screen, float velocityX) {
        long now = android.os.SystemClock.uptimeMillis();
        View root = screen.getWindow().getDecorView();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, 400, 400, 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, 2, 400 + velocityX / 100, 400, 0));
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, 1, 400 + velocityX / 50, 400, 0));
        Host.pass(400);
    }

    @Test
    public void loginOpensMainAndShowsTheServersOrTheAppsError() throws Exception {
        JSONObject user = Server.verified("Login User");
        LoginActivity login = loginScreen();
        click(login, R.id.buttonLogin);
        assertEquals("ইমেইল ও পাসওয়ার্ড লিখুন", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());

        type(login, R.id.inputEmail, user.getJSONObject("user").getString("email"));
        type(login, R.id.inputPassword, "wrong-password");
        click(login, R.id.buttonLogin);
        Host.await(() -> login.findViewById(R.id.buttonLogin).isEnabled());
        assertFalse(ShadowToast.getTextOfLatestToast().contains("ইমেইল ও পাসওয়ার্ড লিখুন"));
        assertFalse(Session.isLoggedIn(login));

        type(login, R.id.inputPassword, "secret1");
        click(login, R.id.buttonLogin);
        assertTrue(Host.next() instanceof MainActivity);
        assertEquals("Login User", Session.name(context));
    }

    @Test
    public void registerThenTheMailedCodeVerifiesAndOpensMain() throws Exception {
        LoginActivity login = loginScreen();
        click(login, R.id.buttonRegister);
        RegisterActivity register = Host.next();
        chooseLevel(register, 1);
        String email = Server.email("New Student");
        type(register, R.id.inputName, "New Student");
        type(register, R.id.inputEmail, email);
        type(register, R.id.inputPhone, "01711111111");
        type(register, R.id.inputPassword, "secret1");
        click(register, R.id.buttonRegister);
        OtpActivity otp = Host.next();
        assertFalse(Session.emailVerified(context));
        type(otp, R.id.inputCode, Server.code(email, "verify"));
        Host.pass(1000);
        assertTrue(Host.next() instanceof MainActivity);
        assertTrue(Session.emailVerified(context));
    }

    @Test
    public void otpBoxesShowDigitsAutoVerifyAndAWrongCodeShakesAndClears() throws Exception {
        String email = Server.email("Otp User");
        Server.signIn(Server.registered("Otp User", email));
        OtpActivity otp = (OtpActivity) Host.launch();
        ViewGroup boxes = otp.findViewById(R.id.otpBoxes);
        TextView status = otp.findViewById(R.id.textStatus);
        EditText input = otp.findViewById(R.id.inputCode);
        input.setText("12");
        assertEquals("1", ((TextView) boxes.getChildAt(0)).getText().toString());
        assertEquals("", ((TextView) boxes.getChildAt(2)).getText().toString());

        click(otp, R.id.buttonVerify);
        assertEquals("৬ সংখ্যার কোডটি লিখুন", status.getText().toString());
        assertEquals("12", input.getText().toString());

        String right = Server.code(email, "verify");
        input.setText(right.equals("000000") ? "111111" : "000000");
        Host.await(() -> otp.findViewById(R.id.buttonVerify).isEnabled());
        String error = status.getText().toString();
        assertFalse(error.isEmpty());
        Host.pass(600);
        assertEquals("", input.getText().toString());
        assertEquals(error, status.getText().toString());

        input.setText(right);
        Host.await(() -> status.getText().toString().contains("✓"));
        Host.pass(1000);
        assertTrue(Host.next() instanceof MainActivity);
    }

    @Test
    public void resendWaitsForTheCountdownAndChangeEmailMailsTheNewAddress() throws Exception {
        String email = Server.email("Resend User");
        Server.signIn(Server.registered("Resend User", email));
        OtpActivity otp = (OtpActivity) Host.launch();
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        String sent = Server.code(email, "verify");
        View resend = otp.findViewById(R.id.buttonResend);
        assertFalse(resend.isEnabled());
        Host.pass(61_000);
        assertTrue(resend.isEnabled());
        click(otp, R.id.buttonResend);
        Host.await(() -> !resend.isEnabled() && !sent.equals(code(email)));

        click(otp, R.id.buttonChangeEmail);
        EmailActivity change = Host.next();
        String newEmail = Server.email("Changed");
        type(change, R.id.inputEmail, newEmail);
        click(change, R.id.buttonSend);
        OtpActivity again = Host.next();
        assertEquals(newEmail, Session.email(context));
        type(again, R.id.inputCode, Server.code(newEmail, "verify"));
        Host.pass(1000);
        assertTrue(Host.next() instanceof MainActivity);
    }

    private static String code(String email) {
        try {
            return Server.code(email, "verify");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void googleSignInOfANewIdentityFinishesTheProfileThenKnownOneGoesStraightIn() {
        System.setProperty("stub.google.account", "Google Student <" + Server.email("google") + ">");
        LoginActivity login = loginScreen();
        View button = login.findViewById(R.id.buttonGoogle);
        Host.await(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        SocialProfileActivity profile = Host.next();
        assertTrue(((TextView) profile.findViewById(R.id.textWho)).getText().toString().contains("Google Student"));
        chooseLevel(profile, 0);
        type(profile, R.id.inputPhone, "01722222222");
        click(profile, R.id.buttonDone);
        assertTrue(Host.next() instanceof MainActivity);
        assertEquals("Google Student", Session.name(context));

        Session.clear(context);
        LoginActivity again = (LoginActivity) Host.launch();
        View google = again.findViewById(R.id.buttonGoogle);
        Host.await(() -> google.getVisibility() == View.VISIBLE);
        google.performClick();
        assertTrue(Host.next() instanceof MainActivity);
    }

    @Test
    public void facebookSignInGoesThroughTheSdksLoginScreen() {
        System.setProperty("stub.facebook.account", "Facebook Student <" + Server.email("facebook") + ">");
        LoginActivity login = loginScreen();
        View button = login.findViewById(R.id.buttonFacebook);
        Host.await(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        assertTrue(FacebookLoginScreen.answer(login));
        assertTrue(Host.next() instanceof SocialProfileActivity);
    }

    @Test
    public void socialButtonsBlockASecondTapWhileOneIsPendingAndACancelFreesThem() {
        LoginActivity login = loginScreen();
        View facebook = login.findViewById(R.id.buttonFacebook);
        Host.await(() -> facebook.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.socialButtons).getVisibility());
        facebook.performClick();
        facebook.performClick();
        assertTrue(FacebookLoginScreen.answer(login));
        assertFalse(FacebookLoginScreen.answer(login));
        facebook.performClick();
        assertTrue(FacebookLoginScreen.answer(login));
    }

    @Test
    public void logoutClearsTheSessionEndsTheTokenAndOpensLogin() throws Exception {
        JSONObject user = Server.signIn(Server.verified("Leaver"));
        MainActivity main = (MainActivity) Host.launch();
        click(main, R.id.menuLogout);
        assertTrue(Host.next() instanceof LoginActivity);
        assertFalse(Session.isLoggedIn(context));
        Host.await(() -> {
            try {
                return !Server.call("GET", "profile.php", user.getString("token"), null).optBoolean("success");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void deleteAccountNeedsTheMailedCodeAndAConfirmThenTheLoginFails() throws Exception {
        JSONObject user = Server.signIn(Server.verified("Deleter"));
        String email = user.getJSONObject("user").getString("email");
        MainActivity main = (MainActivity) Host.launch();
        click(main, R.id.menuProfile);
        Host.pass(500);
        main.findViewById(R.id.buttonDeleteAccount).performClick();
        OtpActivity otp = Host.next();
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        type(otp, R.id.inputCode, Server.code(email, "delete"));
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Ui.press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(otp.isFinishing());
        assertTrue(Server.call("POST", "login.php", null, new JSONObject().put("email", email)
                .put("password", "secret1")).optBoolean("success"));

        main.findViewById(R.id.buttonDeleteAccount).performClick();
        OtpActivity again = Host.next();
        Host.await(() -> {
            try {
                return !Server.code(email, "delete").isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        Dialog before = ShadowDialog.getLatestDialog();
        type(again, R.id.inputCode, Server.code(email, "delete"));
        Host.await(() -> ShadowDialog.getLatestDialog() != before);
        Ui.press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.next() instanceof LoginActivity);
        assertFalse(Session.isLoggedIn(context));
        assertFalse(Server.call("POST", "login.php", null, new JSONObject().put("email", email)
                .put("password", "secret1")).optBoolean("success"));
    }

    @Test
    public void backAtTheRootBeforeSignInAsksToExitAndLeaveClosesTheApp() {
        LoginActivity login = loginScreen();
        assertTrue(login.isTaskRoot());
        login.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.buttonStay).performClick();
        assertFalse(exit.isShowing());
        assertFalse(login.isFinishing());

        login.getOnBackPressedDispatcher().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLeave).performClick();
        Host.pass(500);
        assertTrue(login.isFinishing());
    }

    @Test
    public void aRevokedTokenOpensLoginAndAStaleVerifiedFlagGoesBackToVerification() throws Exception {
        JSONObject user = Server.signIn(Server.verified("Revoked"));
        Server.call("POST", "logout.php", user.getString("token"), new JSONObject());
        String[] error = new String[1];
        Api.get(context, "home.php", new Api.Callback() {
            @Override public void onSuccess(JSONObject json) { }
            @Override public void onError(String message) { error[0] = message; }
        });
        Host.await(() -> error[0] != null);
        assertFalse(Session.isLoggedIn(context));
        assertTrue(Host.next() instanceof LoginActivity);

        String email = Server.email("Stale");
        JSONObject data = Server.registered("Stale", email);
        Server.signIn(data);
        Session.setEmailVerified(context, true);
        error[0] = null;
        Api.get(context, "home.php", new Api.Callback() {
            @Override public void onSuccess(JSONObject json) { }
            @Override public void onError(String message) { error[0] = message; }
        });
        Host.await(() -> error[0] != null);
        assertFalse(Session.emailVerified(context));
        assertTrue(Session.isLoggedIn(context));
        MainActivity restarted = Host.next();
        assertTrue(restarted.isFinishing());
        assertTrue(Host.next() instanceof OtpActivity);
    }

    @Test
    public void aFailedCallWithoutASessionOnlyReportsTheError() {
        String[] error = new String[1];
        Api.get(context, "profile.php", new Api.Callback() {
            @Override public void onSuccess(JSONObject json) { }
            @Override public void onError(String message) { error[0] = message; }
        });
        Host.await(() -> error[0] != null);
        assertFalse(error[0].isEmpty());
        assertEquals(null, shadowOf((android.app.Application) context).peekNextStartedActivity());
    }
}

/*
 * Stand-in for the Facebook login screen that the Facebook SDK opens (FacebookActivity and the
 * web page behind it): it answers the login that the SDK started with a successful login for the
 * account that the setting stub.facebook.account names ("Name <email>"), or a cancel when it
 * names none.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public final class FacebookLoginScreen {

    private FacebookLoginScreen() {
    }

    /** Answers the login screen that activity started; false when it started none. */
    public static boolean answer(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        if (started == null || started.intent.getComponent() == null
                || !FacebookActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            return false;
        }
        shadow.getNextStartedActivityForResult();
        if (started.intent.filterEquals(shadow.peekNextStartedActivity())) shadow.getNextStartedActivity();
        Bundle extras = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY);
        extras.setClassLoader(LoginClient.Request.class.getClassLoader());
        LoginClient.Request request = extras.getParcelable(LoginFragment.EXTRA_REQUEST);
        String[] account = SignInToken.account("stub.facebook.account");
        LoginClient.Result result;
        if (account == null) {
            result = LoginClient.Result.createCancelResult(request, "cancelled");
        } else {
            AccessToken token = new AccessToken(SignInToken.issue("facebook", account[0], account[1]),
                    FacebookSdk.getApplicationId(), "facebook:" + account[1], request.getPermissions(),
                    null, null, AccessTokenSource.WEB_VIEW, null, null, null);
            result = LoginClient.Result.createTokenResult(request, token);
        }
        shadow.receiveResult(started.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, result));
        return true;
    }
}

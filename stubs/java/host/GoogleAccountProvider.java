/*
 * Stand-in for the device's Google account provider. Credential Manager finds it through
 * stubs/host-manifest.xml (its pre-Android-14 path) and it answers a sign-in with a Google ID
 * token credential for the account that the setting stub.google.account names ("Name <email>");
 * with no account named, the user has none to offer.
 */
package host;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public class GoogleAccountProvider implements CredentialProvider {

    public GoogleAccountProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        // This is a fixed true, so Credential Manager always treats this provider as present.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                                Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // The request and the signal are ignored, so every sign-in gets the named account's ID
        // token, where Google's provider answers according to the requested options.
        String[] account = SignInToken.account("stub.google.account");
        if (account == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("no Google account")));
            return;
        }
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(account[1])
                .setDisplayName(account[0])
                .setIdToken(SignInToken.issue("google", account[0], account[1]))
                .build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
                                   Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Every create request fails as unsupported, and clearing below only reports success.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("stand-in")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}

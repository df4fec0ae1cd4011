/*
 * GoogleSignInStub: stands in for Google's sign-in provider behind androidx Credential Manager (not
 * Google's code; Google's service is not rebuilt). It answers the app's GetCredentialRequest with a
 * Google id-token credential for the account the run names: system property stubs.google.account
 * (an e-mail; display name from stubs.google.name). With no account named it answers "no
 * credential", as a phone without a Google account does. The id token is an unsigned JWT whose
 * payload carries sub (derived from the e-mail), email and name; the store stand-in reads its sub.
 * Joined under Robolectric by registerIn(activity): a service whose meta-data names this class as
 * the androidx.credentials provider, the way Google's play-services provider declares itself.
 */
import android.app.Activity;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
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
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

public class GoogleSignInStub implements CredentialProvider {
    public GoogleSignInStub(Context context) {}

    /**
     * Declares this class as the app's credential provider in Robolectric's package manager and takes
     * away the platform credential service (Robolectric has nothing behind it), so androidx falls
     * back to the declared provider as it does on phones without one.
     */
    public static void registerIn(Activity activity) {
        Context context = activity.getApplicationContext();
        ShadowContextImpl base = Shadow.extract(activity.getBaseContext());
        base.removeSystemService(Context.CREDENTIAL_SERVICE);
        ServiceInfo service = new ServiceInfo();
        service.name = "GoogleSignInStubService";
        service.packageName = context.getPackageName();
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStub.class.getName());
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateService(service);
    }

    @Override public boolean isAvailableOnDevice() { return true; }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String email = System.getProperty("stubs.google.account", "");
        if (!email.contains("@")) {
            executor.execute(() -> callback.onError(new NoCredentialException("no Google account on this device")));
            return;
        }
        String name = System.getProperty("stubs.google.name", email.substring(0, email.indexOf('@')));
        String sub = DeviceStub.sha256Hex(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).substring(0, 21);
        String payload = DeviceStub.toJson(DeviceStub.m("sub", sub, "email", email, "name", name));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".stub";
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
            .setId(email).setIdToken(idToken).setDisplayName(name).build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("not offered")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}

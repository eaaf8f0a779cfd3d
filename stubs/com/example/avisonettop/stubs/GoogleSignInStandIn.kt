// Stand-in for Google's sign-in service (a sign-in service is not rebuilt here). androidx.credentials finds
// it as the device's credential provider (stubs/AndroidManifest.xml, merged into the test manifest; see
// installOn) and
// it answers a Google ID token request for the stand-in client id with a token for `account`, which the
// API stand-in's google_mobile_login accepts.
package com.example.avisonettop.stubs

import android.app.Activity
import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    companion object {
        const val CLIENT_ID = "stand-in-client.apps.googleusercontent.com"
        private const val PREFIX = "stand-in-google:"

        /** The Google account that signs in on this device. */
        var account = "ana@avisonet.cl"

        /**
         * Robolectric's framework credential service answers no request. Taking it from the activity makes
         * androidx.credentials turn to the provider its manifest lists: this stand-in.
         */
        fun installOn(activity: Activity) = Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)

        fun emailOf(idToken: String): String? = idToken.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.takeIf { "@" in it }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            if (option?.serverClientId != CLIENT_ID) callback.onError(NoCredentialException("Sin cuenta de Google para este cliente"))
            else callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(account).setIdToken(PREFIX + account).build()))
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) = executor.execute { callback.onResult(null) }
}

/*
 * Hands the system a binder for an authenticator that never creates or changes an account.
 * onCreate builds the authenticator once, and onBind returns its binder to each caller. Adding an
 * account and confirming credentials return null; every other request throws
 * UnsupportedOperationException.
 */
package cat.ereza.properbusbcn.utils;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Serves the authenticator of the dummy account (type cat.ereza.properbusbcn.account) that the
 * sync adapter runs under. The account has no credentials, so the authenticator does nothing.
 */
public class AuthenticatorService extends Service {

    /**
     * Built in onCreate, which the system runs before onBind, so onBind always finds it set.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This binder from AbstractAccountAuthenticator is what the account manager talks to.
        return authenticator.getIBinder();
    }

    /**
     * Stub authenticator: no account can be added, confirmed or updated through it.
     */
    private static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Requests with nothing behind them throw instead of returning a Bundle.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // Returns null without using the response, so no account is added through this path.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            // Same as addAccount: nothing is checked and null is returned.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            // The account has no tokens, so a token request fails at once.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}

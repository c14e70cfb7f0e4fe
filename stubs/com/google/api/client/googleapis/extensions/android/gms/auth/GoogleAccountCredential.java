// Stand-in for google-api-client-android's GoogleAccountCredential (sign-in, not rebuilt here): only
// the members the Drive screens call. As the requests' initializer it points each request at the local
// Drive stand-in when the system property drive.standin.url is set.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer, HttpExecuteInterceptor {
    /** The account whose Drive the requests reach; the stand-in server keeps one Drive. */
    private Account selectedAccount;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(this);
    }

    @Override
    public void intercept(HttpRequest request) {
        String standIn = System.getProperty("drive.standin.url");
        if (standIn != null) {
            GenericUrl target = new GenericUrl(standIn);
            request.getUrl().setScheme(target.getScheme());
            request.getUrl().setHost(target.getHost());
            request.getUrl().setPort(target.getPort());
        }
    }
}

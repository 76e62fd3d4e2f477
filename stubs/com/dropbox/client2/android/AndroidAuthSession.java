// Stand-in for com.dropbox.client2.android.AndroidAuthSession, the Android sign-in part of the old
// Dropbox SDK; org.syncloud:dropbox-client:1.5.3 holds the rest of com.dropbox.client2 but not this.
// It is a Session of that jar (extends its AbstractSession) that signs requests with an OAuth 2
// bearer token. The OAuth 2 web flow is not run: startOAuth2Authentication takes the token that the
// run sets in the system property "dropbox.oauth2.token" (none set: the authentication does not
// succeed). The API, content and web server names default to the real service and can be replaced
// with the system properties "dropbox.api.server", "dropbox.content.server", "dropbox.web.server".
// The SDK always asks for https://<server>:443; with the system property "dropbox.http.port" set,
// this session's HttpClient sends those requests over plain HTTP to that port of the server instead
// (for a local replacement server such as cloudstandin.CloudStandIn).
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public class AndroidAuthSession extends AbstractSession {

    private String mOAuth2AccessToken = null;
    /**
     * Token of the last started authentication; static like the SDK's sign-in activity result, so
     * any session built afterwards sees it.
     */
    private static String sAuthResult = null;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        super(appKeyPair, AccessType.DROPBOX);
    }

    /**
     * The context is ignored in this stub: the SDK uses it to start its sign-in activity, while
     * this only reads the token property, so no screen is shown.
     */
    public void startOAuth2Authentication(Context context) {
        sAuthResult = System.getProperty("dropbox.oauth2.token");
    }

    public boolean authenticationSuccessful() {
        return sAuthResult != null && sAuthResult.length() > 0;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (!authenticationSuccessful()) {
            throw new IllegalStateException("Authentication was not successful.");
        }
        setOAuth2AccessToken(sAuthResult);
        sAuthResult = null;
    }

    public void setOAuth2AccessToken(String accessToken) {
        mOAuth2AccessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return mOAuth2AccessToken;
    }

    @Override
    public boolean isLinked() {
        return mOAuth2AccessToken != null || super.isLinked();
    }

    @Override
    public void unlink() {
        mOAuth2AccessToken = null;
        super.unlink();
    }

    @Override
    public void sign(HttpRequest request) {
        if (mOAuth2AccessToken != null) {
            request.addHeader("Authorization", "Bearer " + mOAuth2AccessToken);
        } else {
            super.sign(request);
        }
    }

    @Override
    public String getAPIServer() {
        return System.getProperty("dropbox.api.server", super.getAPIServer());
    }

    @Override
    public String getContentServer() {
        return System.getProperty("dropbox.content.server", super.getContentServer());
    }

    @Override
    public String getWebServer() {
        return System.getProperty("dropbox.web.server", super.getWebServer());
    }

    @Override
    public synchronized HttpClient getHttpClient() {
        HttpClient client = super.getHttpClient();
        final String port = System.getProperty("dropbox.http.port");
        if (port != null && client instanceof AbstractHttpClient) {
            ((AbstractHttpClient) client).setRoutePlanner(new HttpRoutePlanner() {
                @Override
                public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
                    return new HttpRoute(new HttpHost(target.getHostName(), Integer.parseInt(port), "http"));
                }
            });
        }
        return client;
    }
}

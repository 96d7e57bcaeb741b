/*
 * Holds one process-wide Dropbox client built from an access token; init must run before
 * getClient, which throws IllegalStateException until then.
 */
package com.melromex.equitrace;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        // Only the first call builds the client; later calls, even with another token, keep the
        // existing one.
        if (sDbxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("EquiTrace")
                    .withHttpRequestor(new OkHttp3Requestor(DropboxHosts.okHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken, DropboxHosts.host());
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

}

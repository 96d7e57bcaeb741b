package com.melromex.equitrace;

import android.net.Uri;

import com.dropbox.core.DbxHost;
import com.dropbox.core.http.OkHttp3Requestor;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Where the Dropbox client sends its requests. By default these are Dropbox's own hosts. The
 * setting "equitrace.dropbox.url" (a system property holding a base URL such as
 * "http://host:port/dropbox/") points every Dropbox host (api, content, web, notify) at that
 * server instead. The SDK always builds "https://<host>/2/..." without a port, so requests for that
 * host are sent with the setting's scheme and port, under the setting's path.
 */
public final class DropboxHosts {

    public static final String URL_PROPERTY = "equitrace.dropbox.url";

    private DropboxHosts() {
    }

    private static Uri configuredUrl() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        return uri.getHost() != null ? uri : null;
    }

    public static DbxHost host() {
        Uri uri = configuredUrl();
        if (uri == null) {
            return DbxHost.DEFAULT;
        }
        String host = uri.getHost();
        return new DbxHost(host, host, host, host);
    }

    /**
     * The HTTP client for the Dropbox SDK's requestor.
     */
    public static OkHttpClient okHttpClient() {
        OkHttpClient.Builder builder = OkHttp3Requestor.defaultOkHttpClientBuilder();
        Uri uri = configuredUrl();
        if (uri != null) {
            final String host = uri.getHost();
            final String scheme = "http".equalsIgnoreCase(uri.getScheme()) ? "http" : "https";
            final int port = uri.getPort() > 0 ? uri.getPort() : ("http".equals(scheme) ? 80 : 443);
            String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
            final String prefix = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                HttpUrl url = request.url();
                if (url.host().equalsIgnoreCase(host)) {
                    HttpUrl target = url.newBuilder().scheme(scheme).port(port)
                            .encodedPath(prefix + url.encodedPath()).build();
                    request = request.newBuilder().url(target).build();
                }
                return chain.proceed(request);
            });
        }
        return builder.build();
    }
}

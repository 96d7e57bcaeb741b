/*
 * Lets Picasso load thumbnails of Dropbox files. buildPicassoUri turns a file's display path into
 * a URI with the dropbox scheme and host. Picasso calls canHandleRequest to check that both parts
 * match, and then calls load. load takes the path back out of the URI, asks the Dropbox client
 * given at construction for a 64x64 JPEG thumbnail of it, and hands the download stream to
 * Picasso.
 */
package com.melromex.equitrace;

import android.net.Uri;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Lets Picasso load thumbnails of Dropbox files. A file is asked for with the URI from
 * buildPicassoUri ("dropbox://dropbox/<path>"), and the thumbnail is fetched with the Dropbox
 * client.
 */
public class FileThumbnailRequestHandler extends RequestHandler {

    private static final String SCHEME = "dropbox";
    private static final String HOST = "dropbox";

    private final DbxClientV2 mDbxClient;

    public FileThumbnailRequestHandler(DbxClientV2 dbxClient) {
        mDbxClient = dbxClient;
    }

    /**
     * The Picasso URI for a Dropbox file's thumbnail.
     */
    public static Uri buildPicassoUri(FileMetadata file) {
        return new Uri.Builder()
                .scheme(SCHEME)
                .authority(HOST)
                .path(file.getPathDisplay())
                .build();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Both scheme and host must match, so any other URI is left to Picasso's other request
        // handlers.
        return SCHEME.equals(data.uri.getScheme()) && HOST.equals(data.uri.getHost());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            DbxDownloader<FileMetadata> downloader = mDbxClient.files()
                    .getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W64H64)
                    .start();
            // The stream is handed over unread, and marked as a network load because the bytes
            // come from the Dropbox API.
            return new Result(downloader.getInputStream(), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            // Wrapping the Dropbox error lets it leave through the IOException that load is
            // declared to throw.
            throw new IOException(e);
        }
    }
}

/*
 * Holds one process-wide Picasso instance: init builds it with an OkHttp downloader plus a
 * FileThumbnailRequestHandler bound to the given Dropbox client, and getPicasso returns null until
 * init has run.
 */
package com.melromex.equitrace;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class PicassoClient
{
    private static Picasso sPicasso;

    public static void init(Context context, DbxClientV2 dbxClient)
    {
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(new OkHttpDownloader(context)).addRequestHandler(new FileThumbnailRequestHandler(dbxClient));
        sPicasso = builder.build();
    }

    public static Picasso getPicasso()
    {
        return sPicasso;
    }
}

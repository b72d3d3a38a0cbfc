/*
 * Parses a JSON array of image URLs and downloads them into Picasso's cache one at a time.
 * prefetchImages reports the count through onInitialize, then fetch calls itself from each success
 * callback until the index reaches the length. The caller gets onImageDownloaded for each image
 * and then onCompletion, or onError for an unreadable list or for the first failed download, which
 * ends the chain.
 */
package com.lanravo.util;

import android.content.Context;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import javax.inject.Inject;

/**
 * Fetches the images of the prefetch list into Picasso's cache, one after another.
 */
public class ImagePrefetcher {

    public interface Callback {
        void onInitialize(int totalImageCount);

        void onImageDownloaded();

        void onCompletion();

        void onError(Exception exception);
    }

    @Inject
    public ImagePrefetcher() {
    }

    /**
     * @param json a JSON array of image URLs; an unreadable or missing list ends in onError
     */
    public void prefetchImages(String json, Context context, Callback callback) {
        JSONArray urls;
        try {
            // A null list is parsed as an empty string, which JSONArray rejects, so it reaches
            // onError instead of counting as zero images.
            urls = new JSONArray(json == null ? "" : json);
        } catch (JSONException e) {
            callback.onError(e);
            return;
        }
        callback.onInitialize(urls.length());
        fetch(urls, 0, callback);
    }

    private void fetch(final JSONArray urls, final int index, final Callback callback) {
        // An empty array completes at once, right after onInitialize(0).
        if (index == urls.length()) {
            callback.onCompletion();
            return;
        }
        Picasso.get().load(urls.optString(index)).fetch(new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                callback.onImageDownloaded();
                fetch(urls, index + 1, callback);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }
}

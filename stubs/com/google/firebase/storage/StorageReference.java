/* Stands in for Firebase Storage's StorageReference (not served): the URL of one stored file. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorageReference {
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(url + "/" + pathString);
    }

    /** Succeeds only for a file that storage holds. */
    public Task<Uri> getDownloadUrl() {
        return new Task<>(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new FileNotFoundException(url);
                return Uri.parse(url);
            } finally {
                connection.disconnect();
            }
        });
    }

    @Override
    public String toString() {
        return url;
    }
}

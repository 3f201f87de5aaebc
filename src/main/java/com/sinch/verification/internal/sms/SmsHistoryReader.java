/*
 * Queries a content URI for rows dated after a given time and returns their bodies, oldest first.
 * Query and read failures are logged through the callback rather than thrown. The result is the
 * bodies collected so far, so callers always get a non-null list, possibly empty.
 */
package com.sinch.verification.internal.sms;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.sinch.core.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * A history reader that retrieves a part of the SMS history.
 */
final class SmsHistoryReader {

    private Callback logger;
    private ContentResolver resolver;
    private Uri uri;

    public SmsHistoryReader(Callback logger, ContentResolver resolver, Uri uri) {
        this.logger = logger;
        this.resolver = resolver;
        this.uri = uri;
    }

    public final List readBodiesSince(long lastCheckTime) {
        final String[] PROJECTION = new String[]{"date", "body"};
        // For example, 1000 gives "date > 1000", so a row dated exactly at lastCheckTime is
        // excluded.
        String SELECTION = "date > " + lastCheckTime;

        List<String> bodies = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Sorting by "date" yields ascending order. A thrown exception leaves cursor null,
            // which the else branch below logs.
            cursor = this.resolver.query(this.uri, PROJECTION, SELECTION, null, "date");
        } catch (Exception ex) {
            logger.logError("SmsHistoryReader", "Error querying sms history: " + ex);
        }

        if (cursor != null) {
            try {
                int bodyColumn = cursor.getColumnIndex("body");

                while (cursor.moveToNext()) {
                    String body = cursor.getString(bodyColumn);
                    bodies.add(body);
                }
            } catch (Exception ex) {
                logger.logError("SmsHistoryReader", "Error reading history: " + ex);
            } finally {
                // Closing in finally releases the cursor even when reading a row throws.
                cursor.close();
            }
        } else {
            logger.logError("SmsHistoryReader", "Cursor is null.");
        }

        // On any failure this still returns the bodies read before the error.
        return bodies;
    }
}

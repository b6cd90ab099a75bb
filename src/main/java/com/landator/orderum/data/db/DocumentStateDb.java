/*
 * Stores a document's state code in the "archive" column. It either puts the code into
 * ContentValues for a caller's own insert or update, or writes it directly as an update of one row
 * matched by _id.
 */
package com.landator.orderum.data.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.landator.orderum.data.models.DocumentState;

public final class DocumentStateDb {

    private DocumentStateDb() {
    }

    public static void putEditing(ContentValues values) {
        putState(values, DocumentState.EDITING);
    }

    public static void putState(ContentValues values, int state) {
        values.put("archive", state);
    }

    public static void markEditing(SQLiteDatabase db, String tableName,
                                   long documentId) {
        markState(db, tableName, documentId, DocumentState.EDITING);
    }

    public static void markState(SQLiteDatabase db, String tableName,
                                 long documentId, int state) {
        ContentValues values = new ContentValues();
        putState(values, state);

        int updatedRows = db.update(
                tableName, values, "_id=?",
                new String[]{String.valueOf(documentId)}
        );

        // Exactly one row must change; zero means no row has that _id, so a missing document
        // surfaces as an exception rather than a silent no-op.
        if (updatedRows != 1) {
            throw new RuntimeException(
                    "Failed to update document state. Table=" + tableName +
                            ", DocId=" + documentId + ", State=" + state
            );
        }
    }
}

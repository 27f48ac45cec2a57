package com.ixbera.standin;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

/**
 * Host fix for LocalDocumentsProvider: Robolectric's ContentResolver queries providers in the
 * pre-O form, which DocumentsProvider refuses; a device uses the form with query arguments.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {
    @RealObject DocumentsProvider real;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return real.query(uri, projection, (android.os.Bundle) null, null);
    }
}

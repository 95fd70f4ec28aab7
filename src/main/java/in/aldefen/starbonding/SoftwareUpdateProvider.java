/*
 * Exposes the single verified update package as a read-only content URI so an installer activity
 * can open it. The URI built by uri is the only one answered. Both openFile and query locate the
 * file at the same cache path that SoftwareUpdateManager moves the verified package to, and they
 * fail or return blanks while it is absent.
 */
package in.aldefen.starbonding;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class SoftwareUpdateProvider extends ContentProvider {
    private static final String FILE_NAME = "starbonding.apk";

    static Uri uri(final Context context) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.getPackageName() + ".updates").appendPath(FILE_NAME).build();
    }

    /**
     * Accepts only a path of exactly one segment with the file's name, so …/starbonding.apk passes
     * while …/x/starbonding.apk or any other name is refused.
     */
    private static boolean valid(final Uri uri) {
        return uri != null && uri.getPathSegments().size() == 1 && FILE_NAME.equals(uri.getLastPathSegment());
    }

    /**
     * Checks the disk on every call instead of asking the update manager, so it serves whatever
     * file is there at that moment.
     */
    private File verifiedFile() throws FileNotFoundException {
        final Context context = getContext();
        if (context == null) throw new FileNotFoundException();
        final File file = new File(new File(context.getCacheDir(), "software-updates"), FILE_NAME);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(final Uri uri) {
        return valid(uri) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // Only mode r is served; w, rw and every other mode are refused.
        if (!valid(uri) || !"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(verifiedFile(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(final Uri uri, String[] projection, final String selection,
                        final String[] arguments, final String sortOrder) {
        if (!valid(uri)) return null;
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        final MatrixCursor cursor = new MatrixCursor(projection, 1);
        final MatrixCursor.RowBuilder row = cursor.newRow();
        final File file;
        // When the file is missing, the row already added stays in the cursor with every column
        // null.
        try { file = verifiedFile(); } catch (final FileNotFoundException exception) { return cursor; }
        // Columns other than display name and size are answered with null.
        for (final String column : projection)
            row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? FILE_NAME :
                OpenableColumns.SIZE.equals(column) ? file.length() : null);
        return cursor;
    }

    @Override public Uri insert(final Uri uri, final ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(final Uri uri, final String selection, final String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(final Uri uri, final ContentValues values, final String selection, final String[] arguments) { throw new UnsupportedOperationException(); }
}

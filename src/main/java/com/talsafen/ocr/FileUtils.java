/*
 * Turns Android content, document and file Uris into local file paths, and copies content into
 * files when no path column exists. getPath checks the Uri's document authority and then its
 * scheme. Document Uris from the external storage, downloads and media providers become a path or
 * a MediaStore query run by getDataColumn. Any content Uri still unresolved is queried directly
 * and, failing that, copied into a temp file by saveContentFile. copyFileToInternalStorage
 * separately copies a Uri's content into the app's files directory under its display name.
 */
package com.talsafen.ocr;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//================================================================
// FileUtils
//
public class FileUtils
    {
    private static final boolean DEBUG = false;

    static final String TAG = "FileUtils";

    //----------------------------------------------------------------------------------------------------------
    // copyFileToInternalStorage()
    private static String copyFileToInternalStorage (Context ctx, Uri uri, String newDirName)
        {
        // The provider's first row supplies the display name that becomes the target file name.
        Uri returnUri = uri;
        Cursor returnCursor = ctx.getContentResolver ().query (returnUri,
                new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.SIZE}, null, null, null);
        /*
        * Get the column indexes of the data in the Cursor,
        * move to the first row in the Cursor and get the data.
        * */
        int nameIndex = returnCursor.getColumnIndex (MediaStore.Files.FileColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex (MediaStore.Files.FileColumns.SIZE);
        returnCursor.moveToFirst ();
        String name = (returnCursor.getString (nameIndex));
        String size = (Long.toString (returnCursor.getLong (sizeIndex)));
        File output;
        File baseDir;
        // An empty newDirName writes straight into getFilesDir(); otherwise the subdirectory is
        // created if absent, e.g. "scans" and "a.jpg" give <filesDir>/scans/a.jpg.
        if (!newDirName.equals (""))
            {
            File dir = new File (ctx.getFilesDir () + "/" + newDirName);
            if (!dir.exists ())
                {
                dir.mkdir ();
                }
            baseDir = dir;
            output = new File (ctx.getFilesDir () + "/" + newDirName + "/" + name);
            }
        else
            {
            baseDir = ctx.getFilesDir ();
            output = new File (ctx.getFilesDir () + "/" + name);
            }
        try {
            String basePath = baseDir.getCanonicalPath ();
            // Canonicalising resolves "../" segments in the provider-supplied name, so a name that
            // would land outside baseDir is refused before any byte is written.
            if (!output.getCanonicalPath ().startsWith (basePath + File.separator))
                {
                throw new IOException ("File name outside of target directory: " + name);
                }
            // Copies in 1 KB chunks until read returns -1.
            InputStream is = ctx.getContentResolver ().openInputStream (uri);
            FileOutputStream fos = new FileOutputStream (output);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read (buffer)) != -1)
                {
                fos.write (buffer, 0, read);
                }
            is.close ();
            fos.close ();
        }
        catch (Exception e)
            {
            // Any failure, including a refused name, is only printed, and the target path is still
            // returned whether or not the file was written.
            e.printStackTrace ();
            }

        return output.getPath ();

        }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     *
     * @param context       The context.
     * @param uri           The Uri to query.
     * @param selection     (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    public static String getDataColumn (Context context, Uri uri, String selection, String[] selectionArgs)
        {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver ().query (uri, projection, selection, selectionArgs,
                    null);
            // A null cursor or an empty result yields null; a provider without a _data column
            // makes getColumnIndexOrThrow throw IllegalArgumentException, which propagates after
            // the finally closes the cursor.
            if (cursor != null && cursor.moveToFirst ())
                {
                final int column_index = cursor.getColumnIndexOrThrow (column);
                return cursor.getString (column_index);
                }
            }
        finally
            {
            if (cursor != null)
                cursor.close ();
            }
        return null;
        }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument (Uri uri)
        {
        return "com.android.providers.downloads.documents".equals (uri.getAuthority ());
        }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument (Uri uri)
        {
        return "com.android.externalstorage.documents".equals (uri.getAuthority ());
        }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument (Uri uri)
        {
        return "com.android.providers.media.documents".equals (uri.getAuthority ());
        }

    /**
     * Returns a filesystem path or null. A document branch that returns nothing falls through to
     * the scheme checks below, where a content Uri gets a second attempt.
     */
    public static String getPath (final Context context, final Uri uri)
        {

        // DocumentProvider
        if (DocumentsContract.isDocumentUri (context, uri))
            {
            // ExternalStorageProvider
            if (isExternalStorageDocument (uri))
                {
                final String docId = DocumentsContract.getDocumentId (uri);
                final String[] split = docId.split (":");
                final String type = split[0];

                // A document id such as "primary:DCIM/a.jpg" splits into "primary" and
                // "DCIM/a.jpg" and maps to the primary external storage root plus "/DCIM/a.jpg";
                // other volume names fall through.
                if ("primary".equalsIgnoreCase (type))
                    {
                    return Environment.getExternalStorageDirectory () + "/" + split[1];
                    }

                // TODO handle non-primary volumes
                }
            // DownloadsProvider
            else if (isDownloadsDocument (uri))
                {

                final String id = DocumentsContract.getDocumentId (uri);
                // A "raw:" id already holds a path, e.g. "raw:/storage/emulated/0/Download/a.pdf"
                // returns "/storage/emulated/0/Download/a.pdf".
                if (!TextUtils.isEmpty (id) && id.startsWith ("raw:"))
                    {
                    return id.replaceFirst ("raw:", "");
                    }

                // Otherwise the id must be numeric to be appended to the public downloads Uri. A
                // non-numeric id raises NumberFormatException, which is dropped so control reaches
                // the content-scheme handling.
                try {
                    final Uri contentUri = ContentUris.withAppendedId (
                            Uri.parse ("content://downloads/public_downloads"), Long.valueOf (id));

                    return getDataColumn (context, contentUri, null, null);
                    }
                catch (NumberFormatException e)
                    {
                    }
                }
            // MediaProvider
            else if (isMediaDocument (uri))
                {
                // An id such as "image:42" selects the images table with _id=42; a type other than
                // image, video or audio leaves contentUri null and falls through.
                final String docId = DocumentsContract.getDocumentId (uri);
                final String[] split = docId.split (":");
                final String type = split[0];

                Uri contentUri = null;
                if ("image".equals (type))
                    {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                else if ("video".equals (type))
                    {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }
                else if ("audio".equals (type))
                    {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };

                if (contentUri != null)
                    {
                    return getDataColumn (context, contentUri, selection, selectionArgs);
                    }
                }
            }

        // MediaStore (and general)
        if ("content".equalsIgnoreCase (uri.getScheme ()))
            {

            String path = getDataColumn (context, uri, null, null);
            if (path != null)
                {
                return path;
                }
            try {
                // no data column: copy the content into a temporary file
                File file = File.createTempFile ("img", null);
                // A null suffix makes createTempFile use ".tmp" in the default temp directory. The
                // copy's path is returned only when saveContentFile reports success; otherwise the
                // null from getDataColumn is returned and any exception is dropped.
                if (saveContentFile (context, uri, file.getCanonicalPath ()))
                    {
                    return file.getCanonicalPath ();
                    }
                }
            catch (Exception e)
                {

                }
            return path;
            }
        // File
        if ("file".equalsIgnoreCase (uri.getScheme ()))
            {
            // File Uris already carry the path; any other scheme yields null.
            return uri.getPath ();
            }

        return null;
        }

    /**
     * Copies the content behind uri into destFile, truncating any existing file. Returns true only
     * when the stream opened and the copy finished without an IOException.
     */
    public static boolean saveContentFile (Context ctx, Uri uri, String destFile) throws IOException
        {
        InputStream is;
        OutputStream out = null;
        boolean res = false;
        try {
            is = ctx.getContentResolver ().openInputStream (uri);
            res = true;
            }
        catch (FileNotFoundException e)
            {
            e.printStackTrace ();
            is = null;
            res = false;
            }

        try {
            // If opening failed, is is null, and the NullPointerException from available() becomes
            // a false result; an IOException from available() itself leaves through the throws
            // clause.
            int available = is.available ();
            try {
                InputStream bis = new BufferedInputStream (is);
                out = new BufferedOutputStream (new FileOutputStream (destFile, false));
                // buffer sized to the whole stream when its size is known
                byte[] buf = new byte[available > 0 ? available : 1024];
                // One read before the loop and one at its end means a zero-length read writes
                // nothing and only -1 stops the copy.
                int len = bis.read (buf);
                while (true)
                    {
                    if (len > 0)
                        {
                        out.write (buf, 0, len);
                        }
                    len = bis.read (buf);
                    if (len == -1)
                        {
                        break;
                        }
                    }
                out.close ();
                bis.close ();
                }
            catch (IOException e)
                {
                // The finally block still runs on this return and closes whichever streams were
                // opened.
                return false;
                }
            }
        catch (NullPointerException e)
            {
            res = false;
            }
        finally
            {
            // Close errors are ignored so that a failure on one stream does not stop the other
            // from being closed.
            try {
                if (out != null)
                    out.close ();
                }
            catch (IOException e)
                {
                }
            try {
                if (is != null)
                    is.close ();
                }
            catch (IOException e)
                {
                }
            }
        return res;
        }

    private FileUtils ()
        {
        }

    }

/*
 * Static helpers that check an argument before handing it to an Android or Java I/O call:
 * content-resolver operations, SQLite statements, File and stream constructors, ImageView and
 * WebView loads, sockets and process launch. A rejected argument always ends in
 * IllegalArgumentException rather than a null return, except where a method notes otherwise. Every
 * path-style check goes through isPathValid, which relies on containsInvalidPathCharacters and the
 * shared INVALID_URI_PATH_CHARACTERS set. That set is filled once in the static initializer and
 * only read afterwards. Context overloads fetch the ContentResolver and delegate, and File
 * overloads validate file.getAbsolutePath().
 */
package com.mobile.emm.base.util;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

/**
 * 提供基于Uri的API
 */
public class UriUtils {
    private static final String TAG = "UriUtils";
    /**
     * Substrings that make a path invalid wherever they appear; matching stops at the first hit,
     * so HashSet iteration order does not affect the result.
     */
    private static final Set<String> INVALID_URI_PATH_CHARACTERS = new HashSet<String>();

    static {
        // Entries are compared against a lowercased path, so they must stay lowercase; an entry
        // with capitals could never match.
        INVALID_URI_PATH_CHARACTERS.add("../");
        INVALID_URI_PATH_CHARACTERS.add("%2e%2e%2f");
        INVALID_URI_PATH_CHARACTERS.add("..\\");
        INVALID_URI_PATH_CHARACTERS.add("%2e%2e%5c");
    }

    /**
     * Returns false for null or empty input, and true when the lowercased path is exactly "..",
     * ends in "/.." or "\..", or contains any set entry. For example "a/../b" contains "../" and
     * gives true, "a/.." gives true through the suffix test, and "a..b" gives false.
     */
    private static boolean containsInvalidPathCharacters(String path) {
        boolean containsIllegal = false;
        if (TextUtils.isEmpty(path)) {
            return containsIllegal;
        }
        // Locale.ROOT keeps the lowercasing independent of the device locale, so "%2E%2E%2F"
        // becomes the stored lowercase entry and is caught.
        String lowerPath = path.toLowerCase(Locale.ROOT);
        // A trailing parent reference has no separator after the dots, so none of the set entries
        // would match it; these three tests cover that case.
        if (lowerPath.equals("..") || lowerPath.endsWith("/..") || lowerPath.endsWith("\\..")) {
            return true;
        }
        Iterator<String> iter = INVALID_URI_PATH_CHARACTERS.iterator();
        while (iter.hasNext()) {
            String invalid = iter.next();
            if (lowerPath.contains(invalid)) {
                containsIllegal = true;
                break;
            }
        }
        return containsIllegal;
    }

    /**
     * 判断 path 是否合法，如果合法返回true，否则返回false
     */
    public static boolean isPathValid(String path) {
        // Null is invalid, but an empty string skips the character check and is reported as valid.
        if (path == null) {
            return false;
        }
        if (!TextUtils.isEmpty(path) && containsInvalidPathCharacters(path)) {
            Log.w(TAG, "isPathValid: contains invalid characters in path " + path);
            return false;
        }
        return true;
    }

    /**
     * 判断 uri 中的 path 是否合法
     */
    public static boolean isUriValid(Uri uri) {
        if (uri == null) {
            return false;
        }
        // A Uri whose getPath() is null, such as an opaque one, counts as invalid because
        // isPathValid rejects null.
        return isPathValid(uri.getPath());
    }

    /**
     * 判断 uri path 是否合法
     */
    public static boolean isUriPathValid(String uriPath) {
        // Same outcome as isPathValid; the explicit null test only returns false earlier.
        if (uriPath == null) {
            return false;
        }
        return isPathValid(uriPath);
    }

    /**
     * The uri path is checked before the resolver is reached; projection, selection and sortOrder
     * are passed through untouched, and the resolver may still return null.
     */
    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        if (isUriValid(uri)) {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            throw new IllegalArgumentException("query: Illegal uri " + uri);
        }
    }

    /**
     * Convenience overload that resolves the ContentResolver from the context, so the uri check is
     * the same.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                               String sortOrder) {
        ContentResolver resolver = context.getContentResolver();
        return query(resolver, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Pure pass-through to SQLiteDatabase.query with no argument checks.
     */
    public static Cursor query(SQLiteDatabase database, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * The SQL text goes through the same parent-sequence check used for paths; a statement
     * containing one of those sequences is refused, otherwise it runs unchanged with selectionArgs
     * bound.
     */
    public static Cursor rawQuery(SQLiteDatabase database, String sql, String[] selectionArgs) {
        // TODO 这里需要进行sql语句安全检查，否则会sql注入
        if (isUriPathValid(sql)) {
            return database.rawQuery(sql, selectionArgs);
        } else {
            throw new IllegalArgumentException("rawQuery: Illegal sql " + sql);
        }
    }

    /**
     * s and as are the where clause and its arguments, handed to the resolver as given; only the
     * uri path is checked.
     */
    public static int delete(ContentResolver resolver, Uri uri, String s, String[] as) {
        if (UriUtils.isUriValid(uri)) {
            return resolver.delete(uri, s, as);
        } else {
            throw new IllegalArgumentException("delete: Illegal uri " + uri);
        }
    }

    public static int delete(Context context, Uri uri, String s, String[] as) {
        return delete(context.getContentResolver(), uri, s, as);
    }

    /**
     * contentvalues, s and as go to the resolver unchecked; the return value is the resolver's row
     * count.
     */
    public static int update(ContentResolver resolver, Uri uri, ContentValues contentvalues, String s, String[] as) {
        if (isUriValid(uri)) {
            return resolver.update(uri, contentvalues, s, as);
        } else {
            throw new IllegalArgumentException("update: Illegal uri " + uri);
        }
    }

    public static int update(Context context, Uri uri, ContentValues contentvalues, String s, String[] as) {
        ContentResolver resolver = context.getContentResolver();
        return update(resolver, uri, contentvalues, s, as);
    }

    /**
     * Returns the resolver's result uri, which may be null; only the target uri is checked.
     */
    public static Uri insert(ContentResolver resolver, Uri uri, ContentValues contentvalues) {
        if (isUriValid(uri)) {
            return resolver.insert(uri, contentvalues);
        } else {
            throw new IllegalArgumentException("insert: Illegal uri " + uri);
        }
    }

    public static Uri insert(Context context, Uri uri, ContentValues contentvalues) {
        ContentResolver resolver = context.getContentResolver();
        return insert(resolver, uri, contentvalues);
    }

    /**
     * bindArgs are bound by SQLiteDatabase; only the statement text is checked, as in rawQuery.
     */
    public static void execSQL(SQLiteDatabase sqlitedatabase, String sql, String[] bindArgs) {
        if (isUriPathValid(sql)) {
            sqlitedatabase.execSQL(sql, bindArgs);
            return;
        }
        throw new IllegalArgumentException("execSQL: Illegal sql " + sql);
    }

    public static void execSQL(SQLiteDatabase sqlitedatabase, String sql) {
        if (isUriPathValid(sql)) {
            sqlitedatabase.execSQL(sql);
            return;
        }
        throw new IllegalArgumentException("execSQL: Illegal sql " + sql);
    }

    /**
     * A null filepath fails isPathValid and raises IllegalArgumentException instead of the
     * NullPointerException File would throw.
     */
    public static File newFile(String filepath) {
        if (isPathValid(filepath)) {
            return new File(filepath);
        }
        throw new IllegalArgumentException("newFile: Illegal filepath " + filepath);
    }

    /**
     * The joined path is what gets validated, so a child such as "../x" is refused: ("/data",
     * "../x") becomes "/data/../x", which contains "../".
     */
    public static File newFile(String path, String child) {
        return newFile(getFilePath(path, child));
    }

    /**
     * Uses the parent's absolute path, so a relative parent is first resolved against the working
     * directory before validation.
     */
    public static File newFile(File parent, String child) {
        return newFile(parent.getAbsolutePath(), child);
    }

    /**
     * Unlike the other overloads, a null uri returns null. new File(URI) itself throws
     * IllegalArgumentException unless the uri is an absolute file: uri.
     */
    public static File newFile(URI uri) {
        if (uri == null) {
            return null;
        }
        if (isUriPathValid(uri.getPath())) {
            return new File(uri);
        }
        throw new IllegalArgumentException("Illegal uri " + uri);
    }

    /**
     * Adds File.separator only when path lacks a trailing one: ("/sdcard", "a.txt") and
     * ("/sdcard/", "a.txt") both give "/sdcard/a.txt". A leading separator in child is kept, so
     * ("/a", "/b") gives "/a//b".
     */
    public static String getFilePath(String path, String child) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(child)) {
            throw new IllegalArgumentException("getFilePath: Illegal dirPath=" + path + ", filename=" + child);
        }
        if (path.endsWith(File.separator)) {
            return path + child;
        } else {
            return path + File.separator + child;
        }
    }

    /**
     * Null view or uri is ignored silently, while a uri failing the path check throws.
     */
    public static void setImageURI(ImageView imageView, Uri uri) {
        if (imageView == null || uri == null) {
            return;
        }
        if (isUriValid(uri)) {
            imageView.setImageURI(uri);
        } else {
            throw new IllegalArgumentException("setImageURI: Illegal uri " + uri);
        }
    }

    /**
     * FileNotFoundException from the constructor propagates to the caller; only the path text is
     * checked here.
     */
    public static FileInputStream newFileInputStream(String filepath) throws FileNotFoundException {
        if (isPathValid(filepath)) {
            return new FileInputStream(filepath);
        } else {
            throw new IllegalArgumentException("newFileInputStream: Illegal filepath " + filepath);
        }
    }

    /**
     * A null file throws NullPointerException from getAbsolutePath before any check runs.
     */
    public static FileInputStream newFileInputStream(File file) throws FileNotFoundException {
        if (isPathValid(file.getAbsolutePath())) {
            return new FileInputStream(file);
        } else {
            throw new IllegalArgumentException("newFileInputStream: Illegal file " + file);
        }
    }

    /**
     * The output-stream overloads share one rule: validate the string or absolute path, then open;
     * append chooses between truncating and appending.
     */
    public static FileOutputStream newFileOutputStream(String filepath) throws FileNotFoundException {
        if (isPathValid(filepath)) {
            return new FileOutputStream(filepath);
        } else {
            throw new IllegalArgumentException("newFileOutputStream: Illegal filepath " + filepath);
        }
    }

    public static FileOutputStream newFileOutputStream(String filepath, boolean append) throws FileNotFoundException {
        if (isPathValid(filepath)) {
            return new FileOutputStream(filepath, append);
        } else {
            throw new IllegalArgumentException("newFileOutputStream: Illegal filepath " + filepath);
        }
    }

    public static FileOutputStream newFileOutputStream(File file) throws FileNotFoundException {
        if (isPathValid(file.getAbsolutePath())) {
            return new FileOutputStream(file);
        } else {
            throw new IllegalArgumentException("newFileOutputStream: Illegal file " + file);
        }
    }

    public static FileOutputStream newFileOutputStream(File file, boolean append) throws FileNotFoundException {
        if (isPathValid(file.getAbsolutePath())) {
            return new FileOutputStream(file, append);
        } else {
            throw new IllegalArgumentException("newFileOutputStream: Illegal file " + file);
        }
    }

    /**
     * FileWriter and FileReader overloads follow the same validate-then-construct pattern;
     * IOException from opening the file propagates.
     */
    public static FileWriter newFileWriter(File file) throws IOException {
        if (isPathValid(file.getAbsolutePath())) {
            return new FileWriter(file);
        } else {
            throw new IllegalArgumentException("newFileWriter: Illegal file " + file);
        }
    }

    public static FileWriter newFileWriter(String filepath) throws IOException {
        if (isPathValid(filepath)) {
            return new FileWriter(filepath);
        } else {
            throw new IllegalArgumentException("newFileWriter: Illegal filepath " + filepath);
        }
    }

    public static FileWriter newFileWriter(File file, boolean append) throws IOException {
        if (isPathValid(file.getAbsolutePath())) {
            return new FileWriter(file, append);
        } else {
            throw new IllegalArgumentException("newFileWriter: Illegal file " + file);
        }
    }

    public static FileWriter newFileWriter(String filepath, boolean append) throws IOException {
        if (isPathValid(filepath)) {
            return new FileWriter(filepath, append);
        } else {
            throw new IllegalArgumentException("newFileWriter: Illegal filepath " + filepath);
        }
    }

    public static FileReader newFileReader(File file) throws IOException {
        if (isPathValid(file.getAbsolutePath())) {
            return new FileReader(file);
        } else {
            throw new IllegalArgumentException("newFileReader: Illegal file " + file);
        }
    }

    public static FileReader newFileReader(String filepath) throws IOException {
        if (isPathValid(filepath)) {
            return new FileReader(filepath);
        } else {
            throw new IllegalArgumentException("newFileReader: Illegal filepath " + filepath);
        }
    }

    /**
     * Null gives false, but a path containing a parent sequence throws from newFile instead of
     * returning false.
     */
    public static boolean exists(String filepath) {
        if (filepath == null) {
            return false;
        }
        File file = newFile(filepath);
        return file.exists();
    }

    /**
     * No path check here; only the String overload validates, through newFile.
     */
    public static Uri fromFile(File file) {
        return Uri.fromFile(file);
    }

    public static Uri fromFile(String filepath) {
        return fromFile(newFile(filepath));
    }

    /**
     * Zero yields an empty array; a negative size is reported as IllegalArgumentException rather
     * than NegativeArraySizeException.
     */
    public static File[] newFileArray(int size) {
        if (size >= 0) {
            return new File[size];
        }
        throw new IllegalArgumentException("newFileArray: Invalid length " + size);
    }

    /**
     * Returns a new array with the same element references, null elements included; a call with no
     * arguments yields an empty array.
     */
    public static File[] newFilesArray(File... arg) {
        if (arg == null) {
            throw new IllegalArgumentException("newFilesArray: Invalid files " + arg);
        }
        int length = arg.length;
        File[] array = new File[length];
        for (int i = 0; i < length; i++) {
            array[i] = arg[i];
        }
        return array;
    }

    /**
     * mode goes to RandomAccessFile unchanged, which throws IllegalArgumentException for anything
     * other than "r", "rw", "rws" or "rwd".
     */
    public static RandomAccessFile newRandomAccessFile(String filepath, String mode) throws FileNotFoundException {
        if (isPathValid(filepath)) {
            return new RandomAccessFile(filepath, mode);
        } else {
            throw new IllegalArgumentException("newRandomAccessFile: Illegal filepath " + filepath);
        }
    }

    public static RandomAccessFile newRandomAccessFile(File file, String mode) throws FileNotFoundException {
        return newRandomAccessFile(file.getAbsolutePath(), mode);
    }

    /**
     * Password saving is switched off on the WebView before every load; the URL itself is only
     * checked for emptiness.
     */
    public static void loadUrl(WebView webView, String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("loadUrl: Illegal url " + url);
        }
        webView.getSettings().setSavePassword(false);
        webView.loadUrl(url);
    }

    /**
     * An empty or null header map is refused, so callers without headers must use the two-argument
     * overload.
     */
    public static void loadUrl(WebView webView, String url, Map<String, String> extraHeaders) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("loadUrl: Illegal url " + url);
        }
        if (extraHeaders == null || extraHeaders.isEmpty()) {
            throw new IllegalArgumentException("loadUrl: Illegal extraHeaders " + extraHeaders);
        }
        webView.getSettings().setSavePassword(false);
        webView.loadUrl(url, extraHeaders);
    }

    /**
     * Empty data is rejected; mimeType and encoding go to WebView.loadData as given, after
     * password saving is turned off.
     */
    public static void loadData(WebView webView, String data, String mimeType, String encoding) {
        if (TextUtils.isEmpty(data)) {
            throw new IllegalArgumentException("loadData: Illegal data " + data);
        }
        if (TextUtils.isEmpty(data)) {
            throw new IllegalArgumentException("loadData: Illegal mimeType " + mimeType);
        }
        if (TextUtils.isEmpty(data)) {
            throw new IllegalArgumentException("loadData: Illegal encoding " + encoding);
        }
        webView.getSettings().setSavePassword(false);
        webView.loadData(data, mimeType, encoding);
    }

    /**
     * failUrl must be non-null here, while baseUrl is passed through even when null.
     */
    public void loadDataWithBaseURL(WebView webView, String baseUrl, String data, String mimeType,
                                    String encoding, String failUrl) {
        if (TextUtils.isEmpty(data)) {
            throw new IllegalArgumentException("loadDataWithBaseURL: Illegal data " + data);
        }
        if (TextUtils.isEmpty(data)) {
            throw new IllegalArgumentException("loadDataWithBaseURL: Illegal mimeType " + mimeType);
        }
        if (TextUtils.isEmpty(data)) {
            throw new IllegalArgumentException("loadDataWithBaseURL: Illegal encoding " + encoding);
        }
        if (failUrl == null) {
            throw new IllegalArgumentException("loadDataWithBaseURL: Illegal failUrl " + failUrl);
        }
        webView.getSettings().setSavePassword(false);
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }

    /**
     * Converts a null socket into IllegalArgumentException; accept() then blocks until a client
     * connects.
     */
    public static LocalSocket accept(LocalServerSocket localServerSocket) throws IOException {
        if (localServerSocket == null) {
            throw new IllegalArgumentException("accept: Illegal LocalServerSocket " + localServerSocket);
        }
        return localServerSocket.accept();
    }

    public static Socket accept(ServerSocket serverSocket) throws IOException {
        if (serverSocket == null) {
            throw new IllegalArgumentException("accept: Illegal ServerSocket " + serverSocket);
        }
        return serverSocket.accept();
    }

    /**
     * An invalid uri throws, but a FileNotFoundException from the provider is printed and
     * swallowed, so callers must handle a null return.
     */
    public static ParcelFileDescriptor openFile(ContentProvider provider, Uri uri, String mode) {
        if (isUriValid(uri)) {
            try {
                return provider.openFile(uri, mode);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            throw new IllegalArgumentException("Illegal uri " + uri);
        }
        return null;
    }

    /**
     * Below KITKAT the provider is never called and null is returned; on newer releases a
     * FileNotFoundException is also turned into null.
     */
    public static ParcelFileDescriptor openFile(ContentProvider provider, Uri uri, String mode,
                                                CancellationSignal signal) {
        if (isUriValid(uri)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    return provider.openFile(uri, mode, signal);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new IllegalArgumentException("Illegal uri " + uri);
        }
        return null;
    }

    /**
     * Only guards against null; handshake and read errors surface as IOException from the socket.
     */
    public static InputStream getInputStream(SSLSocket sslSocket) throws IOException {
        if (sslSocket == null) {
            throw new IllegalArgumentException("getInputStream: Illegal SSLSocket " + sslSocket);
        }
        return sslSocket.getInputStream();
    }

    /**
     * size is passed to BufferedOutputStream, which throws IllegalArgumentException when it is
     * zero or negative.
     */
    public static BufferedOutputStream newBufferedOutputStream(OutputStream out) {
        if (out != null) {
            return new BufferedOutputStream(out);
        }
        throw new IllegalArgumentException("newBufferedOutputStream: Illegal file ");
    }

    public static BufferedOutputStream newBufferedOutputStream(OutputStream out, int size) {
        if (out != null) {
            return new BufferedOutputStream(out, size);
        }
        throw new IllegalArgumentException("newBufferedOutputStream: Illegal file ");
    }

    /**
     * Null input throws; the message text is shared with the output-stream helpers.
     */
    public static BufferedInputStream newBufferInputStream(InputStream in) {
        if (in != null) {
            return new BufferedInputStream(in);
        }
        throw new IllegalArgumentException("newBufferedOutputStream: Illegal file ");
    }

    public static BufferedInputStream newBufferInputStream(InputStream in, int size) {
        if (in != null) {
            return new BufferedInputStream(in, size);
        }
        throw new IllegalArgumentException("newBufferedOutputStream: Illegal file ");
    }

    /**
     * 检查where这个{@code String}语句是否合法
     */
    public static boolean isWhereColumnValid(String columnName) {
        // Accepts any non-empty string without "=": "name" passes, "a=1" and "" fail. It is
        // applied both to column names and to string values in appendWhere.
        if (TextUtils.isEmpty(columnName)) {
            return false;
        }
        if (columnName.contains("=")) {
            return false;
        }
        return true;
    }

    public static boolean isDigit(Object o) {
        // Only boxed Integer, Long and Double count; Float, Short or BigDecimal return false and
        // take the final branch of appendWhere, which formats them the same way.
        if (o instanceof Integer || o instanceof Long || o instanceof Double) {
            return true;
        }
        return false;
    }

    /**
     * Builds one "column = value" chunk. ("age", 5) gives "age = 5", and ("name", "O'Neil") gives
     * "name = 'O''Neil'" because appendEscapedSQLString quotes the value and doubles its quotes.
     * Other objects are appended unquoted through toString, so a null value yields "col = null".
     */
    public static void appendWhere(SQLiteQueryBuilder qb, String columnName, Object columnValue) {
        if (!isWhereColumnValid(columnName)) {
            throw new IllegalArgumentException("appendWhere: Invalid String columnName " + columnName);
        }
        StringBuilder sb = new StringBuilder(columnName);
        if (isDigit(columnValue)) {
            sb.append(" = ");
            sb.append(columnValue);
        } else if (columnValue instanceof CharSequence) {
            String columnValueStr = columnValue.toString();
            // String values containing "=" are refused before they are quoted.
            if (isWhereColumnValid(columnValueStr)) {
                sb.append(" = ");
                DatabaseUtils.appendEscapedSQLString(sb, columnValueStr);
            } else {
                throw new IllegalArgumentException("appendWhere: Invalid CharSequence columnValue " + columnValueStr);
            }
        } else {
            sb.append(" = ");
            sb.append(columnValue);
        }
        // SQLiteQueryBuilder concatenates appended chunks with no separator, so a caller adding
        // several conditions must supply its own " AND " between them.
        qb.appendWhere(sb.toString());
    }

    public static Process execShell(String shell) throws IOException {
        // Runtime.exec splits the string on whitespace into a command and arguments; no shell
        // interprets it, and the input is not checked.
        return Runtime.getRuntime().exec(shell);
    }

    public static Process newProcessBuilder(String[] commands) throws IOException {
        // Standard error is merged into standard output, so reading the process input stream
        // yields both; a caller that never drains it can stall the child once the pipe fills.
        return new ProcessBuilder(commands).redirectErrorStream(true).start();
    }

    public static Uri checkUri(Uri uri) {
        // Returns the same instance so the check can be used inline in an argument list.
        if (isUriValid(uri)) {
            return uri;
        }
        throw new IllegalArgumentException("checkUri: Illegal uri " + uri);
    }
}

/*
 * Robolectric tests that call the handwriting storage plugin's IndexKt ...ByJs functions with a
 * Results callback, then play the system's part by answering the started picker or permission
 * request through UTSAndroid.deliver* calls. await runs the main looper until exactly one report
 * arrives and hands it back with the caller's type. Docs is a content provider at docs.test that
 * serves files written under a docs folder, so picks can be plain file uris or content uris with a
 * display name and size. setUp must install the Activity as host before any plugin call, and
 * tearDown delivers a destroy so a flow left open by a failed test cannot leak into the next one.
 */
package uts.sdk.modules.handwritingStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Calls the plugin's ...ByJs functions as the UTS runtime does, playing the host Activity's part. */
@RunWith(RobolectricTestRunner.class)
// real decoding: the plugin reads each image's type from BitmapFactory
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandwritingStorageTest {
    /**
     * The host Activity; picker intents and permission requests the plugin starts are read back
     * from its shadow.
     */
    private Activity activity;
    /**
     * Folder that doc() writes into; file uris point here directly.
     */
    private File docs;

    /** The page script's callback: keeps what the plugin reports. */
    static class Results extends UTSCallback {
        /**
         * Reports in arrival order; await removes the oldest, so one Results can be reused across
         * several calls.
         */
        final List<Object> got = new ArrayList<>();

        @Override
        public Object invoke(Object... args) {
            // Only the first argument is kept, and an invoke with no arguments would throw here.
            got.add(args[0]);
            return null;
        }
    }

    /** A document provider: content://docs.test/NAME serves docs/NAME; ?size=N overrides its SIZE column. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row per query whatever the projection, selection or order asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            String size = uri.getQueryParameter("size");
            cursor.addRow(new Object[] {uri.getLastPathSegment(), size != null ? Long.parseLong(size) : file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opened read-only; a name with no file under docs throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        private File file(Uri uri) { return new File(getContext().getFilesDir(), "docs/" + uri.getLastPathSegment()); }
        /**
         * MIME type and all writes are not served: they return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // setup() drives the Activity to resumed so it can start pickers for a result.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
        docs = new File(activity.getFilesDir(), "docs");
        // Must exist before doc() writes, since Files.write does not create parent folders.
        docs.mkdirs();
        Robolectric.setupContentProvider(Docs.class, "docs.test");
    }

    @After
    public void tearDown() {
        // the page closes: ends any flow a failed test left open
        UTSAndroid.deliverActivityDestroy();
        // Clears the host so each test's setUp installs a fresh Activity.
        UTSAndroid.setUniActivity(null);
    }

    /**
     * Overwrites any earlier file of the same name.
     */
    private File doc(String name, byte[] bytes) throws Exception {
        File file = new File(docs, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private File image(String name, Bitmap.CompressFormat format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 3x2 bitmap encoded at quality 90; with native graphics the bytes come from a
        // real encoder, so they decode as that format.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return doc(name, out.toByteArray());
    }

    /** Waits for the plugin's next report, running the main looper that StorageFiles posts to. */
    private static <T> T await(Results results) throws InterruptedException {
        // After 10 seconds without a report, the size check below fails instead of the test
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (results.got.isEmpty() && System.currentTimeMillis() < end) {
            // idle runs what was posted to the main looper; the sleep leaves time for work on
            // other threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Exactly one: a second report arriving before this check fails the test.
        assertEquals(1, results.got.size());
        // T is taken from the assignment at the call site, so a report of another type throws
        // ClassCastException there.
        @SuppressWarnings("unchecked") T result = (T) results.got.remove(0);
        return result;
    }

    private ShadowActivity.IntentForResult started() {
        // Takes the next started-for-result intent off the shadow's queue; with none it returns
        // null and the caller's requestCode read throws.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The user picks uris in the picker opened for count images. */
    private ImagePickerResult pickImages(Number count, Uri... uris) throws Exception {
        Results results = new Results();
        IndexKt.chooseImageDocumentsByJs(count, results);
        // The first uri starts the clip and the rest are added as items; an empty uris array
        // throws here.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        // Only clip data is set, not setData, as a multi-select picker answers.
        UTSAndroid.deliverActivityResult(started().requestCode, Activity.RESULT_OK, data);
        return await(results);
    }

    /** The user picks uri in the font picker. */
    private StorageResult pickFont(Uri uri) throws Exception {
        Results results = new Results();
        IndexKt.chooseFontDocumentByJs(results);
        ShadowActivity.IntentForResult picker = started();
        // Fonts are picked with no MIME filter.
        assertEquals("*/*", picker.intent.getType());
        UTSAndroid.deliverActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
        return await(results);
    }

    private StorageResult save(File file) throws Exception {
        Results results = new Results();
        IndexKt.saveAlbumImageByJs(file.getPath(), results);
        return await(results);
    }

    @Test
    public void chooseImageDocumentsImportsEachPickedImageOnce() throws Exception {
        Uri png = Uri.fromFile(image("a.png", Bitmap.CompressFormat.PNG));
        Uri jpeg = Uri.fromFile(image("b.jpg", Bitmap.CompressFormat.JPEG));
        Results results = new Results();
        IndexKt.chooseImageDocumentsByJs(3, results);
        ShadowActivity.IntentForResult picker = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", png);
        clip.addItem(new ClipData.Item(jpeg));
        // png is picked twice, and setData below names it a third time, yet two images are
        // expected in first-pick order, png then jpeg.
        clip.addItem(new ClipData.Item(png));
        Intent data = new Intent().setData(png);
        data.setClipData(clip);
        UTSAndroid.deliverActivityResult(picker.requestCode, Activity.RESULT_OK, data);
        ImagePickerResult result = await(results);
        assertEquals("", result.getErrorCode());
        assertEquals(2, result.getImages().getLength());
        File cache = new File(activity.getCacheDir(), "selected-images");
        Uri[] picked = {png, jpeg};
        for (int i = 0; i < 2; i++) {
            File copy = new File(result.getImages().get(i).getPath());
            assertEquals(cache, copy.getParentFile());
            // Each copy is byte-identical to the file picked at the same index.
            assertArrayEquals(Files.readAllBytes(new File(picked[i].getPath()).toPath()), Files.readAllBytes(copy.toPath()));
            // The reported size is the copy's length.
            assertEquals(copy.length(), result.getImages().get(i).getSize().longValue());
        }
        assertTrue(result.getImages().get(0).getPath().endsWith(".png"));

        // one image: no multiple selection, the result's data alone
        IndexKt.chooseImageDocumentsByJs(1, results);
        picker = started();
        assertFalse(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A single pick arrives as the data uri alone, with no clip data.
        UTSAndroid.deliverActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(jpeg));
        result = await(results);
        assertEquals(1, result.getImages().getLength());
        assertTrue(result.getImages().get(0).getPath().endsWith(".jpg"));
    }

    @Test
    public void chooseImageDocumentsReportsEachFailure() throws Exception {
        Uri png = Uri.fromFile(image("a.png", Bitmap.CompressFormat.PNG));
        Uri jpeg = Uri.fromFile(image("b.jpg", Bitmap.CompressFormat.JPEG));
        Results first = new Results();
        Results second = new Results();
        IndexKt.chooseImageDocumentsByJs(2, first);
        IndexKt.chooseImageDocumentsByJs(2, second);
        // Read without await: the busy refusal is reported at once, while the first picker is
        // still open.
        assertEquals("PICKER_BUSY", ((ImagePickerResult) second.got.get(0)).getErrorCode());
        UTSAndroid.deliverActivityDestroy();
        // Destroying the host ends the pending flow with CANCELLED, again with no looper run.
        assertEquals("CANCELLED", ((ImagePickerResult) first.got.get(0)).getErrorCode());

        IndexKt.chooseImageDocumentsByJs(2, first);
        UTSAndroid.deliverActivityResult(started().requestCode, Activity.RESULT_CANCELED, null);
        // Index 1, since first still holds the earlier CANCELLED at index 0.
        assertEquals("CANCELLED", ((ImagePickerResult) first.got.get(1)).getErrorCode());

        // 1.9 floors to one image
        assertEquals("PICKER_LIMIT", pickImages(1.9, png, jpeg).getErrorCode());

        // One good PNG and one file that is not an image.
        ImagePickerResult unreadable = pickImages(3, png, Uri.fromFile(doc("c.png", "not an image".getBytes())));
        assertEquals("IMPORT_FAILED", unreadable.getErrorCode());
        // No partial result: the readable PNG is not reported either.
        assertEquals(0, unreadable.getImages().getLength());
        // Its copy is removed as well; list() gives null for a missing folder, so this also needs
        // the folder to exist.
        assertEquals(0, new File(activity.getCacheDir(), "selected-images").list().length);
    }

    @Test
    public void saveAlbumImageWritesIntoTheMediaStore() throws Exception {
        Bitmap.CompressFormat[] formats = {Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG, Bitmap.CompressFormat.WEBP};
        String[] types = {"image/png", "image/jpeg", "image/webp"};
        ContentResolver resolver = activity.getContentResolver();
        for (int i = 0; i < 3; i++) {
            // Names carry no extension, so the MIME types checked below cannot come from the file
            // name.
            File file = image("s" + i, formats[i]);
            StorageResult result = save(file);
            assertEquals("", result.getErrorCode());
            Uri entry = Uri.parse(result.getPath());
            // Each entry lies under the external images collection.
            assertTrue(entry.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
            try (Cursor row = resolver.query(entry, new String[] {MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.IS_PENDING}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(types[i], row.getString(0));
                // IS_PENDING 0: the entry was completed, not left half-written.
                assertEquals(0, row.getInt(1));
            }
            // The stored bytes equal the source file unchanged.
            assertArrayEquals(Files.readAllBytes(file.toPath()), resolver.openInputStream(entry).readAllBytes());
        }
        // decodes, but is no PNG, JPEG or WebP
        assertEquals("SAVE_FAILED", save(doc("g.gif", GIF)).getErrorCode());
        // At the runtime's SDK neither the document picker nor the legacy write permission is
        // needed.
        assertFalse(IndexKt.needsDocumentImagePickerByJs());
        assertFalse(IndexKt.needsLegacyWritePermissionByJs());
    }

    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    @Test
    public void saveAlbumImageAsksForTheWritePermissionOnOldSdks() throws Exception {
        // Android 9 as the plugin reads it; the runtime stays on SDK 35
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            oldSdkSave();
        } finally {
            // Restored in finally so a failing assertion cannot leave later tests on SDK 28.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    private void oldSdkSave() throws Exception {
        // At SDK 28 both checks turn true.
        assertTrue(IndexKt.needsDocumentImagePickerByJs());
        assertTrue(IndexKt.needsLegacyWritePermissionByJs());
        Results results = new Results();
        IndexKt.saveAlbumImageByJs(image("a.png", Bitmap.CompressFormat.PNG).getPath(), results);
        // Saving first asks for WRITE_EXTERNAL_STORAGE alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing is reported while the request is unanswered.
        assertTrue(results.got.isEmpty());
        // the system answers the host Activity: refused
        UTSAndroid.deliverPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // The denial is reported at once, with no looper run.
        assertEquals("PERMISSION_DENIED", ((StorageResult) results.got.get(0)).getErrorCode());
    }

    @Test
    public void chooseFontDocumentImportsFontFiles() throws Exception {
        byte[] bytes = "font".getBytes();
        doc("Serif.OTF", bytes);
        StorageResult result = pickFont(Uri.parse("content://docs.test/Serif.OTF"));
        assertEquals("", result.getErrorCode());
        // The family is the display name exactly as the provider gives it.
        assertEquals("Serif.OTF", result.getFontFamily());
        File copy = new File(result.getPath());
        // Fonts go to a folder under files, not cache.
        assertEquals(new File(activity.getFilesDir(), "imported-fonts"), copy.getParentFile());
        // The copy's extension is lower-cased: Serif.OTF gives .otf.
        assertTrue(copy.getName().endsWith(".otf"));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        doc("Note.txt", "text".getBytes());
        doc("Empty.ttf", new byte[0]);
        doc("Big.ttf", "big".getBytes());
        assertEquals("FONT_FORMAT", pickFont(Uri.parse("content://docs.test/Note.txt")).getErrorCode());
        assertEquals("FONT_EMPTY", pickFont(Uri.parse("content://docs.test/Empty.ttf")).getErrorCode());
        // The file holds 3 bytes, so this refusal can rest only on the SIZE column the query
        // overrides.
        assertEquals("FONT_TOO_LARGE", pickFont(Uri.parse("content://docs.test/Big.ttf?size=31457281")).getErrorCode());
        // Only the Serif copy remains: none of the three refusals leaves a file behind.
        assertEquals(1, new File(activity.getFilesDir(), "imported-fonts").list().length);
    }
}

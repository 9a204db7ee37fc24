package com.mimefen.dreamrichsecondlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.alradex.android.R;
import com.alradex.android.app.AlradexDataItemActivity;
import com.alradex.android.app.AlradexEditDataItemActivity;
import com.alradex.android.app.AlradexImageActivity;
import com.alradex.android.app.AlradexMapActivity;
import com.alradex.android.app.AlradexVideoSelectionActivity;
import com.alradex.android.block.data.dataitem.DataItemField;
import com.alradex.android.block.data.dataitem.EditableDataItemField;
import com.alradex.android.block.ui.ImageGalleryBlock;
import com.alradex.android.block.ui.NetworkImageBlock;
import com.alradex.android.block.ui.StaticMapBlock;
import com.alradex.android.block.ui.WebMapBlock;
import com.alradex.android.block.ui.WebVideoBlock;
import com.alradex.android.service.map.WebMapBindObject;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The media jobs of a record's fields, from the record screen (record 130, kim's 128 for edits)
 * and the devices answered as Robolectric lets a test answer them. Field views have the field id.
 */
public class MediaTest extends AppTest {
    private static final String F = "dreamrichsecondlife_22487_";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // ---- image viewer ----

    @Test
    public void tappingAPhotoOpensTheViewerWhichTogglesTheBarsDownloadsAndShares() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        find(openRecord(0).findViewById(7), NetworkImageBlock.class).performClick();
        AlradexImageActivity viewer = startNext(AlradexImageActivity.class);
        String photo = server.baseUrl() + "/images/photo130.png";
        assertEquals("[" + photo + "]", ((ImageGalleryBlock) viewer.findViewById(R.id.images)).getImageList().toString());

        View decor = viewer.getWindow().getDecorView();
        for (boolean hidden : new boolean[]{false, true}) {
            decor.dispatchSystemUiVisibilityChanged(decor.getSystemUiVisibility()); // as the system reports it
            find(decor, SubsamplingScaleImageView.class).performClick();
            assertEquals(hidden, (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        }

        shadowOf(viewer).clickMenuItem(R.id.download);
        DownloadManager downloads = (DownloadManager) viewer.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(photo, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new android.content.pm.ActivityInfo();
        target.activityInfo.packageName = "com.example.share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), target);
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        Intent chooser = startedForResult(viewer, 49);
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(shared.getPath()).exists());
        shadowOf(viewer).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse("the shared copy is removed", new File(shared.getPath()).exists());
    }

    @Test
    public void theViewerOpensAtTheTappedImageOfAListAndDownloadsTheOneSwipedTo() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView images = find(openRecord(0).findViewById(8), RecyclerView.class);
        await("image list", () -> images.getChildCount() > 1);
        images.getChildAt(1).findViewById(R.id.image).performClick();
        AlradexImageActivity viewer = startNext(AlradexImageActivity.class);
        assertEquals(1, ((ImageGalleryBlock) viewer.findViewById(R.id.images)).getCurrentPosition());
        find(viewer.findViewById(R.id.images), ViewPager.class).setCurrentItem(2);
        shadowOf(viewer).clickMenuItem(R.id.download);
        DownloadManager downloads = (DownloadManager) viewer.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(server.baseUrl() + "/images/set130_3.png", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void withoutStoragePermissionTheViewerStaysEmptyAndDownloadShowsTheMessage() {
        find(openRecord(0).findViewById(7), NetworkImageBlock.class).performClick();
        AlradexImageActivity viewer = startNext(AlradexImageActivity.class);
        answerPermission(viewer, 4, PackageManager.PERMISSION_DENIED); // asked as the viewer opens
        shadowOf(viewer).clickMenuItem(R.id.download);
        answerPermission(viewer, 4, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_not_allowed_format, Manifest.permission.WRITE_EXTERNAL_STORAGE), ShadowToast.getTextOfLatestToast());
        assertTrue(((ImageGalleryBlock) viewer.findViewById(R.id.images)).getImageList().isEmpty());
        assertEquals(0, shadowOf((DownloadManager) viewer.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void aBarcodeOpensInTheViewerAsAFileThatIsDeletedWhenTheViewerFinishes() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView barcode = openRecord(0).findViewById(11).findViewById(R.id.encoded_barcode);
        await("encoded barcode", () -> barcode.getDrawable() != null);
        barcode.performClick();
        AlradexImageActivity viewer = startNext(AlradexImageActivity.class);
        File file = new File(((ImageGalleryBlock) viewer.findViewById(R.id.images)).getImageList().get(0).getPath());
        assertTrue(file.exists());
        shadowOf(viewer).clickMenuItem(R.id.download); // only a web address is downloaded
        assertEquals(0, shadowOf((DownloadManager) viewer.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequestCount());
        viewer.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(viewer);
        assertFalse(file.exists());
    }

    // ---- pick or take a picture ----

    @Test
    public void aPickedPictureGoesToTheImageFieldAndIsUploadedWithTheRecord() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AlradexEditDataItemActivity edit = editRecord();
        edit.findViewById(7).findViewById(R.id.image).performClick();
        confirm(); // reselect
        Intent chooser = startedForResult(edit, 6);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(app.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Uri.fromFile(picked), field(edit, 7).getValue());

        save(edit);
        String url = stored(F + "7");
        assertTrue(url, url.matches(".*/images/u\\d+_picked\\.png"));
        assertEquals("\u0001\u0002\u0003", fetch(url));
    }

    // ---- video ----

    @Test
    public void theVideoFieldPlaysItsUrlAndSelectionSearchesPagesAndReturnsTheTappedVideo() {
        WebVideoBlock player = find(openRecord(0).findViewById(16), WebVideoBlock.class);
        await("video", () -> shadowOf(player).getLastLoadedUrl() != null);
        assertEquals("https://www.youtube.com/embed/vid00000001?autoplay=0&enablejsapi=1", shadowOf(player).getLastLoadedUrl());

        AlradexEditDataItemActivity edit = editRecord();
        edit.findViewById(16).findViewById(R.id.select).performClick();
        AlradexVideoSelectionActivity selection = startNext(AlradexVideoSelectionActivity.class);
        RecyclerView list = selection.findViewById(R.id.videoList);
        await("first page", () -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        await("next page by token", () -> list.getAdapter().getItemCount() == 12);
        selection.onQueryTextSubmit("garden");
        await("search results", () -> list.getAdapter().getItemCount() == 5);
        row(list, 1).performClick();
        assertTrue(selection.isFinishing());
        shadowOf(edit).receiveResult(selection.getIntent(), shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertEquals("https://youtu.be/vid00000005", field(edit, 16).getValue());
    }

    // ---- map ----

    @Test
    public void mapFieldsShowTheMapAndTheGeocodedPlaceAndOpenTheMap() {
        AlradexDataItemActivity record = openRecord(0);
        View address = record.findViewById(15), location = record.findViewById(14);
        await("position of the address", () -> "37.5665, 126.9780".equals(text(address, R.id.geo_position)));
        await("address of the position", () -> "110 Sejong-daero, Jung-gu, Seoul".equals(text(location, R.id.address)));
        View pin = find(address, StaticMapBlock.class).getChildAt(1); // shown once the map image arrives
        await("static map", () -> pin.getVisibility() == View.VISIBLE);

        address.findViewById(R.id.open).performClick();
        AlradexMapActivity screen = startNext(AlradexMapActivity.class);
        assertEquals(0, screen.getIntent().getIntExtra("mode", -1));
        assertEquals(37.5665, screen.getIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertTrue(shadowOf(find(screen.getWindow().getDecorView(), WebMapBlock.class)).getLastLoadedUrl().startsWith("http://127.0.0.1/maps?provider=google"));
    }

    @Test
    public void aPointPickedOnTheMapBecomesTheLocationWithItsAddress() {
        AlradexEditDataItemActivity edit = editRecord();
        pickOnMap(edit, 35.1151, 129.0422);

        View field = edit.findViewById(14);
        await("address and position", () -> "35.1151,129.0422".equals(field(edit, 14).getValue())
                && "206 Jungang-daero, Dong-gu, Busan".equals(((EditableDataItemField) field).getEditable().getText().toString()));
        assertEquals("206 Jungang-daero, Dong-gu, Busan", ((EditableDataItemField) field).getEditable().getText().toString());
        assertEquals("Latitude: 35.1151, Longitude: 129.0422", text(field, R.id.description));
    }

    @Test
    public void aPointWithNoAddressNearbyStillBecomesTheLocation() {
        AlradexEditDataItemActivity edit = editRecord();
        pickOnMap(edit, 36.0, 128.0);
        await("position", () -> "36.0,128.0".equals(field(edit, 14).getValue()));
        assertEquals("Latitude: 36.0000, Longitude: 128.0000", text(edit.findViewById(14), R.id.description));
    }

    private void pickOnMap(AlradexEditDataItemActivity edit, double latitude, double longitude) {
        edit.findViewById(14).findViewById(R.id.select).performClick();
        AlradexMapActivity map = startNext(AlradexMapActivity.class);
        Intent request = map.getIntent();
        assertEquals(1, request.getIntExtra("mode", 0));
        assertEquals(126.978, request.getDoubleExtra("longitude", 0), 1e-9);
        WebMapBlock page = find(map.getWindow().getDecorView(), WebMapBlock.class);
        ((WebMapBindObject) shadowOf(page).getJavascriptInterface("AlradexAndroid")).onClickOnMap(latitude, longitude);
        map.findViewById(R.id.done).performClick();
        shadowOf(edit).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    // ---- barcode ----

    @Test
    public void scanningFillsTheBarcodeFieldWithTheScannedFormatAndContents() {
        AlradexEditDataItemActivity edit = editRecord();
        View field = edit.findViewById(11);
        assertEquals("QR_CODE", ((Spinner) field.findViewById(R.id.format)).getSelectedItem());
        grant(Manifest.permission.CAMERA);
        for (String[] scan : new String[][]{{"EAN_13", "9780201379624", "EAN_13,9780201379624"}, {"UPC_A", "036000291452", null}}) {
            field.findViewById(R.id.scan).performClick();
            Intent scanner = startedForResult(edit, 4);
            assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
            shadowOf(edit).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scan[1]).putExtra("SCAN_RESULT_FORMAT", scan[0]));
            assertEquals(scan[2], field(edit, 11).getValue()); // a format the list lacks leaves it unchosen
        }
        Spinner format = field.findViewById(R.id.format);
        assertEquals(app.getString(R.string.record_barcode_format), format.getSelectedItem());
        ((EditableDataItemField) field).getEditable().setText("HELLO"); // typed before a format is chosen
        format.setSelection(((ArrayAdapter<CharSequence>) format.getAdapter()).getPosition("QR_CODE"));
        await("typed contents encoded", () -> "QR_CODE,HELLO".equals(field(edit, 11).getValue()));
        format.setSelection(0);
        await("prompt chosen", () -> field(edit, 11).getValue() == null);
    }

    // ---- audio ----

    @Test
    public void theAudioFieldStreamsPlaysAndSeeks() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/files/memo130.wav"), new ShadowMediaPlayer.MediaInfo(90000, 0));
        View audio = openRecord(0).findViewById(10);
        await("prepared", () -> "0:00 / 1:30".equals(text(audio, R.id.playtime)));
        audio.findViewById(R.id.play).performClick();
        await("playing", () -> text(audio, R.id.playtime).matches("0:0[1-9] / 1:30"));
        SeekBar seek = audio.findViewById(R.id.seek_bar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 65000, true);
        await("sought", () -> text(audio, R.id.playtime).startsWith("1:0"));
        audio.findViewById(R.id.play).performClick(); // pause
    }

    @Test
    public void aRecordingFromTheMicrophoneIsUploadedWithTheRecord() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        AlradexEditDataItemActivity edit = editRecord();
        View record = edit.findViewById(10).findViewById(R.id.record);
        record.performClick();
        record.performClick();
        String recording = (String) field(edit, 10).getValue();
        assertTrue(recording, recording.startsWith("file:") && recording.endsWith(".3gp"));
        Files.write(new File(Uri.parse(recording).getPath()).toPath(), "AMR".getBytes(StandardCharsets.US_ASCII)); // what the microphone wrote

        save(edit);
        String url = stored(F + "10");
        assertTrue(url, url.matches(".*/files/u\\d+_.*\\.3gp"));
        assertEquals("AMR", fetch(url));
    }

    // ---- phone call ----

    @Test
    public void theCallFieldAsksForThePermissionAndCallsTheNumber() {
        AlradexDataItemActivity record = openRecord(0);
        record.findViewById(12).findViewById(R.id.call_group).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, answerPermission(record, 1, PackageManager.PERMISSION_GRANTED));
        Intent call = shadowOf(app).getNextStartedActivity();
        while (!Intent.ACTION_CALL.equals(call.getAction())) call = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:0212345678", call.getDataString());
    }

    // ---- date ----

    @Test
    public void theDateFieldPicksDateAndTimeAndSubmitsIso8601() throws Exception {
        AlradexEditDataItemActivity edit = editRecord();
        View date = edit.findViewById(13);
        assertTrue("starts at the stored date", text(date, R.id.date).contains("2019"));
        date.findViewById(R.id.select_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2020, 1, 29);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        date.findViewById(R.id.select_time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(13, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        save(edit);
        String value = stored(F + "13");
        assertTrue(value, value.matches("2020-02-29 13:45:00[+-]\\d\\d:\\d\\d"));
        java.util.Date picked = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ssXXX").parse(value);
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(picked),
                text(openRecord(2).findViewById(13), R.id.date));
    }

    // ---- helpers ----

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** The record at the list position, from the launcher (0 is record 130, 2 is kim's 128). */
    private AlradexDataItemActivity openRecord(int position) {
        RecyclerView list = firstPage(launch().getWindow().getDecorView());
        row(list, position).performClick();
        AlradexDataItemActivity record = startNext(AlradexDataItemActivity.class);
        waitFor("fields", () -> record.findViewById(16) != null);
        return record;
    }

    /** Kim signs in and opens her record 128 for editing. */
    private AlradexEditDataItemActivity editRecord() {
        signIn("kim@example.com", "Secret#2468");
        shadowOf(openRecord(2)).clickMenuItem(R.id.action_edit);
        AlradexEditDataItemActivity edit = startNext(AlradexEditDataItemActivity.class);
        waitFor("edit fields", () -> edit.findViewById(16) != null);
        return edit;
    }

    private static DataItemField<?> field(Activity activity, int id) {
        return (DataItemField<?>) activity.findViewById(id);
    }

    private static void save(AlradexEditDataItemActivity edit) {
        shadowOf(edit).clickMenuItem(R.id.action_done);
        await("saved", edit::isFinishing);
    }

    /** A value of record 128 as the server now holds it. */
    private static String stored(String name) throws Exception {
        JsonObject data = new Gson().fromJson(fetch(server.baseUrl() + "/datablock/22487/128"), JsonObject.class);
        return data.getAsJsonObject("data").get(name).getAsString();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "ISO-8859-1")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** Like waitFor, but lets the main looper's clock run too, for delayed and debounced work. */
    private static void await(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Answers the permission request the activity made, as the user would; returns the permission asked for. */
    private static String answerPermission(Activity activity, int requestCode, int result) {
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        Intent ask = startedForResult(activity, requestCode);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(names, ask.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        return ask.getStringArrayExtra(names)[0];
    }

    /** The activity the app started for the request code (others it started are passed over). */
    private static Intent startedForResult(Activity activity, int requestCode) {
        Intent[] found = new Intent[1];
        await("an activity for result " + requestCode, () -> {
            for (ShadowActivity.IntentForResult r; found[0] == null && (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (r.requestCode == requestCode) found[0] = r.intent;
            }
            return found[0] != null;
        });
        return found[0];
    }
}

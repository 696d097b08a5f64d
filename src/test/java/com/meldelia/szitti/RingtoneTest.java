/*
 * Tests the screen's context-menu path for making a track the ringtone, notification sound or
 * alarm sound. setUp launches the screen with storage permission granted and records the action of
 * every broadcast the ringtone service sends. Each test picks menu items with choose, which runs
 * the Host until the app is quiet. It then checks the copied file, the MediaStore insert and the
 * default sound with assertSet. Other helpers answer the write-settings screen and the permission
 * screen by feeding results back to the activity, the way the system would.
 */
package com.meldelia.szitti;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Setting a track as ringtone, notification or alarm sound from the track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Broadcast actions of the ringtone service: SET when a sound is set, ERROR when the copy
     * fails.
     */
    private static final String PREFIX = "com.meldelia.szitti.SetRingtoneService.";
    private static final String SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private Audio426893 activity;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Robolectric's fake MediaStore acts as for scoped-storage apps and refuses DATA; this app
        // targets 26 (legacy storage), so without it the resolver records the insert instead.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        host = Host.start();
        // Granted before launch, so the plain path needs no permission prompt.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity = host.launch(null).get();
        // The screen's own playlist, read from its private field, so items added in tests can be
        // picked by their menu track index.
        playlist = ReflectionHelpers.getField(activity, "playlist");
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void eachKindCopiesTheAssetTrackAndMakesItTheDefault() throws Exception {
        // Groups 1, 2 and 3 use tracks 0, 1 and 2, so each kind copies a different asset and each
        // check sees its own file.
        choose(1, 0);
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE, 0);
        choose(2, 1);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, 1);
        choose(3, 2);
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM, 2);
        assertEquals(List.of(SET, SET, SET), broadcasts);
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenComesFirst() throws Exception {
        setCanWrite(false);
        choose(2, 0);
        ShadowActivity.IntentForResult request = confirmAndOpenSettings();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
        // The settings screen is opened for this app's package URI.
        assertEquals(Uri.parse("package:com.meldelia.szitti"), request.intent.getData());
        assertTrue(broadcasts.isEmpty());
        // Access is allowed before the result comes back, as if the user allowed it there;
        // RESULT_OK then resumes the request the screen was holding.
        setCanWrite(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.run();
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, 0);

        // Returning without access drops the request.
        setCanWrite(false);
        choose(3, 0);
        request = confirmAndOpenSettings();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.run();
        // The cancelled alarm request sets no default, and the only broadcast is the earlier SET.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        assertEquals(List.of(SET), broadcasts);
    }

    @Test
    public void withoutStoragePermissionItIsRequestedFirst() throws Exception {
        // Denied, so the screen has to ask before it can copy anything.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Where the system asks for a rationale, the dialog comes before the request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(2, 0);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        clickOk(rationale);
        // The request code equals the menu group, 2 for notification, so the answer can resume the
        // right kind.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denied: nothing is copied and nothing is broadcast.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(broadcasts.isEmpty());

        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        choose(3, 0);
        // With no rationale wanted, no new dialog appears, so the latest dialog is still the first
        // one.
        assertSame(rationale, ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertTrue(broadcasts.isEmpty());
        // Granted on the app as well as in the answer, so later permission checks also pass.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM, 0);
        assertEquals(List.of(SET), broadcasts);
    }

    @Test
    public void liveStreamsPhonelessRingtonesAndUnmountedStorageAreRefused() {
        // The added stream is track 3, after the three shipped tracks.
        playlist.items.add(new AudioItem("http://radio.example.com/live", "Live", "", AudioItem.Source.STREAM));
        choose(2, 3);
        assertToast(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)));

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a phone, the ringtone kind is refused.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));

        // With storage unmounted, the alarm kind is refused too, and none of these refusals sends
        // a broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertToast(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void remoteTracksAreFetchedAndTracksThatCannotBeCopiedEndWithError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Seven bytes, compared byte for byte with the copy.
        byte[] tone = {'R', 'I', 'F', 'F', 1, 2, 3};
        // Any other path is answered 404.
        server.createContext("/sounds/chime.wav", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        try {
            // getHostString gives the loopback address as written, with no name lookup.
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            playlist.items.add(new AudioItem(base + "/sounds/chime.wav", "Chime", "", AudioItem.Source.URL));
            playlist.items.add(new AudioItem(base + "/sounds/gone.wav", "Gone", "", AudioItem.Source.URL));
            playlist.items.add(new AudioItem("/no/such/dir/lost.wav", "Lost", "", AudioItem.Source.FILE));
            // Tracks 3, 4 and 5 are the three added. chime is fetched and copied, gone gets a 404,
            // and lost has no file, so the last two end in ERROR.
            choose(2, 3);
            File file = new File(Environment.getExternalStoragePublicDirectory(DIRECTORY_NOTIFICATIONS), "chime.wav");
            assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
            choose(2, 4);
            choose(3, 5);
        } finally {
            server.stop(0);
        }
        assertEquals(List.of(SET, ERROR, ERROR), broadcasts);
        // The failed alarm request sets no default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    /** Chooses a context menu item: group 1 ringtone, 2 notification, 3 alarm; id the track index. */
    private void choose(int group, int track) {
        // host.run after the click lets the started ringtone service run and its broadcast arrive
        // before the caller checks.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private void setCanWrite(boolean allowed) {
        // The screen's write-settings check follows this app-op for the app's uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private ShadowActivity.IntentForResult confirmAndOpenSettings() {
        clickOk(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Fails unless the screen started the settings screen for a result, with request code 50.
        assertEquals(50, request.requestCode);
        return request;
    }

    private void clickOk(Dialog dialog) {
        // Fails if no dialog is showing, for example when the screen went straight to the request.
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the system's storage permission screen as the user would. */
    private void answerPermissionRequest(int result) {
        // The permission prompt is an activity started for a result. The answer carries the
        // permission names and results as the extras Android's requestPermissions result uses.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, answer);
        host.run();
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The track is in the kind's public folder, in MediaStore as that kind, and the default. */
    private void assertSet(int type, String directory, String kindColumn, int track) throws Exception {
        assertEquals(SET, broadcasts.get(broadcasts.size() - 1));
        AudioItem item = playlist.getItem(track);
        // The copy keeps the asset's file name, item.uri, inside the kind's public folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), item.uri);
        try (InputStream asset = host.app.getAssets().open(playlist.folder + "/" + item.uri)) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        // Only the last insert is checked, so the choose just before must be the one that
        // inserted.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues values = insert.getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(item.title, values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsBoolean(kindColumn));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The default must be a row under the URI the insert went to, such as that URI followed by
        // "/5"; on failure, the message prints both.
        assertTrue(uri + " under " + insert.getUri(), uri.toString().startsWith(insert.getUri() + "/"));
    }
}

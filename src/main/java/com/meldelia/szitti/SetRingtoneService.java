/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, folder and
 * sound type from the extras and hands them to setSound. setSound picks the public folder and
 * MediaStore flag for the type, calls copy, which streams from open, then inserts the copy and
 * sets it as the default. Every path ends in exactly one local broadcast: RINGTONE_SET only when
 * setSound returns true, ERROR otherwise.
 */
package com.meldelia.szitti;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the matching
 * public folder, adds the copy to MediaStore as that kind of sound and sets it as the default.
 * Broadcasts RINGTONE_SET locally when done, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String AUDIO_ITEM_EXTRA = "com.meldelia.szitti.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER_EXTRA = "com.meldelia.szitti.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE_EXTRA = "com.meldelia.szitti.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.meldelia.szitti.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.meldelia.szitti.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so a null intent, a null item, a false result or a caught exception all
        // report failure.
        String action = BROADCAST_ERROR;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM_EXTRA);
            String folder = intent.getStringExtra(AUDIO_FOLDER_EXTRA);
            // The -1 default matches no RingtoneManager type, so a missing extra makes setSound
            // return false.
            int type = intent.getIntExtra(RINGTONE_TYPE_EXTRA, -1);
            try {
                if (item != null && setSound(item, folder, type)) {
                    action = BROADCAST_RINGTONE_SET;
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Could not set the sound", e);
            }
        }
        Intent broadcast = new Intent(action);
        // Receivers must also list CATEGORY_DEFAULT in their filter, because an intent only
        // matches filters that contain all of its categories.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Returns false for an unknown sound type or when MediaStore does not take the copy. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kindColumn;
        // The same type value picks the target folder, the MediaStore flag column and, at the end,
        // which default gets set.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder does not exist yet; failing to create it aborts
        // before anything is copied.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A remote item uses the last segment of its URL path, e.g. a uri ending in /songs/b.mp3
        // gives b.mp3; otherwise the last part of the path is used, e.g. sub/x.ogg gives x.ogg.
        String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
        if (TextUtils.isEmpty(name)) {
            throw new IOException("No file name in " + item.uri);
        }
        // A file of the same name already in the folder is overwritten by the copy.
        File file = new File(dir, name);
        copy(item, folder, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // Takes the text after the last dot, lowercased, e.g. Tone.MP3 gives mp3; with no dot,
        // lastIndexOf returns -1 and the whole name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An extension unknown to MimeTypeMap leaves the MIME column unset.
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(kindColumn, true);
        // getContentUriForPath chooses the MediaStore audio table that matches the file's path.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        // A refused insert still leaves the copied file in the folder.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** Copies the track into the file; a partly written file is deleted. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // The source is opened first, so an unreadable track leaves an earlier copy in place.
        try (InputStream in = open(item, folder)) {
            try (OutputStream out = new FileOutputStream(file)) {
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // Only a failure while creating or writing the target deletes it; the rethrow lets
                // onHandleIntent report ERROR.
                file.delete();
                throw e;
            }
        }
    }

    /** Opens the asset in the playlist folder, the file at its path, or the remote URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the playlist folder, e.g. folder music and uri a.mp3 open
            // music/a.mp3.
            return getAssets().open(folder + "/" + item.uri);
        }
        if (!item.isRemote()) {
            // A non-asset, non-remote uri is treated as a local file path.
            return new FileInputStream(item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // getResponseCode sends the request, so network failures surface here as IOException.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The connection is released here because the caller never receives a stream it could
            // close.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        // Closing this stream in copy's try-with-resources is what ends use of the connection.
        return connection.getInputStream();
    }
}

package net.renravan.freequran;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. On a worker thread it
 * copies the audio (an asset of the playlist folder, or the item's http URL) into the shared
 * folder for that type, registers the copy with the media store, makes it the default, and
 * broadcasts RINGTONE_SET, or ERROR when any step fails. Before Android 10 the copy is a file the
 * store is given the path of; since then the store makes the file and the copy is written through
 * its entry. Each start stops the service when done.
 */
public class SetRingtoneService extends Service {
    private static final String TAG = "SetRingtoneService";

    static final String EXTRA_AUDIO_ITEM = "net.renravan.freequran.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "net.renravan.freequran.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "net.renravan.freequran.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "net.renravan.freequran.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "net.renravan.freequran.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "net.renravan.freequran.extra.ERROR_MESSAGE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                setRingtone(intent);
                stopSelf(startId);
            }
        }, TAG).start();
        return START_NOT_STICKY;
    }

    private void setRingtone(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri ringtone = item != null ? install(item, folder, type) : null;
            if (ringtone != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
                Intent broadcast = new Intent(ACTION_RINGTONE_SET);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(broadcast);
                return;
            }
        } catch (IOException | RuntimeException e) {
            // A failed open or copy, or a refusal from the media store or the settings.
            Log.w(TAG, "Could not set the sound", e);
        }
        Intent broadcast = new Intent(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_setting_ringtone));
        sendBroadcast(broadcast);
    }

    /**
     * Copies the audio into the shared folder for the type and registers it with the media store.
     * Returns the media store entry, or null when the item names no file or the store refuses it.
     */
    private Uri install(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.getUri()).getLastPathSegment();
        if (name == null) {
            return null;
        }
        String directoryType = getDirectoryType(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
        values.put(getTypeColumn(type), true);

        InputStream in = item.isAsset()
                ? getAssets().open(folder + "/" + item.getUri())
                : new URL(item.getUri()).openStream();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store refuses a path: it makes the file in the shared
                // folder named by the entry, and the copy is written through the entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
                Uri entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (entry != null) {
                    try {
                        copy(in, getContentResolver().openOutputStream(entry));
                    } catch (IOException e) {
                        getContentResolver().delete(entry, null, null);
                        throw e;
                    }
                }
                return entry;
            }
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            directory.mkdirs();
            File file = new File(directory, name);
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getDirectoryType(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getTypeColumn(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        case RingtoneManager.TYPE_ALARM:
            return MediaStore.Audio.AudioColumns.IS_ALARM;
        default:
            return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }
}

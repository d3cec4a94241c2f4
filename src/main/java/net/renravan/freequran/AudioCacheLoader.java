package net.renravan.freequran;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the map saved by AudioCacheSaver under extra FILENAME and answers LOADED with it in
 * AUDIO_CACHE (a fresh empty map when nothing was saved under that name yet), or ERROR when the
 * file can't be read.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = intent.getStringExtra("net.renravan.freequran.extra.FILENAME");
        Intent broadcast = new Intent("net.renravan.freequran.AudioCacheLoader.broadcast.LOADED");

        AudioCacheMap map;
        try {
            byte[] data = new AtomicFile(new File(getFilesDir(), filename)).readFully();
            map = AudioCacheMap.fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException | JSONException | IllegalArgumentException e) {
            map = null;
            broadcast.setAction("net.renravan.freequran.AudioCacheLoader.broadcast.ERROR");
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.renravan.freequran.extra.FILENAME", filename);
        if (map != null) {
            broadcast.putExtra("net.renravan.freequran.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);

        stopSelf(startId);
        return START_NOT_STICKY;
    }
}

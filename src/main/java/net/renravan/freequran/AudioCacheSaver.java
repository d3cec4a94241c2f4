package net.renravan.freequran;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map in extra AUDIO_CACHE as JSON to extra FILENAME in the app's files folder, and
 * answers with SAVED or ERROR. AtomicFile keeps the old file whole if a write breaks off.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = intent.getStringExtra("net.renravan.freequran.extra.FILENAME");
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("net.renravan.freequran.extra.AUDIO_CACHE");
        String action = "net.renravan.freequran.AudioCacheSaver.broadcast.SAVED";

        AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
        FileOutputStream out = null;
        try {
            byte[] data = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
            out = file.startWrite();
            out.write(data);
            file.finishWrite(out);
        } catch (IOException | JSONException e) {
            if (out != null) {
                file.failWrite(out);
            }
            action = "net.renravan.freequran.AudioCacheSaver.broadcast.ERROR";
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.renravan.freequran.extra.FILENAME", filename);
        sendBroadcast(broadcast);

        stopSelf(startId);
        return START_NOT_STICKY;
    }
}

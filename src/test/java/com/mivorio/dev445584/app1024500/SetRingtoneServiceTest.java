/*
 * Drives SetRingtoneService by calling onHandleIntent directly on the test thread. Results are
 * checked through Robolectric's content resolver, RingtoneManager's stored defaults and the local
 * broadcasts the service sends. A receiver registered before each test records the action of every
 * RINGTONE_SET or ERROR broadcast, with the shared prefix stripped.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name starts with this prefix, and the receiver strips it so the test
     * compares short names.
     */
    static final String PREFIX = "com.mivorio.dev445584.app1024500.SetRingtoneService.";
    static final String FOLDER = "Audio585732/playlist_1024500_445584_585732";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Local broadcasts reach this receiver through the main looper, which is why setSound
        // idles the looper after each request.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /**
     * The service is created once per test instance, and each request runs to its end before
     * setSound returns, because onHandleIntent is called directly.
     */
    private final SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();

    private void setSound(AudioItem item, int type) {
        service.onHandleIntent(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER).putExtra(PREFIX + "RINGTONE_TYPE", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledTrackBecomesTheDefaultOfEachType() throws Exception {
        ShadowContentResolver resolver = shadowOf(service.getContentResolver());
        byte[] bells;
        try (InputStream in = app.getAssets().open(FOLDER + "/bells.mp3")) {
            bells = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The test expects the shadow resolver to number inserts from 1, so request i gets the
            // row EXTERNAL_CONTENT_URI/(i+1): ringtone 1, notification 2, alarm 3.
            Uri expected = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Integer.toString(i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Whatever the service writes to that URI lands in copy, which is compared with the
            // asset's bytes.
            resolver.registerOutputStream(expected, copy);
            setSound(new AudioItem("bells.mp3", "Evening Bells", "", AudioItem.TrackType.AUDIO), types[i]);
            assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // Insert i must set the flag column that matches its type, for example IS_ALARM for
            // TYPE_ALARM.
            assertTrue(resolver.getInsertStatements().get(i).getContentValues().getAsBoolean(flags[i]));
            assertArrayEquals(bells, copy.toByteArray());
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void liveStreamIsRefused() {
        // A STREAM item is refused: only ERROR is broadcast, and the alarm default stays unset.
        setSound(new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

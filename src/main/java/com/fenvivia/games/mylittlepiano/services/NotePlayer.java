/*
 * Holds one process-wide SoundPool loaded with piano samples, keyed by note names from "C1" to
 * "B7", including sharps. init must be called with a Context before playNote, because it fetches
 * the audio service, builds the pool and fills the name-to-sound map. playNote looks up the Note's
 * name and plays its sample at one of three fixed volume levels. release clears the map and frees
 * the pool, after which playNote finds no entry and makes no sound.
 */
package com.fenvivia.games.mylittlepiano.services;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.models.Note;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotePlayer {

    /**
     * Maps a note name such as "C#4" to the sound ID that SoundPool.load returned. It stays null
     * until init runs.
     */
    private Map<String, Integer> noteSounds;
    private Context context;
    private SoundPool soundPool;
    private static NotePlayer instance = new NotePlayer();
    private AudioManager audioManager;
    private float maxVolume;
    /**
     * These are float fields, so volume/maxVolume below is a float division. For example, 7 and 15
     * give about 0.47 rather than 0.
     */
    private float volume;
    private float volumeRatio;

    private NotePlayer() {}

    public static NotePlayer getInstance() { return instance; }

    /**
     * The value is passed as both the left and the right channel volume, where SoundPool's range
     * is 0 to 1. HIGH plays at full level and LOW at 0.3.
     */
    public enum VolumeLevel {
        HIGH(1f),MEDIUM(0.5f),LOW(0.3f);
        float volume;

        VolumeLevel(float volume) {
            this.volume = volume;
        }

        public float getVolume() { return volume; }
    }

    /**
     * A null sound ID, which comes from an unmapped note name, is ignored without playing.
     */
    private void playSound(Integer sound, float volume) {
        if (sound != null) {
            // Priority 1, loop 0 (play once) and rate 1f (normal pitch and speed).
            soundPool.play(sound, volume, volume, 1, 0, 1f);
        }
    }

    private void loadSounds() {
        // Reads the current and maximum levels of the music stream, the same stream the samples
        // play on before Lollipop.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        //get the current 'volume'
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        //get the maximum 'volume'
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        volumeRatio = volume/maxVolume;

        // Both branches cap the pool at four simultaneous streams. From Lollipop on, the Builder
        // with USAGE_MEDIA attributes is used, and older versions fall back to the stream-type
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).build()).setMaxStreams(4).build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        }

        soundPool.autoPause();
        soundPool.autoResume();

        // Concurrent map so lookups from playback threads can run alongside other access without
        // external locking.
        noteSounds = new ConcurrentHashMap();
        // Seven octaves of 12 semitones give 84 entries. Sharps use the "_s" raw resources.
        // SoundPool.load returns an ID at once while decoding continues asynchronously, so a note
        // played right after init may not sound yet.
        noteSounds.put("C1", soundPool.load(context, R.raw.c1, 1));
        noteSounds.put("C#1", soundPool.load(context, R.raw.c1_s, 1));
        noteSounds.put("D1", soundPool.load(context, R.raw.d1, 1));
        noteSounds.put("D#1", soundPool.load(context, R.raw.d1_s, 1));
        noteSounds.put("E1", soundPool.load(context, R.raw.e1, 1));
        noteSounds.put("F1", soundPool.load(context, R.raw.f1, 1));
        noteSounds.put("F#1", soundPool.load(context, R.raw.f1_s, 1));
        noteSounds.put("G1", soundPool.load(context, R.raw.g1, 1));
        noteSounds.put("G#1", soundPool.load(context, R.raw.g1_s, 1));
        noteSounds.put("A1", soundPool.load(context, R.raw.a1, 1));
        noteSounds.put("A#1", soundPool.load(context, R.raw.a1_s, 1));
        noteSounds.put("B1", soundPool.load(context, R.raw.b1, 1));
        noteSounds.put("C2", soundPool.load(context, R.raw.c2, 1));
        noteSounds.put("C#2", soundPool.load(context, R.raw.c2_s, 1));
        noteSounds.put("D2", soundPool.load(context, R.raw.d2, 1));
        noteSounds.put("D#2", soundPool.load(context, R.raw.d2_s, 1));
        noteSounds.put("E2", soundPool.load(context, R.raw.e2, 1));
        noteSounds.put("F2", soundPool.load(context, R.raw.f2, 1));
        noteSounds.put("F#2", soundPool.load(context, R.raw.f2_s, 1));
        noteSounds.put("G2", soundPool.load(context, R.raw.g2, 1));
        noteSounds.put("G#2", soundPool.load(context, R.raw.g2_s, 1));
        noteSounds.put("A2", soundPool.load(context, R.raw.a2, 1));
        noteSounds.put("A#2", soundPool.load(context, R.raw.a2_s, 1));
        noteSounds.put("B2", soundPool.load(context, R.raw.b2, 1));
        noteSounds.put("C3", soundPool.load(context, R.raw.c3, 1));
        noteSounds.put("C#3", soundPool.load(context, R.raw.c3_s, 1));
        noteSounds.put("D3", soundPool.load(context, R.raw.d3, 1));
        noteSounds.put("D#3", soundPool.load(context, R.raw.d3_s, 1));
        noteSounds.put("E3", soundPool.load(context, R.raw.e3, 1));
        noteSounds.put("F3", soundPool.load(context, R.raw.f3, 1));
        noteSounds.put("F#3", soundPool.load(context, R.raw.f3_s, 1));
        noteSounds.put("G3", soundPool.load(context, R.raw.g3, 1));
        noteSounds.put("G#3", soundPool.load(context, R.raw.g3_s, 1));
        noteSounds.put("A3", soundPool.load(context, R.raw.a3, 1));
        noteSounds.put("A#3", soundPool.load(context, R.raw.a3_s, 1));
        noteSounds.put("B3", soundPool.load(context, R.raw.b3, 1));
        noteSounds.put("C4", soundPool.load(context, R.raw.c4, 1));
        noteSounds.put("C#4", soundPool.load(context, R.raw.c4_s, 1));
        noteSounds.put("D4", soundPool.load(context, R.raw.d4, 1));
        noteSounds.put("D#4", soundPool.load(context, R.raw.d4_s, 1));
        noteSounds.put("E4", soundPool.load(context, R.raw.e4, 1));
        noteSounds.put("F4", soundPool.load(context, R.raw.f4, 1));
        noteSounds.put("F#4", soundPool.load(context, R.raw.f4_s, 1));
        noteSounds.put("G4", soundPool.load(context, R.raw.g4, 1));
        noteSounds.put("G#4", soundPool.load(context, R.raw.g4_s, 1));
        noteSounds.put("A4", soundPool.load(context, R.raw.a4, 1));
        noteSounds.put("A#4", soundPool.load(context, R.raw.a4_s, 1));
        noteSounds.put("B4", soundPool.load(context, R.raw.b4, 1));
        noteSounds.put("C5", soundPool.load(context, R.raw.c5, 1));
        noteSounds.put("C#5", soundPool.load(context, R.raw.c5_s, 1));
        noteSounds.put("D5", soundPool.load(context, R.raw.d5, 1));
        noteSounds.put("D#5", soundPool.load(context, R.raw.d5_s, 1));
        noteSounds.put("E5", soundPool.load(context, R.raw.e5, 1));
        noteSounds.put("F5", soundPool.load(context, R.raw.f5, 1));
        noteSounds.put("F#5", soundPool.load(context, R.raw.f5_s, 1));
        noteSounds.put("G5", soundPool.load(context, R.raw.g5, 1));
        noteSounds.put("G#5", soundPool.load(context, R.raw.g5_s, 1));
        noteSounds.put("A5", soundPool.load(context, R.raw.a5, 1));
        noteSounds.put("A#5", soundPool.load(context, R.raw.a5_s, 1));
        noteSounds.put("B5", soundPool.load(context, R.raw.b5, 1));
        noteSounds.put("C6", soundPool.load(context, R.raw.c6, 1));
        noteSounds.put("C#6", soundPool.load(context, R.raw.c6_s, 1));
        noteSounds.put("D6", soundPool.load(context, R.raw.d6, 1));
        noteSounds.put("D#6", soundPool.load(context, R.raw.d6_s, 1));
        noteSounds.put("E6", soundPool.load(context, R.raw.e6, 1));
        noteSounds.put("F6", soundPool.load(context, R.raw.f6, 1));
        noteSounds.put("F#6", soundPool.load(context, R.raw.f6_s, 1));
        noteSounds.put("G6", soundPool.load(context, R.raw.g6, 1));
        noteSounds.put("G#6", soundPool.load(context, R.raw.g6_s, 1));
        noteSounds.put("A6", soundPool.load(context, R.raw.a6, 1));
        noteSounds.put("A#6", soundPool.load(context, R.raw.a6_s, 1));
        noteSounds.put("B6", soundPool.load(context, R.raw.b6, 1));
        noteSounds.put("C7", soundPool.load(context, R.raw.c7, 1));
        noteSounds.put("C#7", soundPool.load(context, R.raw.c7_s, 1));
        noteSounds.put("D7", soundPool.load(context, R.raw.d7, 1));
        noteSounds.put("D#7", soundPool.load(context, R.raw.d7_s, 1));
        noteSounds.put("E7", soundPool.load(context, R.raw.e7, 1));
        noteSounds.put("F7", soundPool.load(context, R.raw.f7, 1));
        noteSounds.put("F#7", soundPool.load(context, R.raw.f7_s, 1));
        noteSounds.put("G7", soundPool.load(context, R.raw.g7, 1));
        noteSounds.put("G#7", soundPool.load(context, R.raw.g7_s, 1));
        noteSounds.put("A7", soundPool.load(context, R.raw.a7, 1));
        noteSounds.put("A#7", soundPool.load(context, R.raw.a7_s, 1));
        noteSounds.put("B7", soundPool.load(context, R.raw.b7, 1));
    }

    /**
     * Stores the context before loadSounds, which needs it both for the audio service and for
     * every load call.
     */
    public void init(Context context) {
        this.context = context;
        loadSounds();
    }

    public void playNote(Note note, VolumeLevel volume) {
        // Throws NullPointerException if called before init, because noteSounds is still null. A
        // name missing from the map plays nothing.
        playSound(noteSounds.get(note.getNote()), volume.getVolume());
    }

    /**
     * Both null checks let release run safely even when init was never called.
     */
    public void release() {
        if (noteSounds != null) {
            noteSounds.clear();
        }
        if (soundPool != null) {
            soundPool.release();
        }
    }

}

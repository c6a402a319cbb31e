/*
 * Plays alert sounds for an Activity: looping asset sounds for the warning and danger states,
 * one-shot playback of a URI, a bundled raw ringtone, and repeated system alarm sounds. One
 * MediaPlayer field is shared by the looping and URI paths. playWarning and playDanger stop any
 * current sound before starting their own, and stopRingtone releases the player and returns the
 * state to StateSafe. Playback volume is read from the alarm stream when setVolume runs and is
 * applied to each player created afterwards.
 */
package kr.pridabex.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public class SoundUtil {
    public static final String TAG = "SoundUtil";
    /**
     * State codes returned by getRingtoneState; playWarning and playDanger set them, and
     * stopRingtone resets to StateSafe.
     */
    public static final int StateSafe = 0;
    public static final int StateWarning = 1;
    public static final int StateDanger = 2;
    /**
     * Asset-relative paths, opened with AssetManager.openFd in playRingtone(String).
     */
    public static final String WarningSound = "sound/beep1.mp3";
    public static final String DangerSound = "sound/alarm1.mp3";

    private Activity mActivity = null;
    private MediaPlayer ringtonePlayer = null;
    private float mVolLeft;
    private float mVolRight;
    private int mRingtoneState;

    public SoundUtil(Activity activity) {
        mRingtoneState = StateSafe;

        mActivity = activity;
        // Takes the alarm stream's current level as the starting playback volume.
        setVolume(0,0);
    }

    public void setVolume(float volLeft, float volRight) {
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        // Volume level is scaled from the alarm stream's range
        double max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        double volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        // Both channels take the same alarm stream level, e.g. level 5 of 7 gives 5/7 ≈ 0.71.
        mVolLeft = (float)(volume / max);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        mVolRight = (float)(volume / max);
    }

    public void playRingtone(Uri ringtoneUri) {
        // Plays once without looping and leaves mRingtoneState unchanged. A URI that cannot be
        // played leaves no player.
        if (ringtonePlayer != null)
            ringtonePlayer.release();
        ringtonePlayer = MediaPlayer.create(mActivity.getApplicationContext(), ringtoneUri);
        if (ringtonePlayer == null)
            return;
        try {
            ringtonePlayer.setVolume(mVolLeft, mVolRight);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        ringtonePlayer.start();
    }

    /**
     * Prepares the asset synchronously and loops it until stopRingtone is called. Any failure,
     * such as a missing asset, is printed, and the player is left in whatever state it had
     * reached.
     */
    public void playRingtone(String fileName) {
        try {
            ringtonePlayer = new MediaPlayer();
            AssetFileDescriptor afd = mActivity.getAssets().openFd(fileName);
            ringtonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer lets the caller close the descriptor once setDataSource returns.
            afd.close();
            ringtonePlayer.prepare();
            ringtonePlayer.setVolume(mVolLeft, mVolRight);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopRingtone() {
        // The state is reset even when no player exists.
        mRingtoneState = StateSafe;
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            // Cleared so that isRingtonePlaying reports false and a later stop does nothing.
            ringtonePlayer = null;
        }
    }

    public boolean isRingtonePlaying() {
        if(ringtonePlayer != null)
            return ringtonePlayer.isPlaying();
        else
            return false;
    }

    public int getRingtoneState() {
        return mRingtoneState;
    }

    public void playCustomRingtone() {
        try {
            // Builds a resource URI for the app's raw/ringtone, makes it the device's default
            // ringtone and then plays it once. Writing that system setting needs permission, and
            // the resulting exception is caught and printed.
            Uri ringtoneUri = Uri.parse("android.resource://" + mActivity.getPackageName() + "/raw/ringtone");
            RingtoneManager.setActualDefaultRingtoneUri(mActivity.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            Ringtone ringtone = RingtoneManager.getRingtone(mActivity.getApplicationContext(), ringtoneUri);
            ringtone.play();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void playWarning() {
        if(isRingtonePlaying()) {
            stopRingtone();
        }
        // Set after stopRingtone, because stopRingtone resets the state to StateSafe.
        mRingtoneState = StateWarning;
        playRingtone(WarningSound);
    }

    public void playDanger() {
        if(isRingtonePlaying()) {
            stopRingtone();
        }
        mRingtoneState = StateDanger;
        playRingtone(DangerSound);
    }

    /**
     * Plays the default alarm sound counter times and blocks the calling thread throughout. Each
     * play waits until the sound ends or 5000 ms pass, polling every 100 ms, so counter 3 can
     * block for about 15 seconds. If no alarm sound can be resolved, nothing plays.
     */
    public void beep(long counter) {
        Ringtone def = RingtoneManager.getRingtone(mActivity, Settings.System.DEFAULT_RINGTONE_URI);

        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        Ringtone alarm = RingtoneManager.getRingtone(mActivity.getBaseContext(), alertSound);
        if(alarm != null) {
            // Logs the titles of the default ringtone and the alarm sound.
            Log.d(TAG, def.getTitle(mActivity)
                    + " and Current Ringtone:"
                    + alarm.getTitle(mActivity));
            long remainingMs = 0;
            int interval = 5000;

            long ctr = 0;
            while (ctr < counter) {
                alarm.play();
                // wait until playback ends, at most 5 seconds
                remainingMs = interval;
                while (alarm.isPlaying() && remainingMs > 0) {
                    remainingMs -= 100;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        // cancelled: keep the interrupt for the caller
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                // Counts the play even when the 5-second wait ran out before the sound ended.
                ctr++;
            }
        }
    }
}

package org.Lanrenix.AbdulrhmanMosad;

/**
 * Something that plays audio and reacts when the audio focus is gained or lost.
 */
public interface AudioFocusable {
    /**
     * Audio focus has been granted (again); full volume playback may resume.
     */
    void onGainedAudioFocus();

    /**
     * Audio focus has been lost.
     *
     * @param canDuck true when playback may go on at a lowered volume, false when it must pause
     */
    void onLostAudioFocus(boolean canDuck);
}

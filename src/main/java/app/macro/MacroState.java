/*
 * Defines the states the macro controls switch between, one value at a time.
 */
package app.macro;

/**
 * What the control bar (overlay.FloatingPanel) shows: waiting, recording (or its pause), playing
 * (or its pause), or a schedule that is armed.
 */
public enum MacroState {
    IDLE,
    RECORD,
    RECORDING_PAUSE,
    PLAY,
    PAUSE,
    SCHEDULE
}

// Stand-in for the MIDP media API's TempoControl, which MicroEmulator lacks: only the members
// that SpriteAnimator calls. MicroEmulator's Player.getControl answers null for it.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Extends Control here, whereas the real TempoControl extends RateControl.
 */
public interface TempoControl extends Control {

    int getTempo();

    int setTempo(int millitempo);
}

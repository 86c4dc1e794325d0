// Stand-in for the MIDP media API's MIDIControl, which MicroEmulator lacks: only the member that
// SpriteAnimator calls. MicroEmulator's Player.getControl answers null for it.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {

    void shortMidiEvent(int type, int data1, int data2);
}

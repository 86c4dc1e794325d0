import java.io.ByteArrayOutputStream;
import java.lang.reflect.*;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in for the audio device, which the test machines lack: a mixer whose Clip lines play
 * silently. open reads the frames, start (or loop) runs the clip for its length in time (times
 * the loops), the position advances with the clock, stop and close stop it, and listeners get
 * the OPEN, START, STOP and CLOSE events that a sound card's lines send. SoundTest selects it
 * with the property javax.sound.sampled.Clip = TestAudioDevice#Silent; lastClip is the clip
 * opened last.
 */
public class TestAudioDevice extends MixerProvider implements InvocationHandler {
    /**
     * Mixer.Info's constructor is protected, so an anonymous subclass is needed.
     */
    static final Mixer.Info INFO = new Mixer.Info("Silent", "test", "stand-in for the audio device", "1") {};
    /**
     * It is set under a clip's lock and read by the test thread.
     */
    static volatile Clip lastClip;
    private final List<LineListener> listeners = new ArrayList<LineListener>();
    private Line.Info info;
    private Line self;
    private AudioFormat format;
    /**
     * 1 until open sets the real rate, so lengthUs never divides by zero.
     */
    private float rate = 1; // frames per second
    private long frames, startMs, startUs, loops;
    private boolean open, running;

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
    /**
     * Every mixer and line is a proxy with its own handler, so each clip keeps its own state.
     */
    public Mixer getMixer(Mixer.Info i) { return (Mixer) line(Mixer.class, new Line.Info(Mixer.class)); }

    private static Line line(Class<?> type, Line.Info info) {
        TestAudioDevice h = new TestAudioDevice();
        h.info = info;
        // self is the proxy, which listeners get as the event source.
        return h.self = (Line) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h);
    }

    private long lengthUs() { return (long) (frames * 1e6 / rate); }

    /** The position now; a clip that has played to its end (and its loops) stops there. */
    private long positionUs() {
        // The saved start plus the time run since start.
        long us = startUs + (running ? (System.currentTimeMillis() - startMs) * 1000 : 0);
        // With loops n >= 0 the clip ends after n + 1 plays: 2000 frames at 8000 Hz with loop(1)
        // stop at 500000 us and rest at 250000 us.
        if (running && loops >= 0 && us >= lengthUs() * (loops + 1)) stop(us = lengthUs());
        // A running clip, or one looping without end, wraps at its length; max(1) covers an empty
        // clip.
        return loops < 0 || running ? us % Math.max(1, lengthUs()) : us;
    }

    private void stop(long us) { startUs = us; running = false; send(LineEvent.Type.STOP, us); }

    private void send(LineEvent.Type type, long us) {
        // Iterates over a copy, so a listener may add or remove listeners while it is being
        // called.
        for (LineListener l : new ArrayList<LineListener>(listeners)) l.update(new LineEvent(self, type, (long) (us * rate / 1e6)));
    }

    /**
     * Callers and the end thread share this state under the one lock.
     */
    public synchronized Object invoke(Object proxy, Method m, Object[] a) throws Exception {
        // The position is taken first, so any call after the end sees the clip stopped.
        long us = positionUs();
        switch (m.getName()) {
            case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == Clip.class;
            case "getLine": return line(Clip.class, (Line.Info) a[0]);
            case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
            case "getMixerInfo": return INFO;
            case "getLineInfo": return info;
            case "open":
                // open with no stream, or on an open clip, does nothing.
                if (a == null || open) break;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int r; (r = ((AudioInputStream) a[0]).read(buf)) > 0; ) out.write(buf, 0, r);
                format = ((AudioInputStream) a[0]).getFormat();
                // Frames are bytes over the frame size: 2000 bytes of mono 8-bit are 2000 frames.
                frames = out.size() / format.getFrameSize();
                rate = format.getFrameRate();
                open = true;
                lastClip = (Clip) proxy;
                send(LineEvent.Type.OPEN, 0);
                break;
            case "loop": case "start":
                if (!open || running) break;
                // start has no arguments and plays once; loop(n) plays n + 1 times.
                loops = a != null ? (Integer) a[0] : 0;
                startMs = System.currentTimeMillis();
                running = true;
                send(LineEvent.Type.START, startUs);
                Thread end = new Thread(() -> { // the device stops the clip at its end
                    synchronized (this) {
                        // wait releases the lock; every 5 ms positionUs may stop the clip and send
                        // STOP, which ends the loop.
                        try { while (running) { wait(5); positionUs(); } } catch (InterruptedException e) { }
                    }
                });
                end.setDaemon(true);
                end.start();
                break;
            case "stop": if (running) stop(us); break;
            // Stops first, so STOP comes before CLOSE; CLOSE is sent only by an open clip.
            case "close": if (running) stop(us); if (open) send(LineEvent.Type.CLOSE, us); open = false; break;
            case "isOpen": return open;
            case "isRunning": case "isActive": return running;
            case "getMicrosecondPosition": return us;
            case "setMicrosecondPosition": startUs = (Long) a[0]; startMs = System.currentTimeMillis(); break;
            case "getFrameLength": return (int) frames;
            case "getFormat": return format;
            case "addLineListener": listeners.add((LineListener) a[0]); break;
            case "removeLineListener": listeners.remove(a[0]); break;
            case "getControl": throw new IllegalArgumentException("no controls");
            case "equals": return proxy == a[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "TestAudioDevice " + info;
        }
        // Any other method gets an empty array, false, zero or null.
        Class<?> r = m.getReturnType();
        return r.isArray() ? Array.newInstance(r.getComponentType(), 0) : r == boolean.class ? (Object) false
                : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
    }
}

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.microedition.lcdui.Canvas;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import org.junit.*;

/** The sound plays on TestAudioDevice, which stands in for the machine's missing audio device. */
public class SoundTest {

    /** Sound 0 of DataSounds: 0.25 s at 8000 Hz. */
    static final int SOUND_FRAMES = 2000;

    /** The tests run the game's frames themselves: its loop is halted, the game not suspended. */
    @BeforeClass
    public static void haltLoop() throws Exception {
        // This is set before any Clip is opened so AudioSystem picks the Silent mixer of
        // TestAudioDevice.
        System.setProperty("javax.sound.sampled.Clip", "TestAudioDevice#Silent");
        GameRunner.haltLoop();
    }

    @Before
    public void freePlayer() {
        // Each test starts with no player and nothing suspended, and lastClip is cleared so a test
        // sees only its own clip.
        GameEngine.suspended = false;
        SpriteAnimator.stopPlayer(0);
        SpriteAnimator.resumeAll();
        TestAudioDevice.lastClip = null;
    }

    @AfterClass
    public static void resumeLoop() {
        SpriteAnimator.stopPlayer(0);
        GloftGRIO.game.resumeGame();
    }

    static Clip pressFire() {
        // One updateGame frame reads the FIRE bit and starts player 0.
        GameCanvas.keysPressed |= 1 << Canvas.FIRE;
        GloftGRIO.game.updateGame();
        assertNotNull(SpriteAnimator.players[0]);
        return TestAudioDevice.lastClip;
    }

    @Test
    public void fireKeyPlaysTheSoundFromThePack() {
        Clip clip = pressFire();
        assertEquals(SOUND_FRAMES, clip.getFrameLength());
        assertTrue(clip.isRunning());
    }

    @Test
    public void soundStopsAfterItsLoops() throws Exception {
        Clip clip = pressFire();
        // Two plays of 2000 frames at 8000 Hz take 500 ms; the wait of 1000 ms leaves room.
        Thread.sleep(4 * SOUND_FRAMES / 8); // MicroEmulator's Clip.loop(1) plays it twice
        assertFalse(clip.isRunning());
    }

    @Test
    public void stopPlayerClosesThePlayer() {
        Clip clip = pressFire();
        SpriteAnimator.stopPlayer(0);
        SpriteAnimator.resumeAll();
        assertNull(SpriteAnimator.players[0]);
        assertFalse(clip.isOpen());
    }

    @Test
    public void adpcmDecodesToAnUnsigned8BitPcmWav() throws Exception {
        // A mono IMA ADPCM WAV of two 256-byte blocks: predictor, step index, 504 4-bit codes.
        ByteBuffer b = ByteBuffer.allocate(60 + 2 * 256).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8: 572 - 8 = 564.
        b.put("RIFF".getBytes()).putInt(52 + 2 * 256).put("WAVEfmt ".getBytes()).putInt(20);
        // 0x11 is IMA ADPCM, mono at 8000 Hz; 4055 bytes/s is 256 * 8000 / 505, and each block is
        // 256 bytes.
        b.putShort((short) 0x11).putShort((short) 1).putInt(8000).putInt(4055).putShort((short) 256);
        // 4 bits a sample; 505 samples a block are the header's sample plus (256 - 4) * 2 codes.
        b.putShort((short) 4).putShort((short) 2).putShort((short) 505);
        // fact holds the total of 2 * 505 = 1010 samples.
        b.put("fact".getBytes()).putInt(4).putInt(2 * 505).put("data".getBytes()).putInt(2 * 256);
        // Step index 70 (step 5894), codes 7, 0xC, 0: +11050, -14214 (step 12635), +1911 (15289).
        b.putShort((short) 0).put((byte) 70).put((byte) 0).put((byte) 0xC7).position(b.position() + 251);
        // The second block starts afresh from predictor 0x4000 and step index 0.
        b.putShort((short) 0x4000).put((byte) 0).put((byte) 0);
        byte[] adpcm = b.array();
        assertTrue(SpriteAnimator.isCompressedWav(adpcm));
        GameEngine.openPack("DataSounds");
        // The pack's own sound is not compressed, so it is played as it is.
        assertFalse(SpriteAnimator.isCompressedWav(GameEngine.readPackData(0)));

        byte[] pcm = SpriteAnimator.convertToWav(adpcm);
        // A 44-byte header, then one byte per sample.
        assertEquals(44 + 2 * 505, pcm.length);
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(pcm));
        assertEquals(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 8000, 8, 1, 1, 8000, false).toString(),
                in.getFormat().toString());
        assertEquals(2 * 505, in.getFrameLength());
        // A sample is the top byte of the 16-bit value, sign flipped; the first is the predictor.
        int[] expected = {128, 128 + (11050 >> 8), 128 + (-3164 >> 8), 128 + (-1253 >> 8)};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("sample " + i, expected[i], pcm[44 + i] & 0xff);
        }
        // Sample 505 is the second block's predictor, not carried on from the first block.
        assertEquals(128 + (0x4000 >> 8), pcm[44 + 505] & 0xff);
    }
}

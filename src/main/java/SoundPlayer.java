import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

// Plays the game's sound effects. No sound files exist: these generated tones stand in for the
// missing sounds, one pitch per effect id. Where the machine has no audio device it plays nothing.
public class SoundPlayer {

    private static final float SAMPLE_RATE = 22050;
    private static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 8, 1, true, false);

    // one thread plays the tones in turn, so the frame is never held up
    private final ExecutorService player = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "sounds");
        thread.setDaemon(true);
        return thread;
    });

    // play effect id, 0 to 14
    public void play(int id) {
        player.execute(() -> tone(id));
    }

    private void tone(int id) {
        // a tenth of a second, a semitone higher for each id from 440 Hz
        double pitch = 440 * Math.pow(2, id / 12.0);
        byte[] samples = new byte[(int) SAMPLE_RATE / 10];
        for (int i = 0; i < samples.length; ++i) {
            samples[i] = (byte) (60 * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE));
        }
        try (SourceDataLine line = AudioSystem.getSourceDataLine(FORMAT)) {
            line.open(FORMAT);
            line.start();
            line.write(samples, 0, samples.length);
            line.drain();
        } catch (Exception noAudioDevice) {
            // no audio device: play nothing
        }
    }
}

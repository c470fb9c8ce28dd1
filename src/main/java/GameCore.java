import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

// The base of a game that a screen runs frame by frame: stepFrame is called once a frame and its
// result tells the screen what to do next.
public abstract class GameCore {

    public SoundPlayer sounds = new SoundPlayer(); // plays the game's effects
    public Layer[] layers; // layers[0] is the status layer: keys, score and frames played
    public startup screen; // the screen that runs this game
    public int result; // 0 while playing, 3 when a life was lost, 4 when the game is over

    protected int width; // screen size
    protected int height;
    protected String name; // player's name
    private int level; // difficulty: 0 easy, 1 medium, 2 hard
    private final Random randomizer = new Random();

    public boolean setup(int width, int height, int level, Layer[] layers, startup screen, String name) {
        this.width = width;
        this.height = height;
        this.level = level;
        this.layers = layers;
        this.screen = screen;
        this.name = name;
        result = 0;
        createSprites();
        return true;
    }

    // prepare the next life
    public void reset() {
        result = 0;
    }

    // the code that stepFrame returns: 3 a life was lost, 4 the game is over
    public void switchTo(int code) {
        result = code;
    }

    public int getDifficulty() {
        return level;
    }

    // 0 to n - 1
    public int random(int n) {
        return randomizer.nextInt(n);
    }

    public abstract String getTitle();

    public abstract boolean createSprites();

    public abstract void releaseSprites();

    public abstract int getGameId();

    public abstract void saveState(DataOutputStream stream) throws IOException;

    public abstract void loadState(DataInputStream stream) throws IOException;

    public abstract int stepFrame();

    // seconds a round lasts
    public abstract int getTimeLimit();
}

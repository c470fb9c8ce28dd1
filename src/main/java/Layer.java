// The status layer over the playfield: the keys held, the score and the frames played.
public class Layer {

    public int keys; // keys held, set by the window's key handler: bit 1 left, bit 2 right
    public int score;
    public int frames; // frames played

    // hand the keys to the game and end the round once its time is up
    public void update(GameCore game, Input input) {
        input.action = keys;
        ++frames;
        if (frames >= game.getTimeLimit() * startup.FRAMES_PER_SECOND) {
            game.switchTo(4);
        }
    }

    // add points to the score
    public void addScore(int points, boolean flag) {
        score += points;
    }
}

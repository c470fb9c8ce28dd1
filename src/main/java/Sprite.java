import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// One object on the 32768 x 32768 playfield, in fixed-point units with y growing downward.
public class Sprite {

    public final int id;
    public boolean active;
    public int type; // the game's state of this sprite
    public int counter; // the game's own, never changed here
    public int direction; // the game's own, never changed here
    public int x; // centre
    public int y;
    public int width; // frame size
    public int height;
    public int left; // frame's top-left corner, x - width / 2 and y - height / 2
    public int top;
    public int span; // collision box's offset below the frame's top

    private int boxX; // collision box, relative to left and top
    private int boxWidth;
    private int boxHeight;

    private int frameCount; // animation: frames in a cycle, ticks each frame shows, ticks played
    private int ticksPerFrame;
    private int ticks;

    public Sprite(int id) {
        this.id = id;
    }

    // take the new frame size and restart the animation; no art exists, so the frame value, image
    // and first frame are not kept
    public void setFrame(int frameValue, int imageId, int frameWidth, int frameHeight, int frameCount,
                         int firstFrame, int ticksPerFrame) {
        width = frameWidth;
        height = frameHeight;
        this.frameCount = frameCount;
        this.ticksPerFrame = ticksPerFrame;
        ticks = 0;
        moveTo(x, y);
    }

    // collision box inside the frame
    public void setBounds(int x, int y, int w, int h) {
        boxX = x;
        span = y;
        boxWidth = w;
        boxHeight = h;
    }

    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
        left = x - width / 2;
        top = y - height / 2;
    }

    // one tick of the animation, true each time a whole cycle completes
    public boolean advance() {
        if (++ticks < frameCount * ticksPerFrame) {
            return false;
        }
        ticks = 0;
        return true;
    }

    // the two collision boxes overlap or touch
    public boolean collidesWith(Sprite other) {
        int otherLeft = other.left + other.boxX;
        int otherTop = other.top + other.span;
        return left + boxX <= otherLeft + other.boxWidth && otherLeft <= left + boxX + boxWidth
                && top + span <= otherTop + other.boxHeight && otherTop <= top + span + boxHeight;
    }

    public void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(active);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(counter);
        out.writeInt(direction);
        out.writeInt(ticks);
    }

    public void readState(DataInputStream in) throws IOException {
        active = in.readBoolean();
        int savedX = in.readInt();
        moveTo(savedX, in.readInt());
        counter = in.readInt();
        direction = in.readInt();
        ticks = in.readInt();
    }
}

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

// The program: a window that steps the game 20 times a second, paints the playfield and the status
// line, and hands the arrow keys to the status layer. No art exists: each sprite is painted as a
// rectangle of its frame, coloured by its type.
public class startup extends JPanel {

    public static final int FRAMES_PER_SECOND = 20;
    private static final int PLAYFIELD = 512; // playfield size in pixels
    private static final int STATUS = 24; // status line height in pixels
    private static final double UNITS = 32768; // playfield size in sprite units
    private static final Color STUMP = new Color(140, 90, 40), LOG = new Color(200, 160, 100);

    private final CourierGame game = new CourierGame();
    private final Layer layer = new Layer();
    private final Timer timer = new Timer(1000 / FRAMES_PER_SECOND, event -> step());
    private final File saveFile = new File(game.getGameId() + ".sav");

    // java -jar courier.jar [difficulty]: 0 easy (the default), 1 medium, 2 hard
    public static void main(String[] args) throws IOException {
        startup screen = new startup();
        screen.load(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        SwingUtilities.invokeLater(screen::open);
    }

    private startup() {
        setPreferredSize(new Dimension(PLAYFIELD, PLAYFIELD + STATUS));
        setBackground(new Color(0, 60, 110));
        setFocusable(true);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                layer.keys |= keyBit(event);
            }

            @Override
            public void keyReleased(KeyEvent event) {
                layer.keys &= ~keyBit(event);
            }
        });
    }

    // left arrow bit 1, right arrow bit 2
    private static int keyBit(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.VK_LEFT:
                return 1;
            case KeyEvent.VK_RIGHT:
                return 2;
            default:
                return 0;
        }
    }

    // resume the saved game, if there is one, else start a new game at the difficulty
    private void load(int difficulty) throws IOException {
        if (!saveFile.exists()) {
            setup(difficulty);
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(saveFile))) {
            setup(in.readInt());
            layer.score = in.readInt();
            layer.frames = in.readInt();
            game.loadState(in);
        }
        saveFile.delete();
    }

    private void setup(int difficulty) {
        game.setup(PLAYFIELD, PLAYFIELD, difficulty, new Layer[] { layer }, this, System.getProperty("user.name"));
    }

    // a game still running is saved when the window closes; one that is over writes nothing
    private void save() {
        if (game.result == 4) {
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(saveFile))) {
            out.writeInt(game.getDifficulty());
            out.writeInt(layer.score);
            out.writeInt(layer.frames);
            game.saveState(out);
        } catch (IOException e) {
            System.err.println("could not save the game: " + e);
        }
    }

    private void open() {
        JFrame frame = new JFrame(game.getTitle());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                save();
            }
        });
        frame.add(this);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        requestFocusInWindow();
        timer.start();
    }

    private void step() {
        switch (game.stepFrame()) {
            case 3: // a life was lost: the next one starts
                game.reset();
                break;
            case 4: // game over
                timer.stop();
                break;
            default:
                break;
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int fieldHeight = getHeight() - STATUS;
        Graphics field = g.create(0, 0, getWidth(), fieldHeight);
        double scaleX = getWidth() / UNITS;
        double scaleY = fieldHeight / UNITS;
        for (Sprite sprite : game.sprites) {
            paintSprite(field, sprite, scaleX, scaleY);
        }
        paintSprite(field, game.bonus, scaleX, scaleY);
        paintSprite(field, game.player, scaleX, scaleY);
        field.dispose();

        g.setColor(Color.WHITE);
        if (game.result == 4) {
            g.setFont(g.getFont().deriveFont(Font.BOLD, 40f));
            g.drawString("GAME OVER", getWidth() / 2 - g.getFontMetrics().stringWidth("GAME OVER") / 2, fieldHeight / 2);
            g.setFont(getFont());
        }
        int secondsLeft = game.getTimeLimit() - layer.frames / FRAMES_PER_SECOND;
        g.drawString("SCORE " + layer.score + "    LIVES " + game.lives + "    TIME " + secondsLeft, 8, getHeight() - 8);
    }

    private static void paintSprite(Graphics g, Sprite sprite, double scaleX, double scaleY) {
        if (sprite.active) {
            g.setColor(colourOf(sprite.type));
            g.fillRect((int) (sprite.left * scaleX), (int) (sprite.top * scaleY),
                    (int) Math.ceil(sprite.width * scaleX), (int) Math.ceil(sprite.height * scaleY));
        }
    }

    // the sprite's kind, told by its state
    private static Color colourOf(int type) {
        if (type < 4) {
            return Color.GREEN; // courier
        } else if (type == 4) {
            return Color.RED; // courier exploding
        } else if (type <= 7) {
            return Color.ORANGE; // vehicle that holds a package
        } else if (type <= 10) {
            return Color.CYAN; // vehicle that takes the package
        } else if (type == 11) {
            return Color.YELLOW; // bonus
        } else if (type <= 17) {
            return Color.MAGENTA; // enemy
        } else if (type == 18) {
            return STUMP;
        }
        return LOG;
    }
}

/*
 * Drives CourierGame the way startup does, through a single status Layer: start calls setup with
 * no screen, and step writes the held keys into that layer before each stepFrame, so the layer
 * hands them to the game and counts the frame. quietStart sets the bonus counter and both spawn
 * ticks to NEVER so that nothing appears until a test sets them back, and spawnPair opens the
 * spawn window for five frames and then closes it. The tests check stepFrame's codes: 0 while
 * playing, 3 when a life is lost and 4 when the game is over.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

// The game as startup joins it: CourierGame with one status layer, stepped frame by frame.
class CourierGameTest {

    /**
     * A million frames at 20 a second far outlasts any round, which is at most 100 seconds, or
     * 2000 frames.
     */
    private static final int NEVER = 1_000_000;
    /**
     * The same bits that startup.keyBit gives the arrow keys.
     */
    private static final int LEFT = 1, RIGHT = 2;

    /**
     * JUnit makes a new test object for each test, so score and frames start at 0 in each one, but
     * repeated start calls within a test share this layer.
     */
    private final Layer layer = new Layer();

    private CourierGame start(int difficulty) {
        CourierGame game = new CourierGame();
        // The screen is null because no window runs here; the difficulty fixes the lives and the
        // time limit checked below.
        game.setup(512, 512, difficulty, new Layer[] { layer }, null, "tester");
        return game;
    }

    // no bonus, no enemy and no vehicles unless a test lets them in
    private CourierGame quietStart(int difficulty) {
        CourierGame game = start(difficulty);
        game.bonus.counter = NEVER;
        // The enemy tests set this back to 0 to let the enemy appear.
        game.lastDespawnTick = NEVER;
        game.lastSpawnTick = NEVER;
        return game;
    }

    private int step(CourierGame game, int keys) {
        // The layer copies these keys into the game's Input and counts the frame, so every step
        // also runs the round clock.
        layer.keys = keys;
        return game.stepFrame();
    }

    // the courier stands beside the target: the same centre line and bottom edge
    private static void moveBeside(CourierGame game, Sprite target) {
        // The centre is placed half the courier's height above the target's bottom, so the bottoms
        // match: with a target bottom of 3048 and a courier height of 1024, y is 2536 and the
        // courier's top is 2024.
        game.player.moveTo(target.x, target.top + target.height - game.player.height / 2);
    }

    private static int bottom(Sprite sprite) {
        // The frame's top is y - height / 2, so this is the bottom edge, compared with a stump's
        // or log's top to check that a sprite stands on it.
        return sprite.top + sprite.height;
    }

    // the vehicle of the spawned pair in the given state
    private static Sprite vehicleIn(CourierGame game, int state) {
        // Returns the first match in array order; the tests expect the spawned pair to hold just
        // one vehicle in each state.
        for (Sprite vehicle : game.vehicles) {
            if (vehicle.active && vehicle.type == state) {
                return vehicle;
            }
        }
        throw new AssertionError("no vehicle in state " + state);
    }

    private static void spawnPair(CourierGame game) {
        // A tick far in the past lets the spawn happen; the tests then expect one pair, one
        // vehicle in state 6 and one in state 9.
        game.lastSpawnTick = -NEVER;
        for (int i = 0; i < 5; ++i) {
            game.stepFrame();
        }
        game.lastSpawnTick = NEVER;
    }

    @Test
    void startsOnTheLowestMiddleStumpWithLivesAndTimeByDifficulty() {
        // Indexed by difficulty; the time limit is multiplied by 20 frames a second in
        // Layer.update.
        int[] lives = { 4, 4, 2 };
        int[] seconds = { 100, 90, 80 };
        for (int difficulty = 0; difficulty < 3; ++difficulty) {
            CourierGame game = start(difficulty);
            assertEquals("COURIER", game.getTitle());
            assertEquals(lives[difficulty], game.lives);
            assertEquals(seconds[difficulty], game.getTimeLimit());
            Sprite lowestMiddle = game.sprites[3];
            // 16384 is half of the 32768-unit playfield, the middle column.
            assertEquals(16384, lowestMiddle.x);
            assertTrue(lowestMiddle.top > game.sprites[2].top);
            assertEquals(lowestMiddle.top, bottom(game.player));
            assertEquals(lowestMiddle.left + game.player.width / 2, game.player.x);
        }
    }

    @Test
    void arrowLeapsOneColumnOverOpenGroundAndOffTheEdgeALifeIsLost() {
        CourierGame game = quietStart(0);
        int x = game.player.x;
        step(game, RIGHT);
        for (int i = 0; i < 5; ++i) {
            assertEquals(0, step(game, 0));
        }
        // 3072 units is one column; the leap takes the press frame and five more frames to finish.
        assertEquals(x + 3072, game.player.x);
        assertEquals(0, game.player.type);
        step(game, LEFT);
        for (int i = 0; i < 5; ++i) {
            step(game, 0);
        }
        assertEquals(x, game.player.x);

        // At y 1024 the courier stands on nothing: the first frame only sets it exploding (type 4)
        // and returns 0, and the next returns 3 with one life fewer.
        game.player.moveTo(game.player.x, 1024);
        assertEquals(0, step(game, 0));
        assertEquals(4, game.player.type);
        assertEquals(3, step(game, 0));
        assertEquals(3, game.lives);
        game.reset();
        assertEquals(0, game.result);
        // After reset the courier is expected back on the starting stump.
        assertEquals(game.sprites[3].top, bottom(game.player));
    }

    @Test
    void leapsOnlyOntoALogWithinReachAndUnflaggedAndNeverPastTheEdgeColumns() {
        CourierGame game = quietStart(0);
        int x = game.player.x;
        // the upward logs of the column to the left are out of reach at the start
        step(game, LEFT);
        assertEquals(0, game.player.type);
        Sprite log = null;
        while (log == null) {
            // Sprites 26 to 31 are taken as the logs of the column to the left; a log counts as
            // within reach when its top is within 256 units of the courier's bottom, and the loop
            // waits frame by frame until one is.
            for (int i = 26; i < 32; ++i) {
                if (Math.abs(bottom(game.player) - game.sprites[i].top) <= 256) {
                    log = game.sprites[i];
                }
            }
            if (log == null) {
                step(game, 0);
            }
        }
        // A nonzero counter is expected to refuse the leap, and clearing it to allow it.
        log.counter = 1; // flagged by an event
        step(game, LEFT);
        assertEquals(0, game.player.type);
        log.counter = 0;
        step(game, LEFT);
        assertEquals(1, game.player.type);
        step(game, 0);
        step(game, 0);
        assertEquals(x - 3072, game.player.x);
        assertEquals(log.x, game.player.x);

        // Column centres go up by 3072 from 2560, so column 9 is 2560 + 9 * 3072 = 30208.
        game.player.moveTo(2560, game.sprites[4].top - game.player.height / 2); // column 0
        step(game, LEFT);
        assertEquals(0, game.player.type);
        game.player.moveTo(30208, game.sprites[7].top - game.player.height / 2); // column 9
        step(game, RIGHT);
        assertEquals(0, game.player.type);
    }

    @Test
    void ridesLogsUpAndDown() {
        CourierGame game = quietStart(0);
        Sprite up = game.sprites[28]; // column 3 moves up
        Sprite down = game.sprites[22]; // column 2 moves down
        for (Sprite log : new Sprite[] { up, down }) {
            game.player.moveTo(log.x, log.top - game.player.height / 2);
            int top = log.top;
            for (int i = 0; i < 10; ++i) {
                step(game, 0);
            }
            // Ten frames move a log 2560 units, 256 a frame; a log moving up has a falling top
            // because y grows downward.
            assertEquals(top + (log == up ? -2560 : 2560), log.top);
            assertEquals(log.top, bottom(game.player));
            assertEquals(log.x, game.player.x);
        }
    }

    @Test
    void deliversThePackageOnlyToTheOtherVehicleOfItsPair() {
        CourierGame game = quietStart(0);
        spawnPair(game);
        Sprite pickUp = vehicleIn(game, 6);
        Sprite dropOff = vehicleIn(game, 9);
        // The shared counter ties the two vehicles of a pair together and is the id the courier
        // carries.
        assertEquals(pickUp.counter, dropOff.counter);
        assertEquals(2, game.activeCount);

        moveBeside(game, pickUp);
        step(game, 0);
        assertEquals(pickUp.counter, game.carriedId);
        assertEquals(7, pickUp.type);
        assertEquals(0, layer.score);

        int carried = game.carriedId;
        // Flipping one bit gives an id that always differs from the pair's.
        game.carriedId = carried ^ 0x10; // a package of another pair
        moveBeside(game, dropOff);
        step(game, 0);
        assertEquals(9, dropOff.type);
        assertEquals(0, layer.score);

        game.carriedId = carried;
        moveBeside(game, dropOff);
        step(game, 0);
        assertEquals(10, dropOff.type);
        assertEquals(0, game.carriedId);
        // 10 points at difficulty 0, where the multiplier is 1.
        assertEquals(10, layer.score);
        assertEquals(0, game.activeCount);
    }

    @Test
    void pointsAreScaledByDifficulty() {
        for (int difficulty = 0; difficulty < 3; ++difficulty) {
            layer.score = 0;
            start(difficulty).addScore(10);
            // Points are multiplied by difficulty + 1: 10, 20 and 30.
            assertEquals(10 * (difficulty + 1), layer.score);
        }
    }

    @Test
    void holdTimerRunsOnlyWhileVehiclesWaitAndAtZeroTheCourierExplodes() {
        CourierGame game = quietStart(0);
        for (int i = 0; i < 10; ++i) {
            step(game, 0);
        }
        // With no vehicles waiting, ten frames leave the timer at its starting 250.
        assertEquals(250, game.holdTimer);

        game.carriedId = 1; // touches no vehicle
        spawnPair(game);
        assertTrue(game.holdTimer < 250);
        // From 1 the timer reaches 0 on the next frame, the frame after sets the courier
        // exploding, and the third returns 3.
        game.holdTimer = 1;
        assertEquals(0, step(game, 0));
        assertEquals(0, game.holdTimer);
        assertEquals(0, step(game, 0));
        assertEquals(4, game.player.type);
        assertEquals(3, step(game, 0));
        assertEquals(3, game.lives);
    }

    @Test
    void enemyAppearsAtTheTopAndKillsTheCourierThatCarriesNothing() {
        CourierGame game = quietStart(0);
        game.lastDespawnTick = 0;
        while (!game.enemy.active) {
            step(game, 0);
        }
        assertEquals(16384, game.enemy.x);
        // The enemy's bottom sits at 9 * 1024 = 9216 units.
        assertEquals(9 * 1024, bottom(game.enemy));
        // Type 12 is the enemy's arriving state; the tests wait for it to end before any contact
        // counts.
        while (game.enemy.type == 12) {
            step(game, 0);
        }
        game.enemy.moveTo(game.player.x, game.player.y);
        assertEquals(0, step(game, 0));
        assertEquals(4, game.player.type);
        assertEquals(3, step(game, 0));
    }

    @Test
    void enemyMeetingACarrierScoresOncePerEnemyLife() {
        CourierGame game = quietStart(2);
        game.lastDespawnTick = 0;
        while (!game.enemy.active || game.enemy.type == 12) {
            step(game, 0);
        }
        game.carriedId = 1;
        for (int i = 0; i < 3; ++i) {
            game.enemy.moveTo(game.player.x, game.player.y);
            step(game, 0);
        }
        assertEquals(0, game.player.type);
        // At difficulty 2 the multiplier is 3, so three contacts that total 60 mean a single award
        // of 20.
        assertEquals(60, layer.score);
    }

    @Test
    void bonusAppearsOnAStumpScoresForTheCourierAndIsTakenByEnemyOrVehicle() {
        CourierGame game = quietStart(0);
        game.bonus.counter = 0;
        step(game, 0);
        assertTrue(game.bonus.active);
        boolean onStump = false;
        for (int i = 0; i < 10; ++i) {
            onStump |= game.sprites[i].x == game.bonus.x && game.sprites[i].top == bottom(game.bonus);
        }
        assertTrue(onStump);
        game.bonus.moveTo(game.player.x, game.player.y);
        step(game, 0);
        assertFalse(game.bonus.active);
        // 30 points at difficulty 0 for the bonus.
        assertEquals(30, layer.score);

        game.lastDespawnTick = 0;
        while (!game.enemy.active || game.enemy.type == 12) {
            step(game, 0);
        }
        game.bonus.counter = 0;
        step(game, 0);
        game.bonus.moveTo(game.enemy.x, game.enemy.y);
        step(game, 0);
        assertFalse(game.bonus.active);

        game.carriedId = 1; // touches no vehicle
        spawnPair(game);
        game.bonus.counter = 0;
        step(game, 0);
        Sprite vehicle = vehicleIn(game, 6);
        // A vehicle level with the courier could be touched by it, so the other vehicle is used to
        // test only the bonus.
        if (bottom(vehicle) == bottom(game.player)) {
            vehicle = vehicleIn(game, 9); // the one away from the courier
        }
        game.bonus.moveTo(vehicle.x, vehicle.y);
        step(game, 0);
        assertFalse(game.bonus.active);
        // The score stays at 30: a bonus taken by the enemy or a vehicle adds nothing.
        assertEquals(30, layer.score);
    }

    @Test
    void gameIsOverWhenTheLastLifeIsLostOrTheTimeRunsOut() {
        CourierGame game = quietStart(2);
        game.lives = 1;
        game.player.moveTo(game.player.x, 1024);
        step(game, 0);
        assertEquals(4, step(game, 0));
        assertEquals(0, game.lives);

        game = quietStart(2);
        // 80 seconds is 1600 frames; the first step makes 1599 and returns 0, the second reaches
        // 1600 and Layer.update switches the game to 4.
        layer.frames = 80 * 20 - 2;
        assertEquals(0, step(game, 0));
        assertEquals(4, step(game, 0));
    }

    @Test
    void eachEventPlaysItsToneWithoutHoldingUpTheGame() {
        CourierGame game = quietStart(0);
        List<Integer> played = new ArrayList<>();
        // Records each id and still plays it on SoundPlayer's daemon thread; the expected ids are
        // 13 when the bonus appears and 3 when the courier falls.
        game.sounds = new SoundPlayer() {
            @Override
            public void play(int id) {
                played.add(id);
                super.play(id);
            }
        };
        game.bonus.counter = 0;
        assertEquals(0, step(game, 0));
        assertEquals(List.of(13), played);
        game.player.moveTo(game.player.x, 1024);
        step(game, 0);
        assertEquals(List.of(13, 3), played);
    }

    @Test
    void savedGameLoadsIntoANewGameAndSavesTheSameBytes() throws IOException {
        CourierGame game = start(1);
        for (int i = 0; i < 200; ++i) {
            // Twenty frames left then twenty right for 200 frames, resetting on code 3 as
            // startup.step does, to reach a state that is far from the start.
            if (step(game, i % 40 < 20 ? LEFT : RIGHT) == 3) {
                game.reset();
            }
        }
        byte[] saved = save(game);
        CourierGame loaded = start(1);
        loaded.loadState(new DataInputStream(new ByteArrayInputStream(saved)));
        // Equal bytes show that loadState reads back every field saveState writes, in the same
        // order.
        assertArrayEquals(saved, save(loaded));
        assertEquals(game.player.x, loaded.player.x);
        assertEquals(game.tick, loaded.tick);
    }

    private static byte[] save(CourierGame game) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.saveState(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}

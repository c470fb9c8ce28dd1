import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CourierGame extends GameCore {

    private static final int
            PLAYER_IDLE = 0,
            PLAYER_DEAD = 4;

    private static final int[] startPositions = {
            13312, 4096,
            13312, 10240,
            13312, 16384,
            13312, 22528,

            1024, 7168,
            1024, 13312,
            1024, 19456,

            25600, 7168,
            25600, 13312,
            25600, 19456,
    };

    private static final int[] columnOffsets = {
            7168,
            10240,
            19456,
            22528};

    public Input input; // collect keypresses
    private int timeLimit; // max time allowed to complete level
    public int lives; // number of lives left
    public int tick; // time passed
    public int lastSpawnTick; // time of last vehicle spawn
    public int spawnInterval; // time between vehicle spawns
    public int holdTimer; // hold timer, if counts down to zero we lose
    public int holdLimit; // time to hold the carried object
    public int lastEventTick; // time of last event
    public int eventCooldown; // time between events
    public int lastDespawnTick; // time the enemy last left
    public int respawnDelay; // time between the enemy leaving and its respawn
    public int carriedId; // id of carried object, 0 if none
    public int activeCount; // count of active vehicles
    public int maxActive; // maximum vehicles allowed

    public int laneThreshold;
    public int laneIndex;

    private boolean enemyPointsGiven;
    private boolean playerCaught;
    private int stepSize; // current move step

    public Sprite player;
    public Sprite bonus; // bonus
    public Sprite enemy; // enemy

    public Sprite[] logs;
    public Sprite[] vehicles;
    public Sprite[] sprites;

    // Frame data per state, ten values each: frame width and height, box offset (-1 centers it),
    // box width and height, frame count, ticks per frame, image id and frame value.
    private static final int[] frameData = {
            // player
            3072, 2560, -1, -1, 2048, 2560, 1, 1, 0, 1,
            3072, 2560, -1, -1, 2048, 2560, 3, 1, 0, 2,
            3072, 2560, -1, -1, 2048, 2560, 3, 1, 0, 2,
            3072, 2560, -1, -1, 3072, 2560, 1, 1, 0, 1,
            3072, 2560, -1, -1, 1024, 2560, 1, 1, 0, 1,
            // vehicles
            3072, 4096, -1, -1, 3072, 4096, 2, 2, 0, 1,
            3072, 4096, -1, -1, 3072, 4096, 2, 2, 0, 0,
            3072, 4096, -1, -1, 3072, 4096, 2, 2, 0, 1,
            3072, 4096, -1, -1, 3072, 4096, 2, 2, 0, 1,
            3072, 4096, -1, -1, 3072, 4096, 2, 2, 0, 0,
            3072, 4096, -1, -1, 3072, 4096, 2, 2, 0, 1,
            // bonus
            4096, 4096, -1, -1, 2048, 4096, 1, 1, 0, 1,
            // enemy
            3072, 2560, -1, -1, 2048, 2560, 2, 2, 0, 1,
            3072, 2560, -1, -1, 2048, 2560, 1, 1, 0, 1,
            3072, 2560, -1, -1, 2048, 2560, 2, 2, 0, 1,
            3072, 2560, -1, -1, 2048, 2560, 3, 1, 0, 2,
            3072, 2560, -1, -1, 2048, 2560, 3, 1, 0, 2,
            3072, 2560, -1, -1, 2048, 2560, 1, 1, 0, 1,
            // stump
            6144, 1024, -1, -1, 5120, 1024, 1, 1, 0, 1,
            // logs
            3072, 1024, -1, -1, 2560, 512, 1, 1, 0, 1,
            3072, 1024, -1, -1, 2560, 512, 1, 1, 0, 1
    };

    // pairs of (first sprite index, sprite count) per column
    public int[] leftRanges = new int[]{
            0, -1, 0, 0,
            4, 3, 20, 6,
            26, 6, 0, 0,
            0, 4, 32, 6,
            38, 6, 0, 0
    };

    public int[] rightRanges = new int[]{
            0, 0, 20, 6,
            26, 6, 0, 4,
            0, 0, 32, 6,
            38, 6, 7, 3,
            0, 0, 0, -1,};

    private void deactivate(Sprite sprite) {
        sprite.active = false;
    }

    private void setState(Sprite sprite, int state) {
        sprite.type = state;
        // Each state owns ten ints starting at state × 10. With 21 rows, states must be 0 to 20;
        // any other value throws ArrayIndexOutOfBoundsException.
        int base = state * 10;
        int containerW = frameData[base++];
        int containerH = frameData[base++];
        int x = frameData[base++];
        int y = frameData[base++];
        int w = frameData[base++];
        int h = frameData[base++];
        int frameCount = frameData[base++];
        int ticksPerFrame = frameData[base++];
        int imageId = frameData[base++];
        sprite.setFrame(frameData[base++], imageId, containerW, containerH, frameCount, 0, ticksPerFrame);
        // A -1 offset centres the box. Player state 0 has a 3072-wide frame and a 2048-wide box,
        // so x = (3072 - 2048) >> 1 = 512.
        if (x < 0) {
            x = (containerW - w) >> 1;
        }
        if (y < 0) {
            y = (containerH - h) >> 1;
        }
        sprite.setBounds(x, y, w, h);
        // setState always activates, so callers that want the sprite hidden must deactivate it
        // afterwards, as resetGame does.
        sprite.active = true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // check particles collisions, etc.
    private void updateSprites() {

        // for all the particles
        for (int index = 0; index < 44; ++index) {

            Sprite sprite = sprites[index];

            // if particle active
            if (!sprite.active) {
                continue;
            }

            switch (sprite.type) {
                case 5:
                    if (sprite.advance()) {
                        setState(sprite, 6);
                    }
                    break;
                //_____________________________________________________________
                case 6:
                    sprite.advance();
                    if (carriedId == 0 && sprite.collidesWith(player) && player.type != PLAYER_DEAD) {
                        holdTimer = holdLimit;
                        sounds.play(11);
                        // Taking the packed pair value links this pickup to its matching drop-off
                        // vehicle.
                        carriedId = sprite.counter;
                        setState(sprite, 7);
                        --activeCount;
                    }
                    if (bonus.active && sprite.collidesWith(bonus)) {
                        deactivate(bonus);
                        // A vehicle touching the bonus removes it and restarts the 100-frame wait
                        // before it reappears.
                        bonus.counter = 100;// regenerate bonus
                    }
                    break;
                //_____________________________________________________________
                case 7:
                    if (sprite.advance()) {
                        deactivate(sprite);
                    }
                    break;
                //_____________________________________________________________
                case 8:
                    if (sprite.advance()) {
                        setState(sprite, 9);
                    }
                    break;
                //_____________________________________________________________
                case 9:
                    sprite.advance();
                    if (carriedId == sprite.counter && sprite.collidesWith(player)) {
                        // Moves the spawn mark into the future, so the next pair waits
                        // spawnInterval + spawnInterval / 8 ticks. On easy that is 130 + 16, and
                        // with the strict less-than in spawnVehicles the earliest spawn comes 147
                        // ticks later.
                        lastSpawnTick = tick + spawnInterval / 8;
                        holdTimer = holdLimit;
                        sounds.play(12);
                        addScore(10);
                        carriedId = 0;
                        setState(sprite, 10);
                        --activeCount;
                    }
                    if (sprite.collidesWith(bonus) && bonus.active) {
                        deactivate(bonus);
                        bonus.counter = 100;
                    }
                    break;
                //_____________________________________________________________
                case 10:
                    if (sprite.advance()) {
                        deactivate(sprite);
                    }
                    break;
                //_____________________________________________________________
                case 18:
                    // keep player and enemy on top of the stump
                    if (sprite.collidesWith(player)) {
                        // y is the centre, so this puts the rider's bottom edge on the stump's top
                        // edge.
                        int top = sprite.y - sprite.height / 2;
                        int half = player.height / 2;
                        player.moveTo(player.x, top - half);
                    }
                    if (sprite.collidesWith(enemy)) {
                        int top = sprite.y - sprite.height / 2;
                        int half = enemy.height / 2;
                        enemy.moveTo(enemy.x, top - half);
                    }
                    break;
                //_____________________________________________________________
                case 19:
                    //log moving up
                    //put log at the bottom
                    sprite.moveTo(sprite.x, sprite.y - 256);
                    if (sprite.y <= 0) {
                        // Logs in a column are 6144 apart, and six of them span 6 × 6144 = 36864,
                        // so wrapping between 0 and 36864 keeps the spacing. The event is rolled
                        // only once eventCooldown ticks have passed since the last one, with an
                        // even chance. Each wrap replaces the old flags.
                        sprite.moveTo(sprite.x, 36864);
                        if ((lastEventTick + eventCooldown) < tick) {
                            if (random(2) == 1) {
                                sprite.counter = 1;
                                lastEventTick = tick;
                            } else {
                                sprite.counter = 0;
                            }
                        } else {
                            sprite.counter = 0;
                        }
                    }
                    //check if player present on top of log
                    if (sprite.collidesWith(player)) {
                        int top = sprite.y - (sprite.height >> 1);
                        int half = player.height >> 1;
                        player.moveTo(player.x, top - half);
                        // Bit 128 marks the player riding and bit 64 the enemy; bit 0 is the event
                        // flag rolled at wrap. Any set bit keeps this log out of the landing
                        // search in canLeapLeft and canLeapRight.
                        sprite.counter |= 128;
                    } else {
                        sprite.counter &= ~128;
                    }
                    //check if enemy present on top of log
                    if (sprite.collidesWith(enemy)) {
                        int top = sprite.y - (sprite.height >> 1);
                        int half = enemy.height >> 1;
                        if (enemy.type != 17) {
                            setState(enemy, 17);
                            // Counter 14 marks an upward log. updateEnemy uses it to leap right
                            // once the enemy is above y 9216.
                            enemy.counter = 14;
                            sounds.play(5);
                        }
                        enemy.moveTo(sprite.x, top - half);
                        sprite.counter |= 64;
                    } else {
                        sprite.counter &= ~64;
                    }
                    break;
                //_____________________________________________________________
                case 20:
                    // log moving down
                    // put log at the top
                    sprite.moveTo(sprite.x, sprite.y + 256);
                    if (sprite.y >= 36864) {
                        sprite.moveTo(sprite.x, 0);
                        if ((lastEventTick + eventCooldown) < tick) {
                            if (random(2) == 1) {
                                sprite.counter = 1;
                                lastEventTick = tick;
                            } else {
                                sprite.counter = 0;
                            }
                        } else {
                            sprite.counter = 0;
                        }
                    }
                    // check if player present on top of log
                    if (sprite.collidesWith(player)) {
                        int top = sprite.y - sprite.height / 2;
                        int half = player.height / 2;
                        player.moveTo(player.x, top - half);
                        sprite.counter |= 128;
                    } else {
                        sprite.counter &= ~128;
                    }
                    // check if enemy present on top of log
                    if (sprite.collidesWith(enemy)) {
                        int top = sprite.y - sprite.height / 2;
                        int half = enemy.height / 2;
                        if (enemy.type != 17) {
                            setState(enemy, 17);
                            // Counter 12 marks a downward log. updateEnemy uses it to leap left
                            // once the enemy reaches laneThreshold.
                            enemy.counter = 12;
                            sounds.play(5);
                        }
                        enemy.moveTo(sprite.x, top - half);
                        sprite.counter |= 64;
                    } else {
                        sprite.counter &= ~64;
                    }
                    break;
                //_____________________________________________________________
                default:
                    break;
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////

    // update enemy and its collision with the player
    private void updateEnemy() {

        if (enemy.active) {
            // if enemy animation is ready switch state or despawn
            if (enemy.advance()) {
                switch (enemy.type) {
                    case 12:
                        setState(enemy, 16);
                        break;
                    case 14:
                        //_____________________________________________________________
                        deactivate(enemy);
                        // Starts the respawn wait. A new enemy appears once tick passes
                        // lastDespawnTick + respawnDelay.
                        lastDespawnTick = tick;
                        sounds.play(8);
                        break;
                    default:
                        break;
                }
            }

            // handle enemy states
            switch (enemy.type) {
                //_____________________________________________________________
                case 12:
                    // The spawn (12) and leaving (14) states skip the catch check, the target
                    // check and the downward move below.
                    return;
                //_____________________________________________________________
                case 13:
                    ///////////////////////////////////////////////////////////
                    // only when enemy idle
                    if (enemy.y < 12 * 768) {
                        if (canLeapRight(enemy)) {
                            setState(enemy, 16);
                            // Six steps of 512 make 3072, one column width, the same distance as a
                            // player leap.
                            enemy.counter = 6;
                        }
                    } else {
                        if (canLeapLeft(enemy)) {
                            setState(enemy, 15);
                            enemy.counter = 6;
                        }
                    }
                    break;
                //_____________________________________________________________
                case 14:
                    return;
                //_____________________________________________________________
                case 15:
                    // leap left, counter is the steps left
                    if (enemy.counter > 0) {
                        enemy.moveTo(enemy.x - 512, enemy.y);
                        --enemy.counter;
                    } else {
                        setState(enemy, 13);
                    }
                    break;
                //_____________________________________________________________
                case 16:
                    // leap right, counter is the steps left
                    if (enemy.counter > 0) {
                        enemy.moveTo(enemy.x + 512, enemy.y);
                        --enemy.counter;
                    } else {
                        setState(enemy, 13);
                    }
                    break;
                //_____________________________________________________________
                case 17:
                    // enemy riding a log, counter tells the leap direction
                    if (enemy.counter == 12 && enemy.y >= laneThreshold) {
                        if (canLeapLeft(enemy)) {
                            setState(enemy, 15);
                            enemy.counter = 6;
                            // This 3072 shift plus six steps of 512 moves the enemy two columns
                            // (6144) in total.
                            enemy.moveTo(enemy.x - 3 * 1024, enemy.y);
                            sounds.play(6);
                        }
                    }
                    if (enemy.counter == 14 && enemy.y < 9 * 1024) {
                        if (canLeapRight(enemy)) {
                            setState(enemy, 16);
                            enemy.counter = 6;
                            enemy.moveTo(enemy.x + 3 * 1024, enemy.y);
                            sounds.play(6);
                        }
                    }
                    break;
                default:
                    break;
            }

            // check if enemy catches the player
            if (!playerCaught && enemy.collidesWith(player) && player.type != PLAYER_DEAD) {
                // if courier is not holding a package
                if (carriedId == 0) {
                    setState(enemy, 13);//idle
                    setState(player, PLAYER_DEAD);//dead
                    sounds.play(9);
                    sounds.play(3);
                    // playerCaught stops a repeat kill. It also makes the target area send the
                    // enemy back to idle instead of leaving.
                    playerCaught = true;
                } else {
                    // enemyPointsGiven limits these points to once per enemy life. It is cleared
                    // on respawn.
                    if (!enemyPointsGiven) {
                        addScore(20);
                        enemyPointsGiven = true;
                        sounds.play(10);
                    }
                }
            }
            //_______________________________________
            // check if enemy reaches the target area
            if (enemy.y < 9 * 1024 && enemy.x > 15 * 1024 && enemy.x < 16 * 1024) {
                if (!playerCaught) {
                    setState(enemy, 14);
                } else {
                    setState(enemy, 13);
                }
            }

            ///////////////////////////////////////////////////////////////
            // advance enemy
            enemy.moveTo(enemy.x, enemy.y + 512);

        } else if ((lastDespawnTick + respawnDelay) < tick) {
            sounds.play(4);
            enemyPointsGiven = false;
            playerCaught = false;

            // spawn enemy
            setState(enemy, 12);
            enemy.counter = 3;

            // Spawns at x 16384 with its bottom edge on the y 9216 line.
            enemy.moveTo(16 * 1024, 9 * 1024 - (enemy.height >> 1));

            // laneThreshold cycles through 9216, 15360 and 21504 over successive spawns. An
            // out-of-range laneIndex restarts the cycle at 1.
            switch (laneIndex) {
                case 1:
                    laneThreshold = 9 * 1024;
                    break;
                case 2:
                    laneThreshold = 15 * 1024;
                    break;
                case 3:
                    laneThreshold = 21 * 1024;
                    break;
                default:
                    laneIndex = 1;
                    laneThreshold = 9 * 1024;
                    break;
            }
            ++laneIndex;
            if (laneIndex > 3) {
                laneIndex = 1;
            }
        }
    }

    // check bonus collision with player and enemy
    private void updateBonus() {
        if (bonus.active) {
            if (bonus.advance()) {
                // Collisions are only checked on frames where advance() returns true.
                if (bonus.collidesWith(player)) {
                    addScore(30);
                    deactivate(bonus);
                    bonus.counter = 100;
                    sounds.play(0);
                }
                if (bonus.collidesWith(enemy) && enemy.active) {
                    deactivate(bonus);
                    bonus.counter = 100;
                    sounds.play(7);
                }
            }
        } else {
            // put bonus on map randomly with timeout
            if (bonus.counter > 0) {
                --bonus.counter;
            } else {
                // The free vehicle slot index is reused as an index into sprites, so the bonus
                // lands on stump 0 to 9. random(7) only chooses where the search starts. A result
                // of -1 skips placement this frame.
                int slot = findFreeSlot(random(7));
                if (slot >= 0) {
                    setState(bonus, 11);
                    bonus.active = true;
                    placeOn(bonus, slot, true);
                    sounds.play(13);
                }
            }
        }
    }

    /**
     * Check key input, leap to the next tile
     *
     * @param action the input action bits
     * @return false once the player's death animation has finished
     */
    private boolean updatePlayer(int action) {
        // Geometry is captured before this frame's animation and moves, so the playfield check
        // below uses the position at frame start.
        int playerTop = player.top;
        int playerX = player.x;
        int playerY = player.y;
        int playerHeight = player.height;
        // advance() returning true in the death state ends the life; the caller then takes a life.
        if (player.advance()) {
            switch (player.type) {
                case PLAYER_DEAD:
                    return false;
                default:
                    break;
            }
        }
        switch (player.type) {
            case PLAYER_IDLE:
                //direction of movement
                if ((action & 1) != 0) {
                    //start left move
                    if (canLeapLeft(player)) {
                        setState(player, 1);
                        // This must follow canLeapLeft, which sets direction. Every leap covers
                        // one 3072-wide column: 4 steps of 768 onto open ground (direction 0), or
                        // 2 steps of 1536 onto a log or stump.
                        stepSize = player.direction == 0 ? 768 : 1536;
                        player.counter = 3072 / stepSize;
                    }
                } else if ((action & 2) != 0) {
                    //start right move
                    if (canLeapRight(player)) {
                        setState(player, 2);
                        stepSize = player.direction == 0 ? 768 : 1536;
                        player.counter = 3072 / stepSize;
                    }
                }
                break;
            //_____________________________________________________________
            case 1:
                //leap left, counter is the steps left
                if (player.counter > 0) {
                    player.moveTo(playerX - stepSize, playerY);
                    --player.counter;
                } else {
                    setState(player, PLAYER_IDLE);
                }
                break;
            //____________________________________________________________
            case 2:
                //leap right counter is the steps left
                if (player.counter > 0) {
                    player.moveTo(playerX + stepSize, playerY);
                    --player.counter;
                } else {
                    setState(player, PLAYER_IDLE);
                }
                break;
            default:
                break;
        }
        // decrease hold time while vehicles are active
        if (holdTimer > 0) {
            if (activeCount > 0) {
                --holdTimer;
            }
        } else {
            if (player.type != PLAYER_DEAD) {
                setState(player, PLAYER_DEAD);//explode player
                sounds.play(3);
            }
        }
        // check if the player left the playfield
        if ((player.type != PLAYER_DEAD) && (((playerTop + playerHeight) >= 32 * 1024) || ((playerTop + playerHeight - 3 * 1024) <= 0))) {
            setState(player, PLAYER_DEAD);//explode player
            sounds.play(3);
        }
        //advance player to the next frame
        player.moveTo(player.x, player.y + 512);

        return true;
    }

    //**************************************************************************
    // based on the sprite position, check if it can leap left
    private boolean canLeapLeft(Sprite sprite) {
        // Columns are 3072 wide and start at x 1024. For example, x 7168 gives (7168 - 1024) /
        // 3072 = 2, whose pair (20, 6) lists logs 20 to 25. Only columns 1 to 9 are checked here.
        int column = (sprite.x - 1024) / 3072;// column index
        if (column < 10 && column > 0) {
            int start = leftRanges[column << 1];
            int end = start + leftRanges[(column << 1) + 1];
            int bottom = sprite.top + sprite.height;
            // empty range
            if (start == end) {
                sprite.direction = 0;
                return true;
            }

            for (; start < end; ++start) {
                Sprite other = sprites[start];
                // A candidate must have counter 0. A log flagged by a random event (bit 0), or
                // carrying the player (128) or the enemy (64), is never a landing spot. Its top
                // must also be within 256 of the mover's bottom edge.
                if (other.counter == 0 && Math.abs(bottom - other.top) <= 256) {
                    sprite.direction = -1;
                    return true;
                }
            }
        }
        return false;
    }
    //**************************************************************************

    // based on the sprite position, check if it can leap right
    private boolean canLeapRight(Sprite sprite) {
        int column = (sprite.x - 1024) / 3072;// column index
        // Only columns 0 to 8 are checked, so the pair for column 9 is never read.
        if (column < 9 && column >= 0) {
            int start = rightRanges[column << 1];
            int end = start + rightRanges[(column << 1) + 1];
            int bottom = sprite.top + sprite.height;

            // empty range
            if (start == end) {
                sprite.direction = 0;
                return true;
            }

            for (; start < end; ++start) {
                Sprite other = sprites[start];
                if (other.counter == 0 && Math.abs(bottom - other.top) <= 256) {
                    sprite.direction = -1;
                    return true;
                }
            }
        }
        return false;
    }

    // spawn a pair of vehicles
    private void spawnVehicles() {
        if (lastSpawnTick + spawnInterval < tick) {
            // Each spawn adds two vehicles, so activeCount can end up as much as two above
            // maxActive.
            if (activeCount <= maxActive) {
                lastSpawnTick = tick;
                int slot = findFreeSlot(1 + random(8));
                // Slot 0 holds the enemy (vehicles[0]), so 0 is rejected along with -1. Vehicles
                // only ever use slots 1 to 9.
                if (slot <= 0) {
                    return;
                }

                Sprite vehicle = vehicles[slot];
                // setState marks this vehicle active before the second search, so slot2 can never
                // equal slot.
                setState(vehicle, 5);

                int slot2 = findFreeSlot(1 + random(8));
                if (slot2 <= 0) {
                    // activeCount has not been raised yet, so only the first vehicle needs
                    // undoing.
                    deactivate(vehicle);
                    return;
                }

                // both slots packed into one value
                int counterValue = (slot << 4) & 240;
                counterValue = counterValue | (slot2 & 15);

                // activate first vehicle
                vehicle.moveTo(sprites[slot].x, sprites[slot].top - (vehicle.height / 2));
                vehicle.counter = counterValue;
                ++activeCount;
                // activate second vehicle
                Sprite vehicle2 = vehicles[slot2];
                setState(vehicle2, 8);
                vehicle2.moveTo(sprites[slot2].x, sprites[slot2].top - (vehicle2.height / 2));
                vehicle2.counter = counterValue;
                ++activeCount;
                sounds.play(14);
            }
        }
    }

    // find inactive vehicle particle
    private int findFreeSlot(int start) {
        // Searches from start to 9, then wraps round to 0 through start. It returns -1 only when
        // all ten vehicles are active.
        for (int i = start; i < 10; ++i) {
            if (!vehicles[i].active) {
                return i;
            }
        }
        for (int i = 0; i <= start; ++i) {
            if (!vehicles[i].active) {
                return i;
            }
        }
        return -1;
    }

    // place sprite on top of sprites[index]
    private void placeOn(Sprite sprite, int index, boolean alignX) {
        Sprite target = sprites[index];
        sprite.moveTo(
                alignX ? target.x : target.left + (sprite.width >> 1),
                target.top + target.span - (sprite.height >> 1)
        );
    }

    // reset level
    private boolean resetGame() {
        // All tick marks start at 0, so the enemy first appears once tick passes respawnDelay, and
        // the first vehicle pair once it passes spawnInterval.
        tick = 0;
        lastSpawnTick = tick;
        lastEventTick = tick;
        lastDespawnTick = tick;
        holdTimer = holdLimit;
        stepSize = 768;

        carriedId = 0;
        activeCount = 0;
        laneIndex = 1;
        enemyPointsGiven = false;
        playerCaught = false;

        // deactivate bonus for respawn
        setState(bonus, 11);
        deactivate(bonus);
        // Counter 0 lets updateBonus place the bonus on the first frame.
        bonus.counter = 0;

        // place enemy and deactivate for respawn
        setState(enemy, 13);
        placeOn(enemy, 0, true);
        deactivate(enemy);

        // place player
        setState(player, PLAYER_IDLE);
        // With alignX false, the player's centre sits half its width right of the stump's left
        // edge.
        placeOn(player, 3, false);

        return true;
    }

    //**************************************************************************
    @Override
    public boolean setup(int width, int height, int level, Layer[] layers, startup screen, String name) {

        super.setup(width, height, level, layers, screen, name);

        // configure level
        switch (level) {
            case 0: // easy
                timeLimit = 100;
                lives = 4;
                spawnInterval = 130;
                eventCooldown = 44;
                respawnDelay = 50;
                holdLimit = 250;
                maxActive = 3;
                break;
            case 1: // medium
                timeLimit = 90;
                lives = 4;
                spawnInterval = 130;
                eventCooldown = 22;
                respawnDelay = 45;
                holdLimit = 220;
                maxActive = 4;
                break;
            case 2: // hard
                timeLimit = 80;
                lives = 2;
                spawnInterval = 120;
                eventCooldown = 11;
                respawnDelay = 40;
                holdLimit = 200;
                maxActive = 6;
                break;
            default:
                break;
        }

        resetGame();
        return true;
    }

    @Override
    public void reset() {
        super.reset();

        // Sprites must be rebuilt before resetGame, which positions them.
        releaseSprites();
        createSprites();
        resetGame();
    }

    /**
     * *************************************************************************
     * Gets the name of this game.
     *
     * @return game title
     */
    @Override
    public String getTitle() {
        return "COURIER";
    }

    /**
     * *************************************************************************
     * Allocates and places all sprites.
     */
    @Override
    public boolean createSprites() {

        //===================================
        sprites = new Sprite[44];
        logs = new Sprite[24];
        vehicles = new Sprite[10];
        //===================================
        // allocate sprite slots and assign ids
        for (int index = 0; index < 44; ++index) {
            sprites[index] = new Sprite(index);
        }

        // initialise stumps
        for (int index = 0; index < 10; ++index) {
            setState(sprites[index], 18);

            // startPositions holds left edges; x is the centre.
            int x = startPositions[index << 1] + sprites[index].width / 2;
            // The stump's bottom edge sits 6144 below the start position's y.
            int y = startPositions[(index << 1) + 1] + 6144 - (sprites[index].height / 2);
            sprites[index].moveTo(x, y);

            sprites[index].counter = 0;
            // Sprites 10 to 19 double as vehicles, and vehicles[0] also becomes the enemy below.
            vehicles[index] = sprites[index + 10];
        }

        //######################################
        logs = new Sprite[24];
        for (int index = 0; index < 24; ++index) {
            int id = index / 6;
            logs[index] = sprites[index + 20];
            // Groups 0 and 2 move down (state 20) and groups 1 and 3 move up (19). The group also
            // picks the column offset.
            setState(logs[index], ((id & 1) == 0 ? 20 : 19));

            // move the particle to position on screen
            int x = columnOffsets[id] + logs[index].width / 2;
            // Six logs per column, 6144 apart.
            int y = (index % 6) * 6144 + logs[index].height / 2;
            logs[index].moveTo(x, y);
            sprites[index].counter = 0;
        }
        //######################################
        player = new Sprite(-1);
        bonus = new Sprite(-2);
        enemy = vehicles[0];
        input = new Input();
        return true;
    }

    /**
     * *************************************************************************
     * Releases game assets.
     */
    @Override
    public void releaseSprites() {
        sprites = null;
        logs = null;
        vehicles = null;
        player = null;
        bonus = null;
        enemy = null;
        // This is only a request; the VM may ignore it.
        Runtime.getRuntime().gc();

    }

    @Override
    public int getGameId() {
        return 967;
    }

    //**************************************************************************
    @Override
    public void saveState(DataOutputStream stream) throws IOException {
        // loadState reads these fields in exactly this order and width. The type fits a byte
        // because states stop at 20, and stepSize (768 or 1536) fits a short. timeLimit, holdLimit
        // and maxActive are not written; they come from setup.
        for (int index = 0; index < 44; ++index) {
            stream.writeByte(sprites[index].type);
            sprites[index].writeState(stream);
        }

        stream.writeByte(player.type);
        player.writeState(stream);

        stream.writeByte(bonus.type);
        bonus.writeState(stream);

        stream.writeInt(lives);
        stream.writeInt(tick);
        stream.writeInt(lastSpawnTick);
        stream.writeInt(spawnInterval);

        stream.writeInt(lastEventTick);
        stream.writeInt(eventCooldown);

        stream.writeInt(lastDespawnTick);
        stream.writeInt(respawnDelay);

        stream.writeInt(carriedId);
        stream.writeInt(activeCount);

        stream.writeInt(holdTimer);

        stream.writeInt(laneThreshold);
        stream.writeInt(laneIndex);

        stream.writeBoolean(enemyPointsGiven);
        stream.writeBoolean(playerCaught);

        stream.writeShort(stepSize);
    }

    //**************************************************************************
    @Override
    public void loadState(DataInputStream stream) throws IOException {
        for (int index = 0; index < 44; ++index) {
            byte type = stream.readByte();
            // setState rebuilds frame and bounds from the type before readState restores the saved
            // values.
            setState(sprites[index], type);
            sprites[index].readState(stream);
        }
        byte playerType = stream.readByte();
        setState(player, playerType);
        player.readState(stream);

        byte bonusType = stream.readByte();
        setState(bonus, bonusType);
        bonus.readState(stream);

        // enemy is not written separately; it is sprite 10 and is restored by the sprite loop.
        enemy = vehicles[0];
        lives = stream.readInt();
        tick = stream.readInt();
        lastSpawnTick = stream.readInt();
        spawnInterval = stream.readInt();

        lastEventTick = stream.readInt();
        eventCooldown = stream.readInt();

        lastDespawnTick = stream.readInt();
        respawnDelay = stream.readInt();

        carriedId = stream.readInt();
        activeCount = stream.readInt();
        holdTimer = stream.readInt();
        laneThreshold = stream.readInt();
        laneIndex = stream.readInt();

        enemyPointsGiven = stream.readBoolean();
        playerCaught = stream.readBoolean();
        stepSize = stream.readShort();
    }

    /**
     * *************************************************************************
     * Processes keypresses and updates movement of the player, AI etc.
     *
     * @return result code
     */
    @Override
    public int stepFrame() {
        layers[0].update(this, input);

        // update player state
        if (!updatePlayer(input.action)) {
            --lives;
            if (lives == 0) {
                screen = null;
                switchTo(4);
            } else {
                switchTo(3);
            }
        }

        // update enemy state
        updateEnemy();

        // update sprites
        updateSprites();

        // update bonus
        updateBonus();

        // spawn vehicles
        spawnVehicles();

        // tick advances only after all updates, so every timing test in this frame sees the same
        // value.
        ++tick;
        return result;
    }

    // scale the points by difficulty and add them to the first layer's score
    public void addScore(int points) {
        switch (getDifficulty()) {
            case 1:
                // For example, 20 points become 40 at difficulty 1 and 60 at difficulty 2.
                points *= 2;
                break;
            case 2:
                points *= 3;
                break;
            default:
                break;
        }
        layers[0].addScore(points, false);
    }

    @Override
    public int getTimeLimit() {
        return timeLimit;
    }
}

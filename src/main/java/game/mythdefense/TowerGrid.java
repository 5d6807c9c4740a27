/*
 * Stores the towers of a 23-column grid of 345 slots and a pool of 256 projectiles as parallel
 * arrays, indexed by slot or by projectile index, with per-type stats read from DataTable rows of
 * 39 values. placeTower and removeTower create and free a tower's sprites and widen
 * firstIndex/endIndex, the half-open range of slots the per-frame loops scan, and recomputeStats
 * rebuilds stats from the table, upgrades and the slot's gem. Each update picks targets, runs
 * per-type special behaviour or turret aiming and firing, lends damage between idle neighbours,
 * then moves projectiles, which call attack when they arrive. render, draw and tickFrame draw
 * towers, row-interleaved monsters and projectiles, and save/load write five bytes per tower.
 */
package game.mythdefense;

import android.graphics.Canvas;
import game.engine.TextureMath;
import game.engine.RenderContext;
import game.engine.ResourceCodec;
import game.engine.SpriteLayer;
import game.engine.SpritePool;

public class TowerGrid
{

    /**
     * Shared grid set by init; updateProjectiles and the placement-effect runnable also read tower
     * data through this static rather than through this.
     */
    public static TowerGrid instance = null;

    /**
     * Frame counter shared by all animation phases (link bars, beams, type 23 pulses); tickFrame
     * adds one per call and wraps it to 0 past 10,000,000, and reset sets it to 0.
     */
    public static int tick = 0;

    /**
     * Number of occupied slots: placeTower adds one, removeTower subtracts one only when the slot
     * held a tower, so replacing a tower leaves it unchanged; getSaveSize sizes the save record
     * from it.
     */
    public int towerCount;

    /**
     * Tower type per slot, -1 marking an empty slot; type times 39 is the start of that type's
     * DataTable row and type times 7 the start of its seven spriteTable entries.
     */
    public int[] type;

    /**
     * Gem level in the slot, -1 for none; recomputeStats reads the 7-value GemTray.gemData row at
     * level times 7, and draw uses it as the frame of the level label.
     */
    public int[] level;

    /**
     * Uses left for the slot, seeded from table offset 17 and raised by upgrades for types 21 and
     * 23; those two types count it down per monster and go away at 0. save stores it as one byte.
     */
    public int[] charges;

    private byte[] rawBuffer;

    /**
     * Targeting radius in pixels from table offset 1, scaled by the gem; updateTargets compares
     * squared distances against its square.
     */
    public float[] range;

    /**
     * Damage per hit from table offset 0, multiplied by the upgrade bonus and the gem; an idle
     * linked neighbour adds this value to the bonusDamage of the tower it lends to.
     */
    public float[] damage;

    /**
     * Seconds between shots from scaled offset 12, divided by the gem's rate bonus; a value of 0
     * marks a continuously firing type whose hits are scaled by frame time instead of being timed.
     */
    public float[] interval;

    public float[] scale;

    public float[] multiplier;

    /**
     * Countdown to the next shot: update subtracts dt every frame and a fired projectile resets it
     * to interval; type 23 reuses it as a flash strength set to 0.3 on each hit.
     */
    public float[] timer;

    /**
     * Turret facing in degrees, kept in 0..360 for rotating turrets (attack style 1); placeTower
     * starts it at a random angle so neighbouring turrets don't look identical.
     */
    public float[] angle;

    /**
     * Sell value: the summed cost of the type and its parent chain times an upgrade factor, forced
     * to 0 for kind 1.
     */
    public float[] value;

    /**
     * charges as they stood after upgrades were applied; type 21 divides by it to choose how worn
     * its turret frame looks.
     */
    public int[] initialCharges;

    /**
     * Monster slot chosen for this tower by updateTargets in the current frame, -1 when nothing is
     * in range; only towers with -1 can lend damage to a neighbour.
     */
    public int[] targetIndex;

    public float[] targetAngle;

    /**
     * Distance to the chosen target; updateTargets holds the squared value while searching and
     * takes the square root once at the end.
     */
    public float[] targetDistance;

    /**
     * Number of live projectiles fired from this slot: spawnProjectile adds one and freeing a
     * projectile whose source is still set subtracts one; beam types fire only while it is 0.
     */
    public int[] linkCount;

    /**
     * Slot this tower lends its damage to in the current frame, -1 otherwise; update clears it for
     * every tower before linking, and the bar loop and render draw a link bar only when it is set.
     */
    public int[] parentIndex;

    /**
     * Damage lent by idle neighbours this frame, added to damage in attack; type 23 reuses it to
     * hold its 0..1 pulse, which lifts its floating sprites.
     */
    public float[] bonusDamage;

    /**
     * Pending-removal countdown in seconds; placeTower sets -1 for none. The first update pass
     * removes the tower when a positive value reaches 0, and render hides the tower while it is
     * positive.
     */
    public float[] delay;

    /**
     * Grows by GameController.progress every update and returns to 0 after a cast; once above 1.5
     * the shot counter is pushed to 10.
     */
    public float[] idleTime;

    /**
     * Shots since the last cast of the type's spell; starts at 4 and is compared with table offset
     * 30 before casting.
     */
    public int[] shotCount;

    /**
     * Body sprite copied from spriteTable entry 0 of the type; turret, base and bar below come
     * from entries 1, 2 and 5, and any can be -1 when the table has no sprite for that part.
     */
    public int[] bodySprite;

    public int[] turretSprite;

    public int[] baseSprite;

    public int[] barSprite;

    /**
     * Particle slot of the tower's continuous stream (attack mode 2), -1 when none is allocated.
     */
    public int[] effectId;

    /**
     * Pixel centre of the slot's 52-pixel cell: column times 52 plus 26; slot 47 is column 1, row
     * 2, giving x 78 and y 130.
     */
    public float[] posX;

    public float[] posY;

    /**
     * Vertical drawing offset used by type 23 to show a hit on a flying monster; any nonzero value
     * moves its special sprites from the ground pass to the flying pass in render.
     */
    public float[] offsetY;

    /**
     * Per-type value from table offset 38; kind 1 sells for nothing and its turret is drawn in a
     * pass before the row-by-row pass, under everything else.
     */
    public int[] kind;

    /**
     * Projectile sprite per pool index; -1 marks a free pool entry, which is what spawnProjectile
     * searches for.
     */
    public int[] projSprite;

    public int[] projShadow;

    /**
     * Tower slot that fired the projectile, set to -1 by removeTower so the projectile expires on
     * its next update.
     */
    public int[] sourceSlot;

    /**
     * Monster slot the projectile homes on.
     */
    public int[] targetSlot;

    public int[] trailEffect;

    /**
     * False once the projectile has turned into an impact animation (or was spawned as one by type
     * 22); such entries only play their animation until it stops and are then freed.
     */
    public boolean[] projActive;

    /**
     * Time in flight in seconds; a negative start hides the shot until it reaches 0, and
     * ring-style (style 5) shots instead use it as the 0..1 fraction of their growth.
     */
    public float[] travel;

    /**
     * Chain hops made so far, passed in as projType; each hit's damage is divided by one plus this
     * count.
     */
    public int[] bounces;

    public int[] maxBounces;

    /**
     * Monster slots hit earlier in a chain, one per byte, checked so a bouncing shot does not
     * return to them.
     */
    public int[] hitHistory;

    public float[] arc;

    /**
     * Speed factor that eases back to 1 by dt per second; lobbed shots start at 0.5,
     * sideways-launched ones at 0.35 and chained ones at 0.4.
     */
    public float[] projScale;

    public float[] projX;

    public float[] projY;

    /**
     * Extra upward offset added only to the drawn position of a lobbed shot; the shadow stays at
     * projY.
     */
    public float[] projYOffset;

    /**
     * Sideways launch velocity for style 6 shots, blended into the homing direction by weight
     * bounceLeft.
     */
    public float[] velX;

    public float[] velY;

    /**
     * Weight of the sideways launch velocity, starting at 1 and falling to 0 as the shot flies; at
     * 0 the shot homes straight in.
     */
    public float[] bounceLeft;

    /**
     * Template sprite ids loaded by loadSprites: seven per tower type, plus entries 175 (placement
     * effect) and 176 (level label) used directly.
     */
    int[] spriteTable = null;

    /**
     * When false, spawnProjectile refuses to create shots and update skips moving projectiles.
     */
    public static boolean active = true;

    public static boolean paused = false;

    /**
     * firstIndex and endIndex bound the half-open range of slots the per-frame loops visit; reset
     * sets them to 345 and 0 so the loops run zero times, and only placeTower widens them, so
     * loops still check type for emptied slots.
     */
    private static int firstIndex = 345;

    private static int endIndex = 0;

    /**
     * One past the highest pool index handed out; updateProjectiles scans only below it.
     */
    private static int projectileCount = 0;

    private int frameParity = 0;

    // Slot offsets of the eight neighbours on the 23-column grid
    private static final int[] NEIGHBOR_OFFSETS = new int[]{-24, -23, -22, -1, 1, 22, 23, 24};

    /**
     * Pool indices of the direct neighbours linked in the first pass, -1 where none, reused by the
     * second pass to reach neighbours of neighbours.
     */
    private int[] neighborHits = new int[8];

    /**
     * Allocates every array but leaves type at 0 rather than -1, so reset must run before the grid
     * is used; init does both.
     */
    public TowerGrid()
    {
        this.towerCount = 0;
        this.type = new int[345];
        this.level = new int[345];
        this.charges = new int[345];
        this.rawBuffer = new byte[1384];
        this.range = new float[345];
        this.damage = new float[345];
        this.interval = new float[345];
        this.scale = new float[345];
        this.multiplier = new float[345];
        this.timer = new float[345];
        this.angle = new float[345];
        this.value = new float[345];
        this.initialCharges = new int[345];
        this.targetIndex = new int[345];
        this.targetAngle = new float[345];
        this.targetDistance = new float[345];
        this.linkCount = new int[345];
        this.parentIndex = new int[345];
        this.bonusDamage = new float[345];
        this.delay = new float[345];
        this.idleTime = new float[345];
        this.shotCount = new int[345];
        this.bodySprite = new int[345];
        this.turretSprite = new int[345];
        this.baseSprite = new int[345];
        this.barSprite = new int[345];
        this.effectId = new int[345];
        this.posX = new float[345];
        this.posY = new float[345];
        this.offsetY = new float[345];
        this.kind = new int[345];
        this.projSprite = new int[256];
        this.projShadow = new int[256];
        this.sourceSlot = new int[256];
        this.targetSlot = new int[256];
        this.trailEffect = new int[256];
        this.projActive = new boolean[256];
        this.travel = new float[256];
        this.bounces = new int[256];
        this.maxBounces = new int[256];
        this.hitHistory = new int[256];
        this.arc = new float[256];
        this.projScale = new float[256];
        this.projX = new float[256];
        this.projY = new float[256];
        this.projYOffset = new float[256];
        this.velX = new float[256];
        this.velY = new float[256];
        this.bounceLeft = new float[256];
        showEffects = true;
    }

    /**
     * Replaces the shared grid with a fresh one already reset.
     */
    public static void init()
    {
        instance = new TowerGrid();
        instance.reset();
    }

    /**
     * Marks every slot and pool entry empty without freeing any sprite, gem or particle slot;
     * clearAll is the path that releases them.
     */
    public void reset()
    {
        for (int i = 0; i < 345; i++)
        {
            this.type[i] = -1;
            this.level[i] = -1;
            this.range[i] = 0.0f;
            this.initialCharges[i] = 0;
            this.parentIndex[i] = -1;
            this.bonusDamage[i] = 0.0f;
            this.effectId[i] = -1;
            this.value[i] = 0.0f;
            this.rawBuffer[(i * 4 + 3)] = 0;
            this.kind[i] = 0;
            this.offsetY[i] = 0.0f;
        }

        for (int i = 0; i < 256; i++)
        {
            this.projSprite[i] = -1;
            this.projShadow[i] = -1;
            // Velocities and bend weight are zeroed so a reused pool entry starts its sideways
            // sign test from 0.
            this.velX[i] = (this.velY[i] = (this.bounceLeft[i] = 0.0f));
        }

        firstIndex = 345;
        endIndex = 0;

        tick = 0;
    }

    /**
     * Empties the grid through removeTower, which returns gems and frees sprites and particle
     * slots, then frees every remaining projectile sprite, shadow and trail.
     */
    public void clearAll()
    {
        for (int i = 0; i < 345; i++)
        {
            removeTower(i);
        }

        for (int i = 0; i < 256; i++)
        {
            if (this.projSprite[i] != -1)
            {
                SpritePool.free(this.projSprite[i]);
            }
            if (this.trailEffect[i] != -1)
            {
                ParticleSystem.instance.releaseSlot(this.trailEffect[i]);
            }
            if (this.projShadow[i] != -1)
            {
                SpritePool.free(this.projShadow[i]);
            }
            this.projSprite[i] = -1;
            this.projShadow[i] = -1;
        }

        firstIndex = 345;
        endIndex = 0;
        projectileCount = 1;
    }

    public void loadSprites()
    {
        // The simple-animation setting picks which template table is loaded.
        String prefix = GameController.profile.getState().simpleAnimation ? "xml/levels/twrsprites_simple." : "xml/levels/twrsprites.";
        try
        {
            this.spriteTable = SpriteLayer.loadIndexTable(prefix + "tree");
        }
        catch (Exception e)
        {
            // On failure spriteTable keeps its previous value and the error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Frees each template sprite in spriteTable; towers placed later need loadSprites to run
     * again.
     */
    public void releaseSprites()
    {
        for (int i = 0; i < this.spriteTable.length; i++)
        {
            SpritePool.free(this.spriteTable[i]);
        }
    }

    /**
     * Places a tower of the given type in the slot, replacing any tower already there, and returns
     * the slot. type must be set before recomputeStats, which reads it, and level is -1 so no gem
     * bonus applies until GemTray places one.
     */
    public int placeTower(int towerType, int slot)
    {
        if (this.type[slot] != -1)
        {
            removeTower(slot);
        }

        // Widening the scan range keeps the new slot inside the loops of update and updateTargets.
        if (slot < firstIndex)
        {
            firstIndex = slot;
        }

        if (slot >= endIndex)
        {
            endIndex = slot + 1;
        }

        this.type[slot] = towerType;
        this.level[slot] = -1;
        this.targetIndex[slot] = -1;
        this.angle[slot] = (float)Math.random() * 360.0F;

        // Start of this type's 39-value table row; offsets 31 to 37 below hold the per-part sprite
        // offsets within the cell.
        int dataBase = towerType * 39;
        recomputeStats(slot);

        this.bodySprite[slot] = SpritePool.copy(this.spriteTable[(towerType * 7 + 0)]);
        this.turretSprite[slot] = SpritePool.copy(this.spriteTable[(towerType * 7 + 1)]);
        this.baseSprite[slot] = SpritePool.copy(this.spriteTable[(towerType * 7 + 2)]);
        this.barSprite[slot] = SpritePool.copy(this.spriteTable[(towerType * 7 + 5)]);
        // Cell centre, e.g. slot 24 is column 1, row 1, giving (78, 78); the part sprites use the
        // cell corner plus their own table offsets instead.
        this.posX[slot] = (slot % 23 * 52 + 26);
        this.posY[slot] = (slot / 23 * 52 + 26);

        if (this.bodySprite[slot] != -1)
        {
            SpritePool.posX[this.bodySprite[slot]] = (slot % 23 * 52 + DataTable.values[(dataBase + 31)]);
            SpritePool.posY[this.bodySprite[slot]] = (slot / 23 * 52 + DataTable.values[(dataBase + 32)]);
        }
        if (this.turretSprite[slot] != -1)
        {
            SpritePool.posX[this.turretSprite[slot]] = (slot % 23 * 52 + DataTable.values[(dataBase + 33)]);
            SpritePool.posY[this.turretSprite[slot]] = (slot / 23 * 52 + DataTable.values[(dataBase + 34)]);
        }
        if (this.baseSprite[slot] != -1)
        {
            SpritePool.posX[this.baseSprite[slot]] = (slot % 23 * 52 + DataTable.values[(dataBase + 35)]);
            SpritePool.posY[this.baseSprite[slot]] = (slot / 23 * 52 + DataTable.values[(dataBase + 36)]);
        }
        if (this.barSprite[slot] != -1)
        {
            SpritePool.posX[this.barSprite[slot]] = this.posX[slot];
            SpritePool.posY[this.barSprite[slot]] = (this.posY[slot] + DataTable.values[(dataBase + 37)]);
        }

        // Attack style from offset 22: style 1 turrets start on a random frame, style 3 start a
        // looping animation, other styles keep their default frame.
        switch (DataTable.values[(dataBase + 22)])
        {
            case 1:
                if (this.turretSprite[slot] != -1)
                {
                    int frames = SpritePool.getFrameCount(this.turretSprite[slot]);
                    SpritePool.setFrame(this.turretSprite[slot], TextureMath.randomInt(frames));
                }
                break;
            case 3:
                SpritePool.playAnim(this.turretSprite[slot], DataTable.values[(dataBase + 23)], 0, DataTable.values[(dataBase + 24)], 0, -1);
                break;
            default:
                break;
        }

        // Sell value: cost of the type and its parent chain, then scaled by 0.5 plus an upgrade
        // percentage, so with no upgrade a chain costing 100 is worth 50.
        this.value[slot] = calcCost(towerType);
        this.value[slot] *= (0.5F + UpgradeData.stats[21] * UpgradeData.upgradeTable[106] * 0.01F);

        // -1 means no removal pending; idleTime 1 and shotCount 4 give a fresh tower a partial
        // start toward its first spell cast.
        this.delay[slot] = -1.0F;
        this.idleTime[slot] = 1.0F;
        this.shotCount[slot] = 4;

        // Kind 1 towers are worth nothing when sold, whatever their cost.
        this.kind[slot] = DataTable.values[(towerType * 39 + 38)];
        if (this.kind[slot] == 1)
        {
            this.value[slot] = 0.0F;
        }
        this.offsetY[slot] = 0.0F;

        this.towerCount += 1;

        return slot;
    }

    /**
     * Sums cost (offset 10) along the parent chain (offset 21) until a parent of -1; a type
     * costing 30 whose parent costs 20 and has no parent totals 50. The chain must end in -1 or
     * the loop never stops.
     */
    private int calcCost(int towerType)
    {
        int cost = 0;
        cost += DataTable.values[(towerType * 39 + 10)];

        int parent = DataTable.values[(towerType * 39 + 21)];
        for (; parent != -1; parent = DataTable.values[(parent * 39 + 21)])
        {
            cost += DataTable.values[(parent * 39 + 10)];
        }
        return cost;
    }

    /**
     * Stores the gem level and rebuilds all stats so the gem's percentages take effect at once.
     */
    public void setLevel(int slot, int newLevel)
    {
        this.level[slot] = newLevel;
        recomputeStats(slot);
    }

    /**
     * Changes the slot's tower type while carrying its gem across: the level is saved because
     * removeTower returns the gem, and GemTray.place puts it back on the new tower.
     */
    public void moveTower(int slot, int towerType)
    {
        int savedLevel = this.level[slot];
        removeTower(slot);
        placeTower(towerType, slot);
        if (savedLevel != -1)
        {
            GemTray.instance.place(slot, savedLevel, false);
        }
    }

    /**
     * Rebuilds a tower's stats in a fixed order: table values, then upgrade bonuses in applyBonus,
     * then initialCharges is captured, then gem percentages. With damage 40 and a gem giving +25,
     * damage becomes 50; the same +25 on rate turns interval 1.0 into 0.8.
     */
    public void recomputeStats(int slot)
    {
        int base = this.type[slot] * 39;

        this.damage[slot] = DataTable.values[(base + 0)];
        this.range[slot] = DataTable.values[(base + 1)];
        this.interval[slot] = DataTable.scaledValues[(base + 12)];
        this.multiplier[slot] = DataTable.scaledValues[(base + 3)];

        // Zero-interval (continuous) types keep multiplier as read; timed types have it scaled by
        // their interval.
        if (this.interval[slot] != 0.0D)
        {
            this.multiplier[slot] *= this.interval[slot];
        }
        this.scale[slot] = DataTable.scaledValues[(base + 4)];
        this.charges[slot] = DataTable.values[(base + 17)];

        // Upgrades apply before gems so the gem's percentage multiplies the upgraded value.
        applyBonus(slot);

        this.initialCharges[slot] = this.charges[slot];

        if (this.level[slot] != -1)
        {
            int gemBase = this.level[slot] * 7;

            this.damage[slot] *= (1.0F + GemTray.gemData[(gemBase + 2)] * 0.01F);

            this.interval[slot] /= (1.0F + GemTray.gemData[(gemBase + 3)] * 0.01F);

            this.range[slot] *= (1.0F + GemTray.gemData[(gemBase + 4)] * 0.01F);

            this.multiplier[slot] *= (1.0F + GemTray.gemData[(gemBase + 5)] * 0.01F);

            this.scale[slot] *= (1.0F + GemTray.gemData[(gemBase + 6)] * 0.01F);
        }
    }

    /**
     * Maps each type group to an upgrade stat and applies that stat's percentage to damage, or to
     * scale for types 17 to 20. Type 3 uses stat 7 and upgradeTable[36]; with stats[7] of 2 and a
     * percentage of 10, damage becomes 1.2 times its table value. Types 21 and 23 instead gain
     * extra charges, and unlisted types are left alone.
     */
    private void applyBonus(int slot)
    {
        int bonusKind = -1;
        float[] target = null;

        switch (this.type[slot])
        {
            case 0:
            case 1:
            case 2:
                bonusKind = 5; target = this.damage; break;
            case 3:
            case 4:
                bonusKind = 7; target = this.damage; break;
            case 5:
            case 6:
            case 14:
            case 15:
            case 16:
                bonusKind = 8; target = this.damage; break;
            case 7:
            case 8:
            case 9:
            case 24:
                bonusKind = 10; target = this.damage; break;
            case 10:
            case 11:
                bonusKind = 6; target = this.damage; break;
            case 12:
            case 13:
                bonusKind = 9; target = this.damage; break;
            case 17:
            case 18:
            case 19:
            case 20:
                bonusKind = 11; target = this.scale; break;
            case 21:
                this.charges[slot] = (int)(this.charges[slot] + UpgradeData.stats[12] * UpgradeData.upgradeTable[61]); break;
            case 22:
                bonusKind = 13; target = this.damage; break;
            case 23:
                this.charges[slot] = (int)(this.charges[slot] + UpgradeData.stats[14] * UpgradeData.upgradeTable[71]); break;
            default:
                break;
        }

        if (target != null)
        {
            float bonusPct = UpgradeData.upgradeTable[(bonusKind * 5 + 1)];
            target[slot] *= (1.0F + UpgradeData.stats[bonusKind] * (bonusPct * 0.01F));
        }
    }

    /**
     * Clears an occupied slot: returns the gem, frees the four part sprites and the particle
     * stream, and detaches the slot's projectiles. Calling it on an empty slot does nothing, so
     * clearAll can call it on every slot.
     */
    public void removeTower(int slot)
    {
        if (this.type[slot] != -1)
        {
            if (this.level[slot] != -1)
            {
                GemTray.instance.remove(slot);
                this.level[slot] = -1;
            }
            this.type[slot] = -1;

            SpritePool.free(this.bodySprite[slot]);
            SpritePool.free(this.turretSprite[slot]);
            SpritePool.free(this.baseSprite[slot]);
            SpritePool.free(this.barSprite[slot]);

            if (this.effectId[slot] != -1)
            {
                ParticleSystem.instance.releaseSlot(this.effectId[slot]);
                this.effectId[slot] = -1;
            }

            // Detached projectiles expire on their next update; because sourceSlot is -1 by then,
            // their freeing does not touch linkCount, which is zeroed here instead.
            for (int p = 0; p < 256; p++)
            {
                if ((this.projSprite[p] != -1) && (this.sourceSlot[p] == slot))
                {
                    this.sourceSlot[p] = -1;
                }
            }

            this.linkCount[slot] = 0;
            this.parentIndex[slot] = 0;

            this.towerCount -= 1;
        }
    }

    /**
     * Deals one hit from the slot's tower. It does nothing when the target is already at zero
     * health; a target of -1 is allowed and centres spells and area damage on the tower. Damage is
     * damage plus bonusDamage times damageScale, and timeScale is passed through so continuous
     * types can scale by frame time.
     */
    public void attack(int slot, int target, float timeScale, float damageScale)
    {
        if ((target == -1) || !(MonsterManager.instance.health[target] <= 0.0F))
        {
            // Spell to cast on attack, from offset 29; -1 for none.
            int spell = DataTable.values[(this.type[slot] * 39 + 29)];
            // Like area damage, a spell with no target (a ring) is cast at the tower
            if (spell != -1)
            {
                SpellQueue.instance.castAt(spell, (target != -1) ? MonsterManager.instance.posX[target] : this.posX[slot], (target != -1) ? MonsterManager.instance.posY[target] : this.posY[slot]);
            }
            float hitDamage = (this.damage[slot] + this.bonusDamage[slot]) * damageScale;
            int dataBase = this.type[slot] * 39;
            // Offset 8 is the area radius: 0 means a single-target hit, which needs a target,
            // anything else damages everything in that radius.
            if (DataTable.values[(dataBase + 8)] == 0)
            {
                if (target != -1)
                {
                    MonsterManager.instance.applyDamage(target, hitDamage, this.type[slot], DataTable.values[(dataBase + 7)], DataTable.scaledValues[(dataBase + 5)], DataTable.scaledValues[(dataBase + 6)], this.scale[slot], this.multiplier[slot], true, timeScale);
                }
            }
            else
            {
                // Area damage: centred on the target, or on the tower when there is none
                float hitX = this.posX[slot];
                float hitY = this.posY[slot];
                if (target != -1)
                {
                    hitX = MonsterManager.instance.posX[target];
                    hitY = MonsterManager.instance.posY[target];
                }
                MonsterManager.instance.damageInRadius(hitX, hitY, DataTable.values[(dataBase + 8)], DataTable.scaledValues[(dataBase + 9)], hitDamage, this.type[slot], DataTable.values[(dataBase + 7)], DataTable.scaledValues[(dataBase + 5)], DataTable.scaledValues[(dataBase + 6)], this.scale[slot], this.multiplier[slot], timeScale);
            }
        }
    }

    /**
     * Draws a preview of a tower type from the shared template sprites at the given position,
     * scale and tint, outside the grid. Scale and colour are put back to 1 after each draw so
     * later copies and draws of those templates start neutral; positions are not restored.
     */
    public void layoutSprites(int towerType, float x, float y, float scale, float colorR, float colorG, float colorB)
    {
        int bodyId = this.spriteTable[(towerType * 7 + 0)];
        int turretId = this.spriteTable[(towerType * 7 + 1)];
        int baseId = this.spriteTable[(towerType * 7 + 2)];
        int dataBase = towerType * 39;

        if (bodyId != -1)
        {
            SpritePool.posX[bodyId] = (DataTable.values[(dataBase + 31)] * scale + x);
            SpritePool.posY[bodyId] = (DataTable.values[(dataBase + 32)] * scale + y);
            SpritePool.scaleY[bodyId] = (SpritePool.scaleX[bodyId] = scale);
            SpritePool.colorR[bodyId] = colorR;
            SpritePool.colorG[bodyId] = colorG;
            SpritePool.colorB[bodyId] = colorB;

            SpritePool.draw(bodyId);

            SpritePool.scaleY[bodyId] = (SpritePool.scaleX[bodyId] = 1.0F);
            SpritePool.colorR[bodyId] = (SpritePool.colorG[bodyId] = SpritePool.colorB[bodyId] = 1.0F);
        }
        if (turretId != -1)
        {
            SpritePool.posX[turretId] = (DataTable.values[(dataBase + 33)] * scale + x);
            SpritePool.posY[turretId] = (DataTable.values[(dataBase + 34)] * scale + y);
            SpritePool.scaleY[turretId] = (SpritePool.scaleX[turretId] = scale);
            SpritePool.colorR[turretId] = colorR;
            SpritePool.colorG[turretId] = colorG;
            SpritePool.colorB[turretId] = colorB;

            // Turret and base previews always show frame 0, whatever frame the template was left
            // on.
            SpritePool.setFrame(turretId, 0);
            SpritePool.draw(turretId);

            SpritePool.scaleY[turretId] = (SpritePool.scaleX[turretId] = 1.0F);
            SpritePool.colorR[turretId] = (SpritePool.colorG[turretId] = SpritePool.colorB[turretId] = 1.0F);
        }
        if (baseId != -1)
        {
            SpritePool.posX[baseId] = (DataTable.values[(dataBase + 35)] * scale + x);
            SpritePool.posY[baseId] = (DataTable.values[(dataBase + 36)] * scale + y);
            SpritePool.scaleY[baseId] = (SpritePool.scaleX[baseId] = scale);
            SpritePool.colorR[baseId] = colorR;
            SpritePool.colorG[baseId] = colorG;
            SpritePool.colorB[baseId] = colorB;

            SpritePool.setFrame(baseId, 0);
            SpritePool.draw(baseId);

            SpritePool.scaleY[baseId] = (SpritePool.scaleX[baseId] = 1.0F);
            SpritePool.colorR[baseId] = (SpritePool.colorG[baseId] = SpritePool.colorB[baseId] = 1.0F);
        }

        layoutSpecial(towerType, x, y, scale, colorR, colorG, colorB);
    }

    /**
     * Adds extra preview parts; only type 23 has one, its template entry 3 drawn above the turret
     * template and raised by bonusDamage times 6.
     */
    private void layoutSpecial(int kind, float x, float y, float scale, float colorR, float colorG, float colorB)
    {
        switch (kind)
        {
            case 23:

                int labelId = this.spriteTable[(kind * 7 + 3)];
                int parentId = this.spriteTable[(kind * 7 + 1)];

                SpritePool.posX[labelId] = SpritePool.posX[parentId];
                SpritePool.posY[labelId] = (SpritePool.posY[parentId] - 10.0F - this.bonusDamage[kind] * 6.0F);
                SpritePool.scaleY[labelId] = (SpritePool.scaleX[labelId] = scale);
                SpritePool.colorR[labelId] = colorR;
                SpritePool.colorG[labelId] = colorG;
                SpritePool.colorB[labelId] = colorB;

                SpritePool.draw(labelId);

                SpritePool.colorR[labelId] = (SpritePool.colorG[labelId] = SpritePool.colorB[labelId] = 1.0F);
                break;
            default:
                break;
        }
    }

    /**
     * Advances every tower and projectile by dt. Targets are chosen first so linking and firing
     * see this frame's choices; the first pass clears links and runs delayed removals, the second
     * fires and links, the third lays out link bars, then projectiles move.
     */
    public void update(float dt)
    {
        updateTargets();
        this.frameParity = ((this.frameParity + 1) % 2);

        for (int slot = firstIndex; slot < endIndex; slot++)
        {
            if (this.type[slot] != -1)
            {
                // Links are rebuilt each frame, so a tower lends damage only while it stays idle
                // next to a firing one.
                this.parentIndex[slot] = -1;

                // Only positive delays count down; the -1 set at placement never triggers removal.
                if (this.delay[slot] > 0.0F)
                {
                    this.delay[slot] -= dt;
                    if (this.delay[slot] <= 0.0F)
                    {
                        removeTower(slot);
                    }
                }
            }
        }

        for (int slot = firstIndex; slot < endIndex; slot++) {
            if (type[slot] == -1) {
                continue;
            }

            timer[slot] -= dt;
            // idleTime keeps growing while no spell is cast; above 1.5 the shot count is pushed
            // high so the next eligible shot can cast.
            idleTime[slot] += GameController.progress;
            if (idleTime[slot] > 1.5F) {
                shotCount[slot] = 10;
            }

            int dataBase = type[slot] * 39;

            // Types 21, 22 and 23 that report they handled the frame skip aiming, firing and
            // linking.
            if (handleSpecial(dt, slot)) {
                continue;
            }

            boolean attackReady = false;
            // The -2 direction stays unless attack style 1 computes a real unit direction; the
            // particle stream below uses whichever values result.
            float dirX = -2.0F;
            float dirY = -2.0F;
            float recoilOffset = 0.0F;

            if (targetIndex[slot] != -1) {
                float dist = targetDistance[slot];
                int attackStyle = DataTable.values[dataBase + 22];

                // Attack style (offset 22): 0 and 3 fire when the timer expires, 1 must first turn
                // to face the target, 2 plays a firing animation.
                switch (attackStyle) {
                case 0:
                case 3:
                    attackReady = timer[slot] <= 0.0F;
                    break;

                case 1: {
                    // Aim point is the monster position plus its height offset (monster data
                    // offset 13), relative to the turret's muzzle height (offset 37).
                    float targetX = MonsterManager.instance.posX[targetIndex[slot]] - posX[slot];
                    float targetY = MonsterManager.instance.posY[targetIndex[slot]] + MonsterManager.MONSTER_DATA[MonsterManager.instance.monsterIds[targetIndex[slot]] * 23 + 13] - posY[slot] - DataTable.values[type[slot] * 39 + 37];

                    dirX = targetX / dist;
                    // acos gives 0..180 degrees, and a negative y flips it to the other half
                    // circle: a target at (0, -10) with distance 10 gives acos(0) = 90, then 360 -
                    // 90 = 270.
                    targetAngle[slot] = ((float)Math.acos(dirX) * 57.2957763671875F);
                    dirY = targetY / dist;
                    float sign = 1.0F;

                    if (targetY < 0.0F) {
                        targetAngle[slot] = (360.0F - targetAngle[slot]);
                    }

                    float angleDiff = targetAngle[slot] - angle[slot];
                    if (angleDiff < 0.0F) {
                        sign = -1.0F;
                    }
                    float absAngleDiff = Math.abs(angleDiff);
                    // Turns at 540 degrees per second; at dt 0.02 that is 10.8 degrees per frame.
                    float turnSpeed = 1.0F * sign * 540.0F * dt;
                    // Turn the short way round
                    if (absAngleDiff <= 180.0F) {
                        angle[slot] += turnSpeed;
                    } else {
                        angle[slot] -= turnSpeed;
                    }

                    // Once the turn passes the target angle the turret snaps onto it, and only
                    // then may a timed shot fire.
                    if (sign * (targetAngle[slot] - angle[slot]) < 0.0F) {
                        angle[slot] = targetAngle[slot];
                        attackReady = timer[slot] <= 0.0F;
                    }

                    if (angle[slot] < 0.0F) {
                        angle[slot] += 360.0F;
                    }
                    if (angle[slot] > 360.0F) {
                        angle[slot] -= 360.0F;
                    }

                    int frames = SpritePool.getFrameCount(turretSprite[slot]);
                    // Maps the angle to a turret frame; with 16 frames at 90 degrees, 16 times 97
                    // is 1552, and 1552 / 360 gives frame 4.
                    SpritePool.setFrame(turretSprite[slot], (int)(frames * (angle[slot] + frames / 2 - 1.0F)) / 360);
                    break;
                }

                case 2:
                    switch (DataTable.values[(dataBase + 13)]) {
                    case 4:
                        // Beam turrets (projectile style 4) restart their animation whenever it
                        // stops and are ready every frame; whether a beam is actually fired is
                        // decided below.
                        if (SpritePool.isAnimStopped(turretSprite[slot])) {
                            SpritePool.playAnim(turretSprite[slot], DataTable.values[(dataBase + 23)], 1, DataTable.values[(dataBase + 24)], 0, -1);
                        }
                        attackReady = true;
                        break;

                    default:
                        if (timer[slot] <= 0.0F) {
                            attackReady = true;
                            // A negative value from offset 25 over 20 becomes the projectile's
                            // starting travel, hiding it for that many seconds; offset value 10
                            // gives a 0.5 s delay matching the recoil animation.
                            recoilOffset = -(float)DataTable.values[(dataBase + 25)] / 20.0F;
                            SpritePool.playAnim(turretSprite[slot], DataTable.values[(dataBase + 23)], 1, DataTable.values[(dataBase + 24)], 0, -1);
                        }
                    }
                    SpritePool.advanceTween(turretSprite[slot], dt);
                    break;
                }

                boolean doFire = false;
                int shotMode = 0;
                float fireScale = 1.0F;

                // Projectile style (offset 13) decides the shot mode: beams (4) fire only while
                // none of their projectiles is alive, style 7 damages directly every ready frame
                // scaled by dt, others spawn a projectile when ready.
                switch (DataTable.values[(dataBase + 13)]) {
                case 4:
                    doFire = attackReady & linkCount[slot] == 0;
                    shotMode = doFire ? 1 : 0;
                    // Continuous beams (interval 0) pass dt as the chance for gem effects in
                    // fireShot; timed beams pass 1.
                    fireScale = interval[slot] == 0.0F ? dt : 1.0F;
                    break;
                case 7:
                    doFire = attackReady;
                    if (doFire) {
                        attack(slot, targetIndex[slot], dt, 1.0F);
                        fireScale = dt;
                        shotMode = 2;
                    } else {
                        fireScale = 1.0F;
                        shotMode = 0;
                    }
                    break;
                default:
                    shotMode = attackReady ? 1 : 0;
                    break;
                }

                int projIndex = -1;

                // Mode 1 restarts the cooldown and launches from the muzzle height (offset 37)
                // above the tower centre.
                if (shotMode == 1) {
                    timer[slot] = interval[slot];
                    projIndex = spawnProjectile(slot, targetIndex[slot], 0, posX[slot], posY[slot] + DataTable.values[dataBase + 37], 0);

                    if (projIndex != -1) {
                        // Overwrites the 0 that spawnProjectile set, so a recoil delay keeps the
                        // shot hidden until the animation releases it.
                        travel[projIndex] = recoilOffset;
                    }
                }

                // Mode 2 keeps a particle stream (offset 26) running at the muzzle, offset along
                // the aim direction by offset 14, allocated once and reused across frames.
                if (shotMode == 2) {
                    if ((DataTable.values[dataBase + 26] != -1) && (effectId[slot] == -1)) {
                        effectId[slot] = ParticleSystem.instance.allocSlot(DataTable.values[dataBase + 26]);
                    }

                    if (effectId[slot] != -1) {
                        if (!ParticleSystem.instance.isActive(effectId[slot])) {
                            ParticleSystem.instance.activateSlot(effectId[slot]);
                        }
                        ParticleSystem.instance.setSpawn(effectId[slot], posX[slot] + DataTable.values[dataBase + 14] * dirX, posY[slot] + DataTable.values[dataBase + 37] + DataTable.values[dataBase + 14] * dirY);
                        ParticleSystem.instance.setDirection(effectId[slot], dirY, dirX);
                    }

                }

                // Any firing mode may also cast the type's spell (offset 28): timed types after
                // offset 30 shots, continuous types once idleTime exceeds the scaled offset 30
                // value; both counters reset after a cast.
                if (shotMode != 0) {
                    int castSprite = DataTable.values[dataBase + 28];
                    boolean shouldCast = false;

                    if (castSprite != -1) {
                        shotCount[slot] += 1;
                        float needRate = DataTable.scaledValues[dataBase + 12];

                        if (((needRate != 0.0F) && (shotCount[slot] >= DataTable.values[(dataBase + 30)])) || ((needRate == 0.0F) && (idleTime[slot] > DataTable.scaledValues[(dataBase + 30)]))) {
                            shouldCast = true;
                        }

                        if (shouldCast) {
                            SpellQueue.instance.castAt(castSprite, posX[slot], posY[slot]);

                            shotCount[slot] = 0;
                            idleTime[slot] = 0.0F;
                        }
                    }
                    fireShot(slot, projIndex, shotMode, targetIndex[slot], fireScale);
                }

                // Idle neighbours of the same type lend their damage to this tower
                int linkLeft = DataTable.values[dataBase + 17];
                bonusDamage[slot] = 0.0F;

                if (linkLeft > 0) {
                    boolean foundLink = false;

                    for (int n = 0; n < 8; n++) {
                        int neighbor = NEIGHBOR_OFFSETS[n] + slot;
                        neighborHits[n] = -1;

                        // The column test stops offsets from wrapping across rows: from slot 23
                        // (column 0) the -1 offset reaches slot 22 in column 22, a difference of
                        // 22, so it is rejected.
                        if ((neighbor >= 0) && (neighbor < 345) && (Math.abs(neighbor % 23 - slot % 23) <= 1) && (type[neighbor] == type[slot]) && (targetIndex[neighbor] == -1)) {
                            linkLeft--;
                            parentIndex[neighbor] = slot;
                            bonusDamage[slot] += damage[neighbor];
                            foundLink = true;
                            neighborHits[n] = neighbor;
                        }

                        if (linkLeft == 0) {
                            break;
                        }
                    }

                    // If direct neighbours did not use up the link budget, the search spreads one
                    // step further from each linked neighbour.
                    if (foundLink && (linkLeft > 0)) {
                        for (int n = 0; n < 8; n++) {
                            if (neighborHits[n] != -1) {
                                int hit = neighborHits[n];
                                for (int m = 0; m < 8; m++) {
                                    int second = NEIGHBOR_OFFSETS[m] + hit;

                                    if ((second >= 0) && (second < 345) && (Math.abs(second % 23 - hit % 23) <= 1) && (type[second] == type[hit]) && (targetIndex[second] == -1)) {
                                        linkLeft--;
                                        parentIndex[second] = hit;
                                        bonusDamage[slot] += damage[second];
                                    }
                                    if (linkLeft == 0) {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                }
            }
            else if ((effectId[slot] != -1) && (ParticleSystem.instance.isActive(effectId[slot]))) {
                ParticleSystem.instance.markFading(effectId[slot]);
                effectId[slot] = -1;
            }

            int attackStyle2 = DataTable.values[dataBase + 22];
            switch (attackStyle2)
            {
            case 2:
                // Style 2 turrets rest on frame 0 once the animation has stopped, if they have no
                // target or their cooldown is under a third gone; otherwise the animation keeps
                // advancing.
                if ((SpritePool.isAnimStopped(turretSprite[slot])) && ((targetIndex[slot] == -1) || (timer[slot] <= interval[slot] / 3.0F)))
                {
                    SpritePool.setFrame(turretSprite[slot], 0);
                }
                else
                {
                    SpritePool.advanceTween(turretSprite[slot], dt);
                }

                break;
            case 3:
                SpritePool.advanceTween(turretSprite[slot], dt);
                break;
            }

        }

        // Stretches and turns each linked tower's bar toward the tower it lends to.
        for (int slot = firstIndex; slot < endIndex; slot++) {
            if ((type[slot] == -1) || (parentIndex[slot] == -1) || (barSprite[slot] == -1)) {
                continue;
            }
            float dx = posX[parentIndex[slot]] - posX[slot];
            float dy = posY[parentIndex[slot]] - posY[slot];
            float len = (float)Math.sqrt(dx * dx + dy * dy);

            // Same acos-and-flip as turret aiming, giving the bar's angle in 0..360 degrees.
            SpritePool.rotation[barSprite[slot]] = ((float)Math.acos(dx / len) * 57.2957763671875F);
            if (dy < 0.0F) {
                SpritePool.rotation[barSprite[slot]] = (360.0F - SpritePool.rotation[barSprite[slot]]);
            }

            // Corrects the stretch for an off-centre pivot: width 20 with pivot 5 gives 20 / 10 =
            // 2, and for a 52-pixel link the scale is 2 times 52 / 20 = 5.2.
            float scaleX = SpritePool.width[barSprite[slot]] / (SpritePool.width[barSprite[slot]] - 2.0F * SpritePool.pivotX[barSprite[slot]]);
            SpritePool.scaleX[barSprite[slot]] = (scaleX * (len / SpritePool.width[barSprite[slot]]));
            SpritePool.setFrame(barSprite[slot], tick + slot);
            SpritePool.alpha[barSprite[slot]] = (0.8F + 0.1F * TextureMath.tableSin((tick + slot) * 30));
            SpritePool.updateVertices(barSprite[slot]);
        }

        if (active) {
            updateProjectiles(dt);
        }
        // Advances the placement effect started by playPlacementEffect; render draws it only while
        // it is tweening.
        SpritePool.advanceTween(this.spriteTable[175], dt);
    }

    /**
     * Applies gem-specific extras for a shot; only level 6 has any, chosen by a random roll where
     * unmatched values do nothing. For continuous fire (mode 2) the whole effect first passes a
     * chance equal to dmgScale, which is frame time, so effects per second do not depend on frame
     * rate.
     */
    private void fireShot(int slot, int projIndex, int mode, int target, float dmgScale)
    {
        float baseDamage = this.damage[slot];

        if ((mode == 2) && (Math.random() > dmgScale)) return;

        float scaleFactor;
        // Effect strength follows the fire interval: an interval of 0.5 gives 0.9 times 0.5 plus
        // 0.1, that is 0.55; zero-interval types use 1.
        if (this.interval[slot] > 0.0F)
            scaleFactor = 0.9F * this.interval[slot] + 0.1F;
        else {
            scaleFactor = 1.0F;
        }

        switch (this.level[slot]) {
        case 6:
            switch (TextureMath.randomInt(10)) {
            case 1:
                if (target != -1) {
                    MonsterManager.instance.applyDamage(target, baseDamage * 0.6F, -1, 2, 2.0F, 1.0F, 0.0F, 0.0F, false, dmgScale);
                }
                break;

            case 2:
                if (target != -1) {
                    MonsterManager.instance.applyDamage(target, 0.0F, -1, 6, 2.0F * scaleFactor, 0.0F, 2.0F * scaleFactor, 0.0F, true, dmgScale);
                }
                break;

            case 3:
                if (target != -1) {
                    MonsterManager.instance.applyDamage(target, 0.0F, -1, 0, 0.0F, 0.0F, 0.0F, 0.3F * scaleFactor, true, dmgScale); } break;
            case 0:
                // This roll lets the just-spawned projectile bounce once more, never above 2
                // bounces.
                if ((projIndex >= 0) && (mode == 1)) {
                    this.maxBounces[projIndex] += 1;
                    if (this.maxBounces[projIndex] > 2) {
                        this.maxBounces[projIndex] = 2;
                    }
                }
                break;

            // For timed shots this roll cuts the cooldown to 0.15 s for a fast follow-up; for
            // continuous fire it adds an extra 60% hit, again gated by the frame-time chance.
            case 4:
                if (mode != 2) {
                    this.timer[slot] = 0.15F;
                } else if (Math.random() < dmgScale)
                    MonsterManager.instance.applyDamage(target, baseDamage * 0.6F, -1, DataTable.values[(this.type[slot] * 39 + 7)], 0.0F, 0.0F, 0.0F, 0.0F, false, 1.0F); break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs the behaviour of types 21, 22 and 23; a true result tells update to skip normal firing
     * for the slot. Setting changed casts the type's spell (offset 28) at the tower at the end;
     * other types return false at once.
     */
    private boolean handleSpecial(float dt, int slot)
    {
        boolean handled = false;
        int changed = 0;
        int dataBase = this.type[slot] * 39;

        switch (this.type[slot])
        {
            // Type 21 spends one charge per monster that steps onto its tile, skipping monsters
            // whose data offset 6 is 2; pendingEvent records the tile so a monster is counted once
            // per visit. With 9 initial charges the frame is 0 at 6 left and 2 at 2 left.
            case 21:
                for (int i = 0; i < MonsterManager.instance.slotCount; i++)
                {
                    if ((MonsterManager.instance.monsterIds[i] == -1) || (MonsterManager.MONSTER_DATA[(MonsterManager.instance.monsterIds[i] * 23 + 6)] == 2) || (MonsterManager.instance.tileIndex[i] != slot) || (MonsterManager.instance.tileIndex[i] == MonsterManager.instance.pendingEvent[i]))
                    {
                        continue;
                    }
                    MonsterManager.instance.pendingEvent[i] = MonsterManager.instance.tileIndex[i];
                    this.charges[slot] -= 1;
                    int frame = 2 - this.charges[slot] * 3 / this.initialCharges[slot];
                    SpritePool.setFrame(this.turretSprite[slot], frame);
                }
                handled = true;
                if (this.charges[slot] <= 0)
                {
                    removeTower(slot);
                }
                break;
            // Type 22 blinks its base sprite, fading 2 units per second and jumping back to full.
            // With a target it blasts radius 50 around itself, leaves an impact animation in a
            // free projectile entry, removes itself and redraws surfaces and paths, since its tile
            // is now free.
            case 22:
                SpritePool.alpha[this.baseSprite[slot]] -= 2.0F * dt;
                if (SpritePool.alpha[this.baseSprite[slot]] < 0.0F)
                {
                    SpritePool.alpha[this.baseSprite[slot]] = 1.0F;
                }

                if (this.targetIndex[slot] == -1)
                {
                    handled = false;
                    break;
                }

                float shotDamage = this.damage[slot] * WaveManager.instance.attackSpeed;

                MonsterManager.instance.damageInRadius(this.posX[slot], this.posY[slot], 50.0F, DataTable.scaledValues[(dataBase + 9)], shotDamage, this.type[slot], DataTable.values[(dataBase + 7)], DataTable.scaledValues[(dataBase + 5)], DataTable.scaledValues[(dataBase + 6)], 0.0F, 0.0F, 1.0F);

                int freeIdx = 0;
                while ((freeIdx < 256) && (this.projSprite[freeIdx] != -1)) {
                    freeIdx++;
                }

                // With the projectile pool full the tower stays, handled is false, and the spell
                // still casts.
                if (freeIdx >= 256)
                {
                    changed = 1;
                    handled = false;
                    break;
                }

                int effectSprite = this.spriteTable[(this.type[slot] * 7 + 4)];
                if (effectSprite != -1)
                {
                    // Spawned inactive, so updateProjectiles only plays the animation and then
                    // frees it.
                    this.projActive[freeIdx] = false;
                    this.projSprite[freeIdx] = SpritePool.copy(effectSprite);
                    SpritePool.posX[this.projSprite[freeIdx]] = this.posX[slot];
                    SpritePool.posY[this.projSprite[freeIdx]] = this.posY[slot];
                    SpritePool.updateVertices(this.projSprite[freeIdx]);
                    SpritePool.playAnim(this.projSprite[freeIdx], 1, 1, 20.0F, 0, -1);

                    BattleScreen.instance.onTowerDetonated(slot);
                }

                removeTower(slot);
                GameMap.instance.drawSurfaces();
                GameMap.instance.computePaths();
                handled = true;
                changed = 1;
                break;
            // Type 23 hits each monster entering its tile within radius (offset 8), once per
            // visit, spending a charge and flashing. Flying monsters (data offset 6 equal to 2)
            // are hit only with upgrade stat 19, and set offsetY to their height. Out of charges,
            // a 0.5 s fade begins and paths are recomputed.
            case 23:
                // While fading it does nothing else; the first update pass removes it when delay
                // reaches 0.
                if (this.delay[slot] > 0.0F)
                {
                    handled = true;
                    break;
                }

                float radius = DataTable.values[(dataBase + 8)];
                float radiusSq = radius * radius;

                if (this.timer[slot] < 0.0F)
                {
                    this.timer[slot] = 0.0F;
                }

                changed = 0;

                for (int i = 0; i < MonsterManager.instance.slotCount; i++)
                {
                    if (MonsterManager.instance.monsterIds[i] == -1)
                    {
                        continue;
                    }
                    int monsterKind = MonsterManager.MONSTER_DATA[(MonsterManager.instance.monsterIds[i] * 23 + 6)];

                    if ((monsterKind == 2) && (UpgradeData.stats[19] == 0))
                    {
                        continue;
                    }

                    if (MonsterManager.instance.tileIndex[i] != slot)
                    {
                        continue;
                    }

                    if (MonsterManager.instance.tileIndex[i] == MonsterManager.instance.pendingEvent[i])
                    {
                        continue;
                    }

                    float dxs = MonsterManager.instance.posX[i] - this.posX[slot];
                    float dys = MonsterManager.instance.posY[i] - this.posY[slot];

                    if (dxs * dxs + dys * dys > radiusSq)
                    {
                        continue;
                    }

                    if (monsterKind == 2)
                    {
                        this.offsetY[slot] = MonsterManager.MONSTER_DATA[(MonsterManager.instance.monsterIds[i] * 23 + 13)];
                    }
                    else
                    {
                        this.offsetY[slot] = 0.0F;
                    }

                    float baseHit = this.damage[slot];
                    float hitDamage = WaveManager.instance.attackSpeed * baseHit;

                    MonsterManager.instance.applyDamage(i, hitDamage, this.type[slot], DataTable.values[(dataBase + 7)], DataTable.scaledValues[(dataBase + 5)], DataTable.scaledValues[(dataBase + 6)], 0.0F, 0.0F, false, 1.0F);

                    changed = 1;
                    MonsterManager.instance.pendingEvent[i] = MonsterManager.instance.tileIndex[i];
                    this.charges[slot] -= 1;
                    this.timer[slot] = 0.3F;
                }

                if (this.charges[slot] <= 0)
                {
                    this.delay[slot] = 0.5F;
                    GameMap.instance.computePaths();
                    handled = true;
                    break;
                }

                // The pulse is stored in bonusDamage for drawSpecial and also grows the turret up
                // to 15% and dims it.
                float pulse = 0.5F + 0.5F * TextureMath.tableSin(180 * (tick + 11 * slot));
                this.bonusDamage[slot] = pulse;
                SpritePool.scaleX[this.turretSprite[slot]] = (SpritePool.scaleY[this.turretSprite[slot]] = 1.0F + 0.15F * pulse);
                SpritePool.alpha[this.turretSprite[slot]] = (1.0F - pulse * 0.3F);
                SpritePool.updateVertices(this.turretSprite[slot]);

                // A negative offset (flying hit) eases back toward 0 at 140 pixels per second, and
                // is then pinned at 0.
                if (this.offsetY[slot] < 0.0F)
                {
                    this.offsetY[slot] += 140.0F * dt;
                    handled = true;
                }
                else
                {
                    this.offsetY[slot] = 0.0F;
                    handled = true;
                }
                break;
            default:
                return handled;
        }

        int effectSprite2 = DataTable.values[(dataBase + 28)];
        if ((effectSprite2 != -1) && (changed != 0))
        {
            SpellQueue.instance.castAt(effectSprite2, this.posX[slot], this.posY[slot]);
        }
        return handled;
    }

    /**
     * Creates a projectile for the slot in the first free pool entry and returns its index, or -1
     * when projectiles are off, the pool is full or the type has no projectile sprite. projType
     * becomes the starting bounce count and extra the hit history.
     */
    private int spawnProjectile(int slot, int target, int projType, float px, float py, int extra)
    {
        if (!active)
        {
            return -1;
        }
        int freeIdx = 0;
        while ((freeIdx < 256) && (this.projSprite[freeIdx] != -1)) {
            freeIdx++;
        }
        if (freeIdx >= 256)
        {
            return -1;
        }
        // Keeps updateProjectiles scanning far enough to reach this entry.
        if (freeIdx + 1 > projectileCount)
        {
            projectileCount = (freeIdx + 1);
        }
        this.projSprite[freeIdx] = SpritePool.copy(this.spriteTable[(this.type[slot] * 7 + 3)]);
        this.projShadow[freeIdx] = SpritePool.copy(this.spriteTable[(this.type[slot] * 7 + 6)]);

        if (this.projSprite[freeIdx] == -1)
        {
            return -1;
        }
        SpritePool.posX[this.projSprite[freeIdx]] = (this.projX[freeIdx] = px);
        SpritePool.posY[this.projSprite[freeIdx]] = (this.projY[freeIdx] = py);
        SpritePool.scaleY[this.projSprite[freeIdx]] = 1.0F;
        this.projYOffset[freeIdx] = 0.0F;
        this.sourceSlot[freeIdx] = slot;
        this.targetSlot[freeIdx] = target;
        // Counted against the source tower until the projectile is freed, which is how beams know
        // one is already alive.
        this.linkCount[slot] += 1;
        this.travel[freeIdx] = 0.0F;
        this.projActive[freeIdx] = true;
        this.bounces[freeIdx] = projType;
        this.maxBounces[freeIdx] = DataTable.values[(this.type[slot] * 39 + 18)];
        this.hitHistory[freeIdx] = extra;
        this.projScale[freeIdx] = 1.0F;
        this.arc[freeIdx] = 0.0F;

        switch (DataTable.values[(this.type[slot] * 39 + 13)])
        {
            // Style 1 lobs start at half speed; the arc value comes from the speed at offset 11.
            case 1:
                this.arc[freeIdx] = (-DataTable.values[(this.type[slot] * 39 + 11)] * 0.9F);
                this.projScale[freeIdx] = 0.5F;
                break;
            // Style 6 launches sideways: perpendicular to the line to the target with length 2.8
            // times a random 0.5..1. For dx 30, dy 40 and a random 0.5, speed is 2.8 times 0.75 /
            // 50, giving velocity (-1.68, 1.26).
            case 6:
                this.projScale[freeIdx] = 0.35F;
                float dx = MonsterManager.instance.posX[this.targetSlot[freeIdx]] - this.projX[freeIdx];
                float dy = MonsterManager.instance.posY[this.targetSlot[freeIdx]] + MonsterManager.MONSTER_DATA[(MonsterManager.instance.monsterIds[this.targetSlot[freeIdx]] * 23 + 13)] - this.projY[freeIdx];

                // Sideways launch velocity, perpendicular to the line to the target
                float speed = 2.8F * (float)((Math.random() * 0.5D + 0.5D) / Math.sqrt(dx * dx + dy * dy));

                // The side of the kick follows the sign left in velX at this pool entry.
                if (this.velX[freeIdx] < 0.0F)
                {
                    speed *= -1.0F;
                }
                this.velX[freeIdx] = (-dy * speed);
                this.velY[freeIdx] = (speed * dx);
                this.bounceLeft[freeIdx] = 1.0F;
                break;
            default:
                break;
        }

        // Trail particles (offset 26) follow the projectile until it hits or expires.
        int trailId = DataTable.values[(this.type[slot] * 39 + 26)];
        this.trailEffect[freeIdx] = -1;
        if (trailId != -1)
        {
            this.trailEffect[freeIdx] = ParticleSystem.instance.allocSlot(trailId);
            if (this.trailEffect[freeIdx] != -1)
            {
                ParticleSystem.instance.activateSlot(this.trailEffect[freeIdx]);
            }
        }

        return freeIdx;
    }

    /**
     * Moves, animates, fires and frees every pool entry below projectileCount once per frame.
     * Projectiles expire when their target slot is emptied or their tower is removed; hitting ones
     * may chain to a new target, and entries with an impact animation play it out before they are
     * freed.
     */
    private void updateProjectiles(float dt)
    {
        float stepSize = 0.0F;

        for (int i = 0; i < projectileCount; i++)
        {
            if (this.projSprite[i] == -1)
            {
                continue;
            }

            // Still in its launch delay: count toward 0 and keep the shot and shadow hidden.
            if (this.travel[i] < 0.0F)
            {
                this.travel[i] += dt;
                SpritePool.visible[this.projSprite[i]] = false;
                if (this.projShadow[i] != -1)
                {
                    SpritePool.visible[this.projShadow[i]] = false;
                }
            }
            else
            {
                SpritePool.visible[this.projSprite[i]] = true;
                boolean expired = (MonsterManager.instance.monsterIds[this.targetSlot[i]] == -1) || (this.sourceSlot[i] == -1);

                if (!expired)
                {
                    int sourceDataBase = this.type[this.sourceSlot[i]] * 39;
                    int trailSprite;

                    if (TowerGrid.instance.type[this.sourceSlot[i]] != -1)
                    {
                        // Distance this frame: the type's speed (offset 11) times projScale times
                        // dt.
                        stepSize = this.projScale[i] * DataTable.values[(sourceDataBase + 11)] * dt;
                        if (this.projScale[i] != 1.0F)
                        {
                            if (this.projScale[i] > 1.0F)
                            {
                                this.projScale[i] -= dt;
                            }
                            if (this.projScale[i] < 1.0F)
                            {
                                this.projScale[i] += dt;
                            }
                            if (Math.abs(this.projScale[i] - 1.0F) <= dt)
                            {
                                this.projScale[i] = 1.0F;
                            }
                        }
                        trailSprite = this.spriteTable[(this.type[this.sourceSlot[i]] * 7 + 4)];
                    }
                    else
                    {
                        expired = true;
                        trailSprite = -1;
                    }

                    if ((!expired) && (this.projActive[i]))
                    {
                        // Direction is recomputed every frame toward the target's current position
                        // and height, so shots home on moving monsters.
                        float dx = MonsterManager.instance.posX[this.targetSlot[i]] - this.projX[i];
                        float dy = MonsterManager.instance.posY[this.targetSlot[i]] + MonsterManager.MONSTER_DATA[(MonsterManager.instance.monsterIds[this.targetSlot[i]] * 23 + 13)] - this.projY[i];
                        float dist = (float)Math.sqrt(dx * dx + dy * dy);

                        if (dist > 0.0F)
                        {
                            dx /= dist;
                            dy /= dist;
                        }

                        int style = DataTable.values[(sourceDataBase + 13)];
                        switch (style)
                        {
                            case 0:
                            case 1:
                            case 3:
                            case 6:
                                // A hit once the remaining distance fits within this frame's step:
                                // damage is divided by one plus the bounces so far, so the second
                                // hop of a chain does a third.
                                if ((dist <= stepSize) && (!expired) && (this.projActive[i]))
                                {
                                    int hitSlot = this.targetSlot[i];

                                    attack(this.sourceSlot[i], this.targetSlot[i], 1.0F, 1.0F / (1.0F + this.bounces[i]));

                                    // Knockback grows slowly with damage, capped at 3: damage 100
                                    // gives 1.1 times about 2.29, minus 0.5, about 2.02.
                                    float pushScale = 1.1F * (float)Math.pow(this.damage[this.sourceSlot[i]], 0.18D) - 0.5F;
                                    if (pushScale > 3.0F)
                                    {
                                        pushScale = 3.0F;
                                    }
                                    MonsterManager.instance.knockbackOffsets[(hitSlot * 2 + 0)] = (dx * pushScale);
                                    MonsterManager.instance.knockbackOffsets[(hitSlot * 2 + 1)] = (pushScale * dy);
                                    if (this.trailEffect[i] != -1)
                                    {
                                        ParticleSystem.instance.markFading(this.trailEffect[i]);
                                        this.trailEffect[i] = -1;
                                    }
                                    // A chaining shot looks for the nearest other living monster
                                    // within 90 pixels (8100 squared) that it has not already hit.
                                    if (this.maxBounces[i] > this.bounces[i])
                                    {
                                        float nearest = 10000000.0F;
                                        int nextTarget = -1;
                                        for (int m = 0; m < MonsterManager.instance.slotCount; m++)
                                        {
                                            if (MonsterManager.instance.monsterIds[m] == -1)
                                            {
                                                continue;
                                            }
                                            if (MonsterManager.instance.health[m] <= 0.0F)
                                            {
                                                continue;
                                            }
                                            if (m == this.targetSlot[i])
                                            {
                                                continue;
                                            }
                                            // hitHistory packs up to three earlier targets, one per byte
                                            boolean alreadyHit = false;
                                            for (int h = 0; h < 3; h++)
                                            {
                                                if ((this.hitHistory[i] >> h * 8 & 0xFF) != m)
                                                {
                                                    continue;
                                                }
                                                alreadyHit = true;
                                                break;
                                            }

                                            if (alreadyHit) {
                                                continue;
                                            }
                                            dx = this.projX[i] - MonsterManager.instance.posX[m];
                                            dy = this.projY[i] - MonsterManager.instance.posY[m];
                                            float distSq = dx * dx + dy * dy;
                                            if ((distSq > 8100.0F) || (distSq >= nearest))
                                            {
                                                continue;
                                            }
                                            nearest = distSq;
                                            nextTarget = m;
                                        }

                                        if (nextTarget != -1)
                                        {
                                            this.bounces[i] += 1;
                                            // The current target is packed into the byte for the
                                            // new bounce count; after the first hop it sits in
                                            // bits 8 to 15.
                                            int newHistory = this.hitHistory[i] | (this.targetSlot[i] & 0xFF) << this.bounces[i] * 8;
                                            int chained = spawnProjectile(this.sourceSlot[i], nextTarget, this.bounces[i], SpritePool.posX[this.projSprite[i]], SpritePool.posY[this.projSprite[i]], newHistory);

                                            if (chained != -1)
                                            {
                                                this.projScale[chained] = 0.4F;
                                            }
                                        }
                                    }
                                    // Shots with an impact sprite become that animation in place;
                                    // continue skips the expiry step so it plays out on later
                                    // frames.
                                    if (trailSprite != -1)
                                    {
                                        SpritePool.free(this.projSprite[i]);
                                        this.projActive[i] = false;
                                        this.projSprite[i] = SpritePool.copy(trailSprite);
                                        SpritePool.posX[this.projSprite[i]] = this.projX[i];
                                        SpritePool.posY[this.projSprite[i]] = this.projY[i];
                                        SpritePool.updateVertices(this.projSprite[i]);
                                        SpritePool.playAnim(this.projSprite[i], 1, 1, 20.0F, 0, -1);
                                        continue;
                                    }
                                    expired = true;
                                }
                                // Expired shots stop here and are freed at the end of this pass.
                                if (expired)
                                {
                                    break;
                                }
                                this.travel[i] += dt;
                                if (DataTable.values[(sourceDataBase + 13)] == 1)
                                {
                                    // Lobbed shot: vertical offset along the flight path
                                    float fromX = this.posX[this.sourceSlot[i]] - MonsterManager.instance.posX[this.targetSlot[i]];
                                    // A lob rises along a parabola over the full launch distance:
                                    // with a total of 100 and 50 left, the offset is 0.5 times
                                    // -100, lifting the shot 50 pixels; positive offsets are
                                    // clamped to 0.
                                    float fromY = this.posY[this.sourceSlot[i]] - MonsterManager.instance.posY[this.targetSlot[i]] + DataTable.values[(sourceDataBase + 37)] - MonsterManager.MONSTER_DATA[(MonsterManager.instance.monsterIds[this.targetSlot[i]] * 23 + 13)];
                                    float totalDist = (float)Math.sqrt(fromX * fromX + fromY * fromY);
                                    float remaining = dist - stepSize;
                                    this.projYOffset[i] = (1.0F - remaining / totalDist) * (-2.0F * remaining);
                                    if (this.projYOffset[i] > 0.0F)
                                    {
                                        this.projYOffset[i] = 0.0F;
                                    }
                                }
                                float absDy = Math.abs(dy);
                                // The shot stays hidden until it has travelled past the muzzle
                                // distance (offset 14), the distance being weighted by how
                                // vertical the flight is.
                                SpritePool.visible[this.projSprite[i]] = (absDy * 0.866F + (1.0F - absDy)) * (DataTable.values[(sourceDataBase + 11)] * this.travel[i]) >= DataTable.values[(sourceDataBase + 14)];
                                float curve = this.bounceLeft[i];
                                if (curve > 0.0F)
                                {
                                    // Blends sideways launch velocity with homing, its weight
                                    // falling by speed times dt times 0.015 each frame until the
                                    // shot flies straight at the target.
                                    this.projX[i] += ((1.0F - curve) * dx + this.velX[i] * curve) * stepSize;
                                    this.projY[i] += ((1.0F - curve) * dy + this.velY[i] * curve) * stepSize;
                                    float nextCurve = curve - DataTable.values[(sourceDataBase + 11)] * dt * 0.015F;
                                    if (nextCurve < 0.0F)
                                    {
                                        nextCurve = 0.0F;
                                    }
                                    this.bounceLeft[i] = nextCurve;
                                }
                                else
                                {
                                    this.projX[i] += dx * stepSize;
                                    this.projY[i] += dy * stepSize;
                                }
                                SpritePool.posX[this.projSprite[i]] = this.projX[i];
                                SpritePool.posY[this.projSprite[i]] = this.projY[i] + this.projYOffset[i];
                                SpritePool.setFrame(this.projSprite[i], (int)(this.travel[i] * 20.0F));
                                if (this.projShadow[i] != -1)
                                {
                                    SpritePool.posX[this.projShadow[i]] = this.projX[i];
                                    SpritePool.posY[this.projShadow[i]] = this.projY[i];
                                    SpritePool.visible[this.projShadow[i]] = true;
                                }
                                break;
                            // Beams stretch from the tower to the target each frame. They expire
                            // when the target dies or the tower switches target, and timed beams
                            // also after 0.3 s; timed beams hit once when first drawn, continuous
                            // ones every frame scaled by dt.
                            case 4:
                                expired |= MonsterManager.instance.health[this.targetSlot[i]] <= 0.0F;

                                if (expired)
                                {
                                    break;
                                }

                                float rotScale = SpritePool.width[this.projSprite[i]] / (SpritePool.width[this.projSprite[i]] - 2.0F * SpritePool.pivotX[this.projSprite[i]]);
                                SpritePool.scaleX[this.projSprite[i]] = (rotScale * (dist / SpritePool.width[this.projSprite[i]]));
                                expired |= TowerGrid.instance.targetIndex[this.sourceSlot[i]] != this.targetSlot[i];
                                SpritePool.visible[this.projSprite[i]] = true;
                                SpritePool.setFrame(this.projSprite[i], tick + i);
                                if (this.interval[this.sourceSlot[i]] != 0.0F)
                                {
                                    expired |= this.travel[i] > 0.3F;
                                }

                                if (!expired)
                                {
                                    if (this.interval[this.sourceSlot[i]] != 0.0F)
                                    {
                                        if (this.travel[i] == 0.0F)
                                        {
                                            attack(this.sourceSlot[i], this.targetSlot[i], 1.0F, 1.0F);
                                        }
                                    }
                                    else {
                                        attack(this.sourceSlot[i], this.targetSlot[i], dt, 1.0F);
                                    }
                                }
                                this.travel[i] += dt;

                                break;
                            // Style 5 is a ring: travel grows as a fraction of the tower's range,
                            // and above 1 it deals one area hit centred on the tower.
                            case 5:
                                this.travel[i] += DataTable.values[50] * dt / TowerGrid.instance.range[this.sourceSlot[i]];

                                if ((this.travel[i] > 1.0F) && (this.sourceSlot[i] != -1))
                                {
                                    attack(this.sourceSlot[i], -1, 1.0F, 1.0F);

                                    expired = true;
                                }
                                else
                                {
                                    SpritePool.scaleX[this.projSprite[i]] = (this.travel[i] * 2.8F * TowerGrid.instance.range[this.sourceSlot[i]] / SpritePool.width[this.projSprite[i]]);
                                    SpritePool.scaleY[this.projSprite[i]] = SpritePool.scaleX[this.projSprite[i]] * 0.866F;
                                    // Alpha 8t(1-t) fades the ring in and out, e.g. 0.72 at t 0.1,
                                    // clamped to 1 around the middle.
                                    SpritePool.alpha[this.projSprite[i]] = (8.0F * this.travel[i] * (1.0F - this.travel[i]));
                                    if (SpritePool.alpha[this.projSprite[i]] > 1.0F)
                                    {
                                        SpritePool.alpha[this.projSprite[i]] = 1.0F;
                                    }
                                    SpritePool.fixedSize[this.projSprite[i]] = true;
                                    SpritePool.updateVertices(this.projSprite[i]);
                                }
                                break;
                            default:
                                break;
                        }

                        if (this.trailEffect[i] != -1)
                        {
                            // Trail particles spawn ahead of the sprite along the flight direction
                            // by offset 27.
                            float trailScale = DataTable.values[(sourceDataBase + 27)];
                            ParticleSystem.instance.setSpawn(this.trailEffect[i], SpritePool.posX[this.projSprite[i]] + dx * trailScale, trailScale * dy + SpritePool.posY[this.projSprite[i]]);
                        }

                        // Only styles 0 and 4 turn the sprite to face its direction, and only
                        // while visible.
                        switch (DataTable.values[(sourceDataBase + 13)])
                        {
                            case 0:
                            case 4:
                                if (SpritePool.visible[this.projSprite[i]])
                                {
                                    SpritePool.rotation[this.projSprite[i]] = ((float)Math.acos(dx) * 57.2957763671875F);
                                    if (dy < 0.0F)
                                    {
                                        SpritePool.rotation[this.projSprite[i]] = (360.0F - SpritePool.rotation[this.projSprite[i]]);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // An inactive entry is an impact animation: it advances until stopped, then
                // expires.
                if (!this.projActive[i])
                {
                    if (!SpritePool.isAnimStopped(this.projSprite[i]))
                    {
                        SpritePool.advanceTween(this.projSprite[i], dt);
                        continue;
                    }
                    expired = true;
                }

                // Freeing returns the source tower's projectile count only when the source was
                // still set.
                if (expired)
                {
                    SpritePool.free(this.projSprite[i]);
                    SpritePool.free(this.projShadow[i]);

                    if (this.trailEffect[i] != -1)
                    {
                        ParticleSystem.instance.markFading(this.trailEffect[i]);
                    }
                    this.projSprite[i] = -1;
                    this.maxBounces[i] = 0;
                    if (this.sourceSlot[i] != -1)
                    {
                        this.linkCount[this.sourceSlot[i]] -= 1;
                        this.sourceSlot[i] = -1;
                    }
                }
                else
                {
                    SpritePool.updateVertices(this.projSprite[i]);
                }
            }
        }
    }

    /**
     * For each tower picks, among monsters that are alive, not stunned and match its type mask
     * (offset 2 against monster data offset 6), the in-range one with the smallest maxDistance. A
     * cheap square test rejects far monsters before the squared-distance test.
     */
    private void updateTargets()
    {
        for (int slot = firstIndex; slot < endIndex; slot++) {
            if (this.type[slot] == -1) {
                continue;
            }
            float range = this.range[slot];
            float negRange = -range;
            float rangeSq = range * range;
            float posXv = this.posX[slot];
            float posYv = this.posY[slot];
            int mask = DataTable.values[(this.type[slot] * 39 + 2)];
            this.targetIndex[slot] = -1;
            float nearestDist = 10000000.0F;

            for (int m = 0; m < MonsterManager.instance.slotCount; m++) {
                if ((MonsterManager.instance.monsterIds[m] == -1) || (MonsterManager.instance.health[m] <= 0.0F) || (MonsterManager.instance.stunTimer[m] > 0.0F))
                {
                    continue;
                }
                if ((MonsterManager.MONSTER_DATA[(MonsterManager.instance.monsterIds[m] * 23 + 6)] & mask) == 0) {
                    continue;
                }
                float ddx = posXv - MonsterManager.instance.posX[m];

                if ((ddx > range) || (ddx < negRange))
                {
                    continue;
                }
                float ddy = posYv - MonsterManager.instance.posY[m];
                if ((ddy > range) || (ddy < negRange)) {
                    continue;
                }
                float distSq = ddx * ddx + ddy * ddy;
                if ((distSq > rangeSq) || (MonsterManager.instance.maxDistance[m] >= nearestDist))
                {
                    continue;
                }
                nearestDist = MonsterManager.instance.maxDistance[m];
                this.targetIndex[slot] = m;
                this.targetDistance[slot] = distSq;
            }

            if (this.targetIndex[slot] != -1) {
                this.targetDistance[slot] = ((float)Math.sqrt(this.targetDistance[slot]));
            }
        }
    }

    /**
     * Four-byte header plus five bytes per tower; three towers need 19 bytes.
     */
    public int getSaveSize()
    {
        return this.towerCount * 5 + 4;
    }

    /**
     * Writes the total size, then column, row, type, gem level and charges for each occupied slot
     * in slot order, and returns the size. A missing gem is stored as the byte form of -1 and
     * charges are cut to one byte.
     */
    public int save(byte[] bs, int offset)
    {
        int size = getSaveSize();

        ResourceCodec.writeInt(size, bs, offset);
        int pos = offset + 4;

        for (int slot = 0; slot < 345; slot++)
        {
            if (this.type[slot] == -1)
            {
                continue;
            }
            bs[(pos++)] = (byte)(slot % 23);
            bs[(pos++)] = (byte)(slot / 23);
            bs[(pos++)] = (byte)this.type[slot];
            bs[(pos++)] = (byte)this.level[slot];
            bs[(pos++)] = (byte)this.charges[slot];
        }

        return size;
    }

    /**
     * Reads back a record written by save, placing each tower and its gem, and returns the byte
     * count read or -1 on a bad type or any exception. Towers placed before a failure stay on the
     * grid.
     */
    public int load(byte[] bs, int offset)
    {
        try
        {
            int total = ResourceCodec.readInt(bs, offset);
            int pos = offset + 4;

            int entries = (total - 4) / 5;
            for (int i = 0; i < entries; i++)
            {
                // Bytes are read signed; column 5 and row 2 give slot 5 plus 46, that is 51.
                int slot = bs[(pos++)] + bs[(pos++)] * 23;
                byte towerType = bs[(pos++)];

                if ((towerType < 0) || (towerType >= 25))
                {
                    return -1;
                }

                int placed = placeTower(towerType, slot);
                byte gemLevel = bs[(pos++)];

                // No gem, an out-of-range level or a level with no allowance in GemTray leaves the
                // tower without a gem.
                if ((gemLevel == -1) || (gemLevel >= 7) || (GemTray.instance.maxPerGem[gemLevel] <= '\000'))
                {
                    this.level[placed] = -1;
                }
                else
                {
                    GemTray.instance.place(placed, gemLevel, false);
                }

                // Restored after placeTower so saved charges override the fresh table value.
                this.charges[placed] = bs[(pos++)];
            }

            return total;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Draws each live projectile above its shadow, adds a second mirrored frame for two-frame ring
     * sprites, then advances tick, so it is expected once per rendered frame.
     */
    public void tickFrame()
    {
        for (int i = 0; i < 256; i++)
        {
            if (this.projSprite[i] == -1)
            {
                continue;
            }
            if (this.projShadow[i] != -1)
            {
                SpritePool.draw(this.projShadow[i]);
            }
            SpritePool.draw(this.projSprite[i]);

            if ((this.sourceSlot[i] != -1) && (type[this.sourceSlot[i]] != -1) && (DataTable.values[(type[this.sourceSlot[i]] * 39 + 13)] == 5) && (SpritePool.getFrameCount(this.projSprite[i]) == 2))
            {
                // The second ring frame shrinks as the first grows: first scale 1.5 gives 2 / 2 =
                // 1.0, and its rotation is turned the other way.
                SpritePool.scaleX[this.projSprite[i]] = (2.0F / (0.5F + SpritePool.scaleX[this.projSprite[i]]));
                SpritePool.scaleY[this.projSprite[i]] = (SpritePool.scaleX[this.projSprite[i]] * 0.866F);
                SpritePool.rotation[this.projSprite[i]] = (-0.7F * SpritePool.rotation[this.projSprite[i]]);
                SpritePool.setFrame(this.projSprite[i], 1);
                SpritePool.updateVertices(this.projSprite[i]);
                SpritePool.draw(this.projSprite[i]);
                SpritePool.setFrame(this.projSprite[i], 0);
            }
        }
        tick += 1;
        if (tick > 10000000)
        {
            tick = 0;
        }
    }

    /**
     * Draws each tower's body onto a canvas and, for towers with a gem, the level label (entry
     * 176) offset 13 right and 9 down, its frame selected by the gem level.
     */
    public void draw(Canvas canvas)
    {
        int labelId = this.spriteTable[176];

        for (int i = 0; i < 345; i++)
        {
            if ((instance.type[i] == -1) || (instance.bodySprite[i] == -1)) continue;
            SpritePool.drawTo(instance.bodySprite[i], canvas);
            if (this.level[i] != -1)
            {
                SpritePool.posX[labelId] = (this.posX[i] + 13.0F);
                SpritePool.posY[labelId] = (this.posY[i] + 9.0F);
                SpritePool.setFrame(labelId, this.level[i]);
                SpritePool.drawTo(labelId, canvas);
            }
        }
    }

    /**
     * When false, render draws no monsters in either layer.
     */
    boolean showEffects = true;

    /**
     * Draws the ground layer or the flying layer. On the ground, kind 1 turrets go first; then
     * each of the 15 rows draws its towers, bars, ground monsters and grounded type 23 sprites, so
     * lower rows cover higher ones. The flying layer draws airborne monsters and lifted type 23
     * sprites.
     */
    public void render(boolean flyingLayer)
    {
        int slotCountUi = MonsterManager.instance.aliveCount;
        if (!flyingLayer)
        {
            for (int slot = 0; slot < 345; slot++)
            {
                if (!(this.type[slot] != -1) || !(delay[slot] <= 0.0f) || !(this.kind[slot] == 1)) continue;
                SpritePool.draw(this.turretSprite[slot]);
            }

            // Draw row by row so that ground monsters interleave with towers
            for (int row = 0; row < 15; row++)
            {
                for (int slot = row * 23; slot < (row + 1) * 23; slot++)
                {
                    if ((!(this.type[slot] != -1)) || (delay[slot] > 0.0f)) continue;
                    if (this.kind[slot] == 0)
                        SpritePool.draw(this.turretSprite[slot]);
                    if (this.baseSprite[slot] != -1)
                        SpritePool.draw(this.baseSprite[slot]);
                    if ((this.parentIndex[slot] == -1) || (this.barSprite[slot] == -1)) continue;
                    SpritePool.draw(this.barSprite[slot]);
                }

                if (showEffects)
                {
                    for (int order = 0; order < slotCountUi; order++)
                    {
                        int monster = MonsterManager.instance.drawOrder[order];
                        // Ground monsters are drawn in the row given by their sort key: 270 modulo
                        // 1000 over 52 gives row 5; keys of 1,000,000 and above belong to the
                        // flying layer.
                        if ((!MonsterManager.instance.onScreen[monster]) || (MonsterManager.instance.monsterIds[monster] == -1) || (MonsterManager.instance.sortKey[monster] >= 1000000) || (MonsterManager.instance.sortKey[monster] % 1000 / 52 != row) || (MonsterManager.instance.stunTimer[monster] > 0.0f))
                        {
                            continue;
                        }
                        if (MonsterManager.instance.secondarySpriteId[monster] != -1)
                            SpritePool.draw(MonsterManager.instance.secondarySpriteId[monster]);
                        SpritePool.draw(MonsterManager.instance.spriteId[monster]);
                        for (int e = 0; e < 7; e++)
                        {
                            if ((MonsterManager.instance.health[monster] <= 0.0f) || (MonsterManager.instance.effectIds[(monster * 7 + e)] == -1)) continue;
                            SpritePool.draw(MonsterManager.instance.effectIds[(monster * 7 + e)]);
                        }

                        if ((MonsterManager.instance.health[monster] <= 0.0f) || (MonsterManager.instance.flashEffectId[monster] == -1)) continue;
                        SpritePool.draw(MonsterManager.instance.flashEffectId[monster]);
                    }

                }

                for (int slot = row * 23; slot < (row + 1) * 23; slot++)
                {
                    if (!(this.type[slot] != -1) || !(offsetY[slot] == 0.0f)) continue;
                    drawSpecial(slot);
                }
            }

            // The placement effect is drawn only while its tween is still running.
            if (SpritePool.isTweening(this.spriteTable[175], 1))
            {
                SpritePool.draw(this.spriteTable[175]);
            }
        }

        if ((flyingLayer) && (showEffects))
        {
            for (int order = 0; order < slotCountUi; order++)
            {
                int monster = MonsterManager.instance.drawOrder[order];
                if ((MonsterManager.instance.monsterIds[monster] == -1) || (MonsterManager.instance.sortKey[monster] < 1000000) || (MonsterManager.instance.stunTimer[monster] > 0.0f))
                {
                    continue;
                }
                if (MonsterManager.instance.secondarySpriteId[monster] != -1)
                    SpritePool.draw(MonsterManager.instance.secondarySpriteId[monster]);
                SpritePool.draw(MonsterManager.instance.spriteId[monster]);
                for (int e = 0; e < 7; e++)
                {
                    if ((MonsterManager.instance.health[monster] <= 0.0f) || (MonsterManager.instance.effectIds[(monster * 7 + e)] == -1)) continue;
                    SpritePool.draw(MonsterManager.instance.effectIds[(monster * 7 + e)]);
                }
            }

            for (int slot = 0; slot < 345; slot++)
            {
                if (!(this.type[slot] != -1) || !(offsetY[slot] != 0.0f)) continue;
                drawSpecial(slot);
            }

        }
    }

    /**
     * Draws type 23's two floating sprites (entries 3 and 4) above its turret with texture
     * filtering on, restoring the previous setting afterwards. While fading, the first grows from
     * 0.6 to 1.6 as it fades out: delay 0.25 gives scale 1.1 and alpha 0.5.
     */
    private void drawSpecial(int slot)
    {
        switch (this.type[slot])
        {
            case 23:
                boolean prevFilter;

                prevFilter = RenderContext.filterEnabled;
                RenderContext.filterEnabled = true;

                int spriteA = this.spriteTable[(this.type[slot] * 7 + 3)];
                int spriteB = this.spriteTable[(this.type[slot] * 7 + 4)];
                SpritePool.posX[spriteB] = (SpritePool.posX[spriteA] = SpritePool.posX[this.turretSprite[slot]]);
                SpritePool.posY[spriteB] = (SpritePool.posY[spriteA] = SpritePool.posY[this.turretSprite[slot]] - 10.0F - this.bonusDamage[slot] * 6.0F + this.offsetY[slot]);

                if (this.delay[slot] > 0.0F)
                {
                    float fade = this.delay[slot] / 0.5F;
                    SpritePool.scaleX[spriteA] = (SpritePool.scaleY[spriteA] = 1.6F - fade);
                    SpritePool.alpha[spriteA] = fade;
                    SpritePool.updateVertices(spriteA);
                    SpritePool.draw(spriteA);
                }
                else
                {
                    SpritePool.rotation[spriteB] = (TextureMath.tableSin(tick * 110) * 10.0F);
                    int phase = 100 * (tick + 9 * slot);
                    // The hit flash scales both sprites: timer 0.3 right after a hit gives 1.3 and
                    // 2.05, settling to 1 as the timer runs out.
                    SpritePool.scaleX[spriteA] = (SpritePool.scaleY[spriteA] = 1.0F + 1.0F * this.timer[slot]);
                    SpritePool.scaleX[spriteB] = (SpritePool.scaleY[spriteB] = 1.0F + 3.5F * this.timer[slot]);
                    SpritePool.alpha[spriteA] = 1.0F;
                    SpritePool.alpha[spriteB] = (TextureMath.tableSin(phase * 2) + TextureMath.tableSin(phase * 10) * TextureMath.tableSin(phase * 5) + 2.0F * this.timer[slot]);

                    if (SpritePool.alpha[spriteB] < 0.0F)
                    {
                        SpritePool.alpha[spriteB] = 0.0F;
                    }
                    SpritePool.updateVertices(spriteB);
                    SpritePool.updateVertices(spriteA);
                    SpritePool.draw(spriteB);
                    SpritePool.draw(spriteA);
                }

                RenderContext.filterEnabled = prevFilter;
                break;
            default:
                break;
        }
    }

    /**
     * Schedules the placement effect (entry 175) for 0.3 s later at the slot's muzzle height; the
     * slot must still hold a tower then, since its type picks the table row.
     */
    public void playPlacementEffect(final int slot)
    {
        GameController.controller.schedule(this, new Runnable()
        {
            @Override
            public void run()
            {
                int spriteId = TowerGrid.this.spriteTable[175];
                SpritePool.posX[spriteId] = TowerGrid.this.posX[slot];
                SpritePool.posY[spriteId] = (TowerGrid.this.posY[slot] + DataTable.values[(TowerGrid.this.type[slot] * 39 + 37)]);

                // Three pairs of keyframes at 0 and 0.7 s on channels 2, 1 and 3 run the values 0
                // to 360, 0 to 2.2, and a last component of 1 to 0; update advances the tween.
                SpritePool.startTween(spriteId, 2, 0.0F, 0, 0.0F, 0.0F, 0.0F, 0.0F, false);
                SpritePool.startTween(spriteId, 2, 0.7F, 0, 360.0F, 0.0F, 0.0F, 0.0F, false);
                SpritePool.startTween(spriteId, 1, 0.0F, 3, 0.0F, 0.0F, 0.0F, 0.0F, false);
                SpritePool.startTween(spriteId, 1, 0.7F, 3, 2.2F, 2.2F, 0.0F, 0.0F, false);
                SpritePool.startTween(spriteId, 3, 0.0F, 0, 1.0F, 1.0F, 1.0F, 1.0F, false);
                SpritePool.startTween(spriteId, 3, 0.7F, 2, 1.0F, 1.0F, 1.0F, 0.0F, false);

                SpritePool.updateVertices(spriteId);
            }

        }
        , 0.3F);
    }
}

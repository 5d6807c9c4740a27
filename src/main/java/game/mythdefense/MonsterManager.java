/*
 * Keeps every monster on a tower-defense map in parallel per-slot arrays and drives them each
 * frame. There are 128 slots, and a slot is free while monsterIds holds -1. spawn fills a slot
 * from a 23-value row of MONSTER_DATA and copies sprites from the table that refresh loads, so
 * refresh must run before any spawn. update ticks damage-over-time, freeze, shake and death
 * timers, moves ground monsters tile by tile along GameMap path directions and flyers straight at
 * the exit, then retints and re-sorts them. Damage comes in through damageInRadius and
 * applyDamage, which handle resistances, DoT channels and random effects, and die handles
 * splitting and the death animation. save and load write living monsters as 34-byte records behind
 * a 4-byte size.
 */
package game.mythdefense;

import android.util.Log;
import game.engine.EngineUtils;
import game.engine.ResourceCodec;
import game.engine.SpriteLayer;
import game.engine.SpritePool;

public class MonsterManager {

public static MonsterManager instance = null;
public static boolean ready = false;

/**
 * Builds the shared instance and marks all slots free; sprites are not loaded here, so refresh
 * must still run before spawn.
 */
public static void createInstance() {
	instance = new MonsterManager();
	instance.resetSlots();
}

// 23 values per monster type
public static final int[] MONSTER_DATA = new int[] {
		48, 75, -1, -1, 0, -1, 1, 1, 16, 15, 15, 1, 1, -5, -1, R.raw.s400, 1, 0, 0, 1, 100, 0, 0,
		130, 55, 5, 2, 65, -1, 1, 2, 14, 14, 6, 1, 1, -5, -1, R.raw.s401, 1, 0, 1, 2, 100, 0, 0,
		160, 68, -1, -1, 0, -1, 1, 3, 15, 16, 6, 1, 1, -10, -1, R.raw.s402, 1, 0, 3, 5, 100, 0, 0,
		80, 180, 4, 0, 50, -1, 1, 4, 22, 18, 8, 1, 1, -10, -1, R.raw.s403, 1, 0, 9, 6, 90, 0, 0,
		310, 65, 2, 5, 40, 0, 1, 6, 16, 18, 1, 1, 3, -10, -1, R.raw.s404, 3, 0, 15, 20, 52, 0, 90,
		65, 88, 0, 2, 70, -1, 2, 3, 24, 16, 6, 1, 1, -35, -1, R.raw.s405, 1, 0, 11, 45, 75, 90, 80,
		175, 75, -1, -1, 0, -1, 2, 7, 15, 12, 12, 1, 1, -40, -1, R.raw.s406, 1, 0, 27, 45, 60, 70, 85,
		170, 85, 2, -1, 0, -1, 1, 5, 18, 20, 8, 1, 1, -10, -1, R.raw.s407, 6, 0, 16, 40, 45, 0, 55,
		210, 82, -1, -1, 0, 2, 1, 5, 25, 18, 8, 1, 1, -12, -1, R.raw.s408, 2, 0, 30, 20, 20, 20, 200,
		165, 80, 6, 2, 0, -1, 1, 4, 20, 18, 8, 1, 1, -12, -1, R.raw.s407, 4, 0, 8, 20, 45, 20, 40,
		400, 90, -1, 4, 50, -1, 1, 8, 22, 15, 6, 1, 1, -5, -1, R.raw.s410, 1, 0, 25, 50, 85, 50, 100,
		500, 72, -1, -1, 0, -1, 1, 10, 14, 12, 6, 1, 1, -5, -1, R.raw.s411, 1, 0, 30, 20, 90, 40, 0,
		740, 60, -1, 5, 30, -1, 1, 12, 10, 14, 9, 3, 1, -5, -1, R.raw.s412, 1, 0, 38, 20, 75, 40, 20,
		480, 56, -1, -1, 0, -1, 2, 15, 15, 25, 1, 1, 2, -45, -1, R.raw.s406, 4, 0, 40, 20, 48, 40, 50,
		1600, 58, 0, -1, 70, -1, 1, 20, 1, 0, 1, 1, 1, -5, -1, R.raw.s414, 10, 1, 100, 100, 22, 20, 60,
};

/**
 * Monster type per slot, used as the MONSTER_DATA row; -1 marks a free slot, and every loop skips
 * such slots.
 */
public int[] monsterIds = new int[ 128 ];
public float[] posX = new float[ 128 ];
public float[] posY = new float[ 128 ];
public float[] health = new float[ 128 ];
public float[] maxHealth = new float[ 128 ];
/**
 * Seconds of death animation left; while above zero the slot only fades, and it is freed when the
 * timer runs out.
 */
public float[] deathTimer = new float[ 128 ];
/**
 * Seven damage-over-time channels per slot, indexed slot*7+channel: dotDamage is health lost per
 * second, dotTimer the seconds left; channel numbers are the dot argument of applyDamage.
 */
public float[] dotDamage = new float[ 896 ];
public float[] dotTimer = new float[ 896 ];
public float[] shakeTimer = new float[ 128 ];
/**
 * Speed is divided by 1 + 0.8*freezeTimer; applyDamage raises it to the stun amount and update
 * lowers it by elapsed.
 */
public float[] freezeTimer = new float[ 128 ];
/**
 * While above zero the monster skips movement, takes no area damage and shows no health bar.
 */
public float[] stunTimer = new float[ 128 ];
public int[] bountyValue = new int[ 128 ];
private int[] pathId = new int[ 128 ];

public float[] speed = new float[ 128 ];
/**
 * Two values per slot (x then y) added to the drawn sprite position; each update multiplies them
 * by 0.7.
 */
public float[] knockbackOffsets = new float[ 256 ];
public boolean[] onScreen = new boolean[ 128 ];
public int[] pendingEvent = new int[ 128 ];
/**
 * Same array object as pendingEvent, so a write through either name is seen through both.
 */
public int[] pendingEventAlias = pendingEvent;

/**
 * Four sprite copies per slot, one per direction 0–3 at slot*4+direction: front is drawn while
 * alive, side while dying, back as a second layer.
 */
public int[] frontSpriteIds = new int[ 512 ];
public int[] sideSpriteIds = new int[ 512 ];
public int[] backSpriteIds = new int[ 512 ];
public int[] spriteId = new int[ 128 ];
public int[] secondarySpriteId = new int[ 128 ];
public float[] animTime = new float[ 128 ];
/**
 * One effect sprite per DoT channel (slot*7+channel), -1 when none; flashEffectId is shown while
 * the monster shakes.
 */
public int[] effectIds = new int[ 896 ];
public int[] flashEffectId = new int[ 128 ];

private int[] targetTile = new int[ 128 ];
private int[] direction = new int[ 128 ];
/**
 * Ground monsters: distance still to go to the centre of targetTile. Flyers: straight distance to
 * the exit.
 */
private float[] pathDistance = new float[ 128 ];
public int[] tileIndex = new int[ 128 ];
/**
 * Remaining distance to the exit: pathCost tiles × 52 plus pathDistance for ground monsters,
 * straight distance for flyers, 10000 right after spawn.
 */
public float[] maxDistance = new float[ 128 ];
/**
 * Slot indices in drawing order, ending at the first -1.
 */
public int[] drawOrder = new int[ 128 ];
public int[] sortKey = new int[ 128 ];
/**
 * Set to 1.5 s or 0.5 s on hits and drained by update; the health bar shows only while it is not
 * negative.
 */
public float[] hitCooldown = new float[ 128 ];

/**
 * One past the highest slot loops must visit; it shrinks by one only when the last slot is
 * removed, so free slots can lie below it.
 */
public int slotCount = 0;
public int aliveCount = 0;
/**
 * MONSTER_DATA column read as animation speed: 8, or 10 with simple animation (set by loadConfig).
 */
private int speedColumn = 8;
private int tickCounter = 0;
private int[] healthBarIds = { -1, -1 };
private int[] effectSpriteIds = new int[7];
private int[] extraIds = new int[1];
/**
 * Sprite ids from the loaded index table, 12 per monster type (front 0–3, side 4–7, back 8–11);
 * null until loadConfig runs.
 */
private int[] spriteTable = null;
/**
 * Throttles the popup that applyDamage shows on tile layer 4 to one per 0.6 s of update time.
 */
private float tooltipTimer = 0.0F;

/**
 * Pixel offsets cycled with the tick to jitter a shaking monster.
 */
private static final float[] WOBBLE_OFFSETS = new float[] {
	-1.0F, -1.0F, 1.0F, 1.0F, 0.0F, 0.0F
};

/**
 * Only marks slots free and sets their sprite ids to -1; the sprites those slots held are not
 * freed here, unlike removeAll.
 */
public void resetSlots() {
	// Does nothing while GameController.stateFlag is set.
	if(!EngineUtils.isSet(GameController.stateFlag))
	{
		slotCount = 0;
		for( int i = 0; i < 128; i++ ) {
			monsterIds[i] = -1;
			
			for( int n = 0; n < 4; n++ ) {
				frontSpriteIds[i*4+n] = -1;
				sideSpriteIds[i*4+n] = -1;
				backSpriteIds[i*4+n] = -1;
			}
		}
	}
}

/**
 * Reloads the sprite index table through loadConfig unless the stateFlag is set.
 */
public void refresh() {
	if(!EngineUtils.isSet(GameController.stateFlag))
	{
		loadConfig();
	}
}

/**
 * Frees the per-type sprites, health bars and effect sprites; does nothing until loadConfig has
 * filled spriteTable.
 */
public void releaseSprites() {
	if( spriteTable != null ) {
		for(int i=0; i<spriteTable.length; i++)
			SpritePool.free( spriteTable[i] );
		
		SpritePool.freeAll( healthBarIds );

		if( effectSpriteIds != null )
			for(int i=0; i<7; i++ )
				SpritePool.free( effectSpriteIds[i] );
	}
}

/**
 * Frees each occupied slot through remove, so aliveCount and sprites stay in step, then resets
 * slotCount.
 */
public void removeAll() {
	for( int i = 0; i < 128; i++ ) {
		if( monsterIds[i] != -1 )
			remove( i );
	}
	
	slotCount = 0;
}

/**
 * Takes the lowest free slot and returns its index, or -1 when all 128 are taken; the path selects
 * the spawn tile, exit and direction table.
 */
public int spawn(int id , int path) {
	int i;
	for( i = 0; i < 128; i++ )
		if( monsterIds[i] == -1 )
			break;
	
	if( i < 128 ) {
		if( i + 1 > slotCount )
			slotCount = i + 1;
		
		aliveCount++;
		
		// Row columns read by this class: 0 health, 1 speed, 2 and 3 the resisted and weak DoT
		// channels, 4 resist percent, 5 type spawned on death, 6 movement category (1 ground, 2
		// flying), 8 or 10 animation speed, 9 and 12 death animation arguments, 11 animation type,
		// 13 effect y offset, 15 spell cast on death, 17 bonus bounty flag.
		int row = id * 23;
		
		monsterIds[i] = id;
		
		health[i] = MONSTER_DATA[ row + 0 ];
		maxHealth[i] = health[i];
		
		speed[i] = MONSTER_DATA[ row + 1 ];
		
		int tile = GameMap.instance.spawnTiles[path];
		// Tiles are 52 px in a 23-column grid, placed at their centre: tile 47 is column 1, row 2,
		// giving (78, 130).
		posX[ i ] = 26 + (tile % 23) * 52;
		posY[ i ] = 26 + (tile / 23) * 52;
		
		deathTimer[ i ] = 0;
		stunTimer[ i ] = 0;
		shakeTimer[ i ] = 0;
		freezeTimer[ i ] = 0;
		knockbackOffsets[ i * 2+ 0 ] = 0;
		knockbackOffsets[ i * 2+ 1 ] = 0;
		
		for( int j = 0; j < 7; j++ ) {
			dotDamage[ i * 7 + j ] = 0;
			dotTimer[ i * 7 + j ] = 0;
			effectIds[ i * 7 + j ] = -1;
		}
		
		flashEffectId[i] = -1;
		
		for( int n = 0; n < 4; n++ ) {
			// Each slot gets its own copies so frames and positions differ per monster; the source
			// entries are spriteTable[type*12 .. type*12+11].
			frontSpriteIds[ i * 4 + n ] = SpritePool.copy( spriteTable[ id * 12 + 0 + n ] );
			sideSpriteIds[ i * 4 + n ] = SpritePool.copy( spriteTable[ id * 12 + 4 + n ] );
			backSpriteIds[ i * 4 + n ] = SpritePool.copy( spriteTable[ id * 12 + 8 + n ] );
		}
		
		spriteId[i] = frontSpriteIds[ i * 4 ];
		secondarySpriteId[i] = backSpriteIds[ i * 4 ];
		
		SpritePool.posX[ spriteId[i] ] = posX[ i ];
		SpritePool.posY[ spriteId[i] ] = posY[ i ];
		
		animTime[ i ] = 0;
		
		pathDistance[ i ] = 0;
		tileIndex[ i ] = tile;
		targetTile[ i ] = tile;
		// A large start value until the first update computes the real remaining distance.
		maxDistance[ i ] = 9999 + 1;
		pathId[i] = path;
		
		int[] dirs = GameMap.instance.pathDirs[path];
		direction[ i ] = dirs[ tile ];
		
		// flying monsters head straight for the exit tile
		if( MONSTER_DATA[ row + 6 ] == 2 ) {
			// Flyers ignore the path and aim at the exit of their path, so pathDistance becomes
			// the straight distance to it.
			targetTile[ i ] = GameMap.instance.exitTiles[ pathId[i] ];
			float tx = 26 + (targetTile[ i ] % 23) * 52;
			float ty = 26 + (targetTile[ i ] / 23) * 52;
			
			float dx = posX[ i ] - tx;
			float dy = posY[ i ] - ty;
			
			pathDistance[ i ] = (float)Math.sqrt( dx * dx + dy * dy );
			
			if( pathDistance[ i ] > 0 )
				dx /= -pathDistance[ i ];
			
			// dx is now the x part of the unit vector toward the exit: at most 0.7071 picks
			// direction 1, at most -0.7071 then overrides it with 2, and above 0.7071 keeps the
			// path direction; a zero distance leaves dx 0 and gives 1.
			if( dx <= 0.7071F )
				direction[ i ] = 1;
			
			if( dx <= -0.7071F )
				direction[ i ] = 2;
		}
		
		pendingEvent[ i ] = -1;

		// Keeps drawOrder valid the moment a monster appears.
		rebuildDrawOrder();
		
		return i;
	} else
		return -1;
}

/**
 * Bounty grows with health, speed, wave and level: type 0 (health 48, speed 75) at wave 1, level 1
 * gives base 1.344 × 1.05 × 0.75 ≈ 1.06, truncated plus 1 = 2, ×1.18 = 2.36, stored as 2.
 */
public void computeBounty(int slot, int wave) {
	int row = monsterIds[slot] * 23;
	double base = MONSTER_DATA[ row + 0 ] * 0.028F * (1 + Math.pow(wave, 0.73) * 0.05F) * MONSTER_DATA[ row +
	1 ] / 100.0;
	float f = (int)base + 1;
	f *= 1 + (WaveManager.instance.level.level - 1) * 0.3F;
	f *= 1.18F;
	bountyValue[ slot ] = (int)f;
	// Column 17 set to 1 (only the last row) adds a flat 1000.
	if( MONSTER_DATA[ row + 17 ] == 1 )
		bountyValue[ slot ] += 1000;
}

/**
 * Frees the slot's direction sprites and effect sprites and re-sorts the draw order; a slot
 * already free is left untouched.
 */
public void remove(int id) {
	if(monsterIds[id] != -1)
	{
		if( id+1 == slotCount )
			slotCount--;
		
		monsterIds[id] = -1;
		aliveCount--;
		
		for( int i = 0; i < 4; i++ ) {
			SpritePool.free( frontSpriteIds[ id * 4 + i ] );
			SpritePool.free( sideSpriteIds[ id * 4 + i ] );
			SpritePool.free( backSpriteIds[ id * 4 + i ] );
		}
		
		for( int j = 0; j < 7; j++ ) {
			SpritePool.free( effectIds[ id * 7 + j ] );
			effectIds[ id * 7 + j ] = -1;
		}
		
		if( flashEffectId[id] != -1 )
			SpritePool.free( flashEffectId[id] );

		rebuildDrawOrder();
	}
}

public void update(float elapsed) {
	tooltipTimer -= elapsed;
	
	// kept across monsters: an unknown animation type reuses the last frame
	int frameId = 0;
	
	for( int i = 0; i < slotCount; i++ ) {
		if( monsterIds[i] == -1 )
			continue;

		int row = monsterIds[i] * 23;
		
		// Dying monsters only fade: alpha follows the timer once it drops below 1 s, and the slot
		// is freed at zero.
		if( deathTimer[i] > 0 ) {
			deathTimer[i] -= elapsed;
			if( deathTimer[i] <= 0 ) {
				remove( i );
				deathTimer[i] = 0;
			}
			
			SpritePool.advanceTween( spriteId[i], elapsed );
			SpritePool.alpha[ spriteId[i] ] = ( deathTimer[i] > 1 )? 1 : deathTimer[i];
			
			continue;
		}
		
		// Stunned monsters freeze in place: no DoT, movement, or animation this frame.
		if( stunTimer[i] > 0 ) {
			stunTimer[i] -= elapsed;
			if( stunTimer[i] < 0 )
				stunTimer[i] = 0;
			
			continue;
		}
		
		hitCooldown[i] -= elapsed;
		
		int category = MONSTER_DATA[ row +
				6 ];
		
		// Each active channel drains dotDamage per second; its effect sprite follows the monster
		// and fades over its last half second, and is freed when the channel runs out.
		for( int n = 0; n < 7; n++ ) {
			if( dotTimer[ i * 7 + n ] > 0 ) {
				health[i] -= dotDamage[ i * 7 + n ] * elapsed;
				dotTimer[ i * 7 + n ] -= elapsed;
				
				if( effectIds[ i * 7 + n ] != -1 ) {
					if( dotTimer[ i * 7 + n ] <= 0 && effectIds[ i * 7 + n ] != -1 ) {
						SpritePool.free( effectIds[ i * 7 + n ] );
						effectIds[ i * 7 + n ] = -1;
					} else {
						// Scale eases back to 1: growing at 2 per second from below, shrinking at
						// 2.8 per second after getAbilityMultiplier enlarged it.
						if( SpritePool.scaleX[ effectIds[ i * 7 + n ] ] < 1 ) {
							SpritePool.scaleX[ effectIds[ i * 7 + n ] ] += 2 * elapsed;
							if( SpritePool.scaleX[ effectIds[ i * 7 + n ] ] > 1 )
								SpritePool.scaleX[ effectIds[ i * 7 + n ] ] = 1;
						} else
							if( SpritePool.scaleX[ effectIds[ i * 7 + n ] ] > 1 )
								SpritePool.scaleX[ effectIds[ i * 7 + n ] ] -= 2 * 1.4F * elapsed;
						
						SpritePool.scaleY[ effectIds[ i * 7 + n ] ] = SpritePool.scaleX[ effectIds[ i * 7 + n ] ];
						
						SpritePool.posX[ effectIds[ i * 7 + n ] ] = posX[i];
						SpritePool.posY[ effectIds[ i * 7 + n ] ] = posY[i] + MONSTER_DATA[ row + 13 ];
						SpritePool.alpha[ effectIds[ i * 7 + n ] ] = Math.min( 1, dotTimer[ i * 7 + n ] * 2 );
						
						SpritePool.setFrame( effectIds[ i * 7 + n ], TowerGrid.tick + i );
					}
				}
			}
		}
		
		// DoT ticks can kill, so death is checked before any movement.
		if( health[i] <= 0 ) {
			die( i );
			
			continue;
		}
		
		// A shaking monster jitters around its position and does not move; x and y use different
		// steps through the offsets so the wobble is not diagonal.
		if( shakeTimer[i] > 0 ) {
			shakeTimer[i] -= elapsed;
			SpritePool.posX[ spriteId[i] ] = posX[i] + WOBBLE_OFFSETS[ ( TowerGrid.tick + i )% WOBBLE_OFFSETS.length ];
			SpritePool.posY[ spriteId[i] ] = posY[i] + WOBBLE_OFFSETS[ ( TowerGrid.tick + i* 7 )% WOBBLE_OFFSETS.length ];
			
			if( flashEffectId[i] != -1 ) {
				if( shakeTimer[i] <= 0 ) {
					SpritePool.free( flashEffectId[i] );
					flashEffectId[i] = -1;
				} else {
					SpritePool.posX[ flashEffectId[i] ] = posX[i];
					SpritePool.posY[ flashEffectId[i] ] = posY[i] + MONSTER_DATA[ row + 13 ];
					SpritePool.alpha[ flashEffectId[i] ] = Math.min( 1, shakeTimer[i] * 2 );
					SpritePool.setFrame( flashEffectId[i], TowerGrid.tick / 2 + i );
				}
			}
			continue;
		}
		
		// Tile under the monster from its pixel position, same 23-column, 52 px grid as spawn.
		int tile = (int)posX[ i ] / 52
				% 23 +
				((int)posY[ i ] / 52 )*
				23;
		tileIndex[i] = tile;
		
		// Only while GameSettings.musicOn is set, ground monsters raise the threat of one of four
		// entries for their tile, chosen by direction and which half of the tile they are in.
		if( GameSettings.musicOn )
			if( category == 1 ) {
				int threatId = 0;

				switch( direction[ i ] ) {
					case 0:
					case 2:
						if( posX[i] - ( tile % 23 ) * 52 < 26 )
							threatId = 2;
						break;
					case 1:
					case 3:
						if( posY[i] - ( tile / 23 ) * 52 < 26 )
							threatId = 1;
						else
							threatId = 3;
						break;
				}

				int index = tile * 4 + threatId;
				
				// Each entry moves toward 1.2 at 0.065 × weight per second: from 0 with weight 1,
				// one second adds 0.078.
				GameMap.instance.threatMap[ index ] += 0.065F * (1.2F * 1 - GameMap.instance.threatMap[ index ]) * elapsed * GameMap.instance.tileWeight[ tile ];
				
			}
		
		// Speed is rebuilt from the table each frame, then cut: ×0.3 on a grid tile of type 21 for
		// ground monsters, divided by 1 + 0.8 × freeze (freeze 1.25 halves it), and for ground on
		// tileType t above 1 divided by 0.6t + 0.4 (t = 2 gives 1.6).
		speed[i] = MONSTER_DATA[ row + 1 ];
		
		if( TowerGrid.instance.type[ tile ] == 21 )
			if( category == 1 )
				speed[i] *= 0.3F;
		
		speed[i] *= 1 / (1+freezeTimer[i]*0.8F);
		
		freezeTimer[i] -= elapsed;
		if( freezeTimer[i] < 0 )
			freezeTimer[i] = 0;
		
		if( category == 1 )
			if( GameMap.instance.tileType[ tile ] != 0 &&
					GameMap.instance.tileType[ tile ] > 1 )
					speed[i] /= GameMap.instance.tileType[ tile ]*0.6F + 0.4F;
		
		// Ground monsters track distance left to the target tile rather than position; position is
		// rebuilt from it below.
		pathDistance[ i ] -= speed[i] * elapsed;
		

		switch( category ) {
			case 1:
				maxDistance[ i ] = GameMap.instance.pathCost[ pathId[i] ][ tile ] * 52.0F +
						pathDistance[ i ];
				break;
		}
		
		
		try{
		spriteId[i] = frontSpriteIds[ i * 4 + direction[i] ];}
		catch (Exception e) {
			Log.i("ttt","i = "+i);
		}

		// Animation type 1 loops the frames; type 3 plays them forward then back.
		int frameCount = SpritePool.getFrameCount( spriteId[i] );
		
		float animSpeed = MONSTER_DATA[ monsterIds[i] * 23 +
		                                                       speedColumn];
		animTime[i] += animSpeed * elapsed;
		
		int animType = 0;
		
		switch( MONSTER_DATA[ monsterIds[i] * 23 +
		                                                       11] ) {
			case 1:
				frameId = (int)animTime[i] % frameCount;
				
				break;
			case 3:
				// ping-pong through the frames
				if( frameCount >= 2 ) {
					// With 4 frames the cycle has 6 steps: animType 0–3 gives frames 0–3, 4 and 5
					// flip to 6 − animType, giving 2 and 1.
					animType = (int)animTime[i] % ( (frameCount-1) * 2 );
					int dir = animType / frameCount;
					
					frameId = animType * (1 - dir*2) + ( (frameCount-1) * 2 ) * dir;
				}
				break;
		}
		
		
		// A target tile holding a grid object of kind 0 counts as reached, so the monster picks
		// its next step at once.
		boolean onTile = TowerGrid.instance.type[ targetTile[i] ] != -1 && TowerGrid.instance.kind[ targetTile[i] ] == 0;
		
		if( pathDistance[i] <= 0 || onTile )
		{
			// Reaching the exit tile calls BattleScreen.loseLife and frees the slot.
			if( tile == GameMap.instance.exitTiles[ pathId[i] ] ) {
				killMonster( i );
				
				continue;
			}
			
			pathDistance[ i ] = 0;
			int[] dirs = GameMap.instance.pathDirs[ pathId[i] ];
			
			// Ground monsters take the path direction of the current tile (kept when -1), add one
			// tile of distance, and step the target one tile: 0 right, 1 down, 2 left, 3 up (±23).
			switch( category ) {
				case 1:
					if( dirs[ tile ] != -1 )
						direction[ i ] = dirs[ tile ];
				
					pathDistance[ i ] += 52;
					
					switch( direction[ i ] ) {
						case 0:
							tile++;
							break;
						case 1:
							tile+=23;
							break;
						case 2:
							tile--;
							break;
						case 3:
							tile-=23;
							break;
					}
		
					targetTile[i] = tile;
					break;

			}
		}
		
		float x = 26 + (targetTile[i] % 23) * 52;
		float y = 26 + (targetTile[i] / 23) * 52;
				
		switch( category ) {
			case 1:
				// Position is the target centre pushed back against the direction of travel by the
				// distance left, so moving right (0) subtracts from x.
				posX[i] = x;
				posY[i] = y;
				
				switch( direction[ i ] ) {
					case 0:
						posX[i] -= pathDistance[ i ];
						break;
					case 1:
						posY[i] -= pathDistance[ i ];
						break;
					case 2:
						posX[i] += pathDistance[ i ];
						break;
					case 3:
						posY[i] += pathDistance[ i ];
						break;
				}
				break;
			case 2:
				// Flyers move straight at the exit each frame; pathDistance and maxDistance become
				// the current straight distance.
				float dx = x - posX[i];
				float dy = y - posY[i];
				float length = (float)Math.sqrt( dx * dx + dy * dy );
				
				maxDistance[ i ] = length;
				pathDistance[ i ] = length;
				
				dx /= length;
				dy /= length;
				
				// Since dx² + dy² is 1, horizontal travel keeps full speed and vertical travel
				// runs at GameMap.ratio times it.
				speed[i] *= dx * dx + GameMap.ratio * dy * dy;
				posX[ i ] += dx * speed[i] * elapsed;
				posY[ i ] += dy * speed[i] * elapsed;
				break;
		}
		
		
		if( direction[ i ] != -1 )
			secondarySpriteId[i] = backSpriteIds[ i * 4 + direction[i] ];
		
		// Knockback offsets move only the main sprite; the back layer stays at the true position.
		SpritePool.posX[ spriteId[i] ] = posX[i] + knockbackOffsets[ i * 2 + 0 ];
		SpritePool.posY[ spriteId[i] ] = posY[i] + knockbackOffsets[ i * 2 + 1 ];
		
		
		SpritePool.setFrame( spriteId[i], frameId );
		SpritePool.updateVertices(spriteId[i]);
		if( secondarySpriteId[i] != -1 ) {
			SpritePool.posX[ secondarySpriteId[i] ] = posX[i];
			SpritePool.posY[ secondarySpriteId[i] ] = posY[i];
			SpritePool.updateVertices(secondarySpriteId[i]);
		}
		
		// Monsters within 40 px outside the clip rectangle count as on screen, which gates health
		// bars and informer events.
		onScreen[i] = posX[i] >= GameMap.clipLeft - 40.0F && posY[i] >= GameMap.clipTop - 40.0F
				&& posX[i] <= GameMap.clipRight + 40.0F && posY[i] <= GameMap.clipBottom + 40.0F;
	}
	
   // Runs after all moves so tints, tile damage and knockback decay see this frame's positions and
   // health.
   updateAuras( elapsed );
	
	updateAuraHits( elapsed );
	decayKnockback( elapsed );
	
	rebuildDrawOrder();
	
	tickCounter++;
}

/**
 * Tints each sprite: freeze lowers red and green, an active DoT on channel 2 lowers blue and sets
 * green.
 */
private void updateAuras(float elapsed)  {
	// tint values carry over to monsters that are already dead
	float r = 1;
	float g = 1;
	float b = 1;
	
	for( int i = 0; i < slotCount; i++ ) {
		if( monsterIds[i] == -1 )
			continue;
		
		if( health[i] > 0 ) {
			
			if( freezeTimer[i] > 0 ) {
				// Example: freeze 1.25 gives red 1/2 = 0.5 and green 1/1.3125 ≈ 0.76.
				r = 1/(0.8F*freezeTimer[i]+1);
				g = 1/(0.25F*freezeTimer[i]+1);
			} else {
				g = 1;
				r = 1;
			}
			
			float dot = dotTimer[ i * 7 + 2 ];
			if( dot > 0 ) {
				b = 1/(0.9F*dot+1);
				g = 1/(dot*0.35F+1);
			} else
				b = 1;
			
		}
		
		int id = spriteId[i];
		SpritePool.colorR[id] = r;
		SpritePool.colorG[id] = g;
		SpritePool.colorB[id] = b;
	}
}

public void updateVisibility() {
	for( int i = 0; i < slotCount; i++ ) {
		if( monsterIds[i] != -1 )
			onScreen[i] = posX[i] >= GameMap.clipLeft - 40.0F && posY[i] >= GameMap.clipTop - 40.0F
					&& posX[i] <= GameMap.clipRight + 40.0F && posY[i] <= GameMap.clipBottom + 40.0F;
	}
}

/**
 * Monsters on tile layer 3 lose 8 × attackSpeed health per second but are never brought below 1;
 * each hit resets hitCooldown so the bar shows.
 */
private void updateAuraHits(float elapsed)  {
	for( int i = 0; i < slotCount; i++ ) {
		int type= monsterIds[i];
		
		if( type == -1 )
			continue;
		
		// Skips tile indices outside 0–345 before indexing tileLayer.
		if( tileIndex[i] < 0 || tileIndex[i] > 345 )
			continue;
		
		switch( GameMap.instance.tileLayer[tileIndex[i]] ) {
			case 3:
				if(health[i] <=1) continue;
				health[i] -= 8*WaveManager.instance.attackSpeed * elapsed;
				if(health[i] <1) health[i]=1;
				hitCooldown[i] = 0.5f;
				break;
			default:
				break;
		}
	}
}

/**
 * Each call keeps 70% of every offset, so three updates leave about 34%.
 */
private void decayKnockback(float elapsed) {
	for( int i = 0; i < slotCount; i++ )
		for( int n = 0; n < 2 ; n++ )
			knockbackOffsets[ i * 2 + n ] *= 0.7F;
}

/**
 * Reports the escape to BattleScreen before freeing the slot, since remove clears the type it may
 * need.
 */
private void killMonster( int id ) {
	BattleScreen.instance.loseLife( id );
	remove( id );
}

/**
 * Insertion sort of occupied slots by sortKey: dying ground monsters first, then living ground
 * monsters, then flyers, each group by ascending y.
 */
private void rebuildDrawOrder() {
	for( int i= 0; i < drawOrder.length; i++ )
		drawOrder[i] = -1;
	
	int displayedEnemies = -1;
	
	for( int i = 0; i < slotCount; i++ ) if( monsterIds[i] != -1 ) {
		// Base key is y; living ground monsters add 1000 and flyers 1000000, keeping the groups
		// apart for any y on the map.
		sortKey[i] = (int)posY[i];
		int row = monsterIds[i] * 23;
		switch( MONSTER_DATA[ row +
		                      6 ] ) {
			case 1:
				if( health[i] > 0 )
					sortKey[i] += 1000;
				
				break;
				
			case 2:
				sortKey[i] += 1000000;
				break;
		}
		
		int j = 0;
		
		// Walks past entries with an equal or smaller key, so equal keys keep slot order, then
		// shifts the rest one place right.
		while( j <= displayedEnemies ) {
			if( drawOrder[j] != -1 && sortKey[ drawOrder[j] ] <= sortKey[i])
				j++;
			else {
				for( int n = displayedEnemies; n >= j; n-- )
					drawOrder[n + 1] = drawOrder[n];
	
				break;
			}
		}
		
		drawOrder[j] = i;
		displayedEnemies++;
	}
	
	tickCounter = 0;
}

/**
 * Loads the index table and splits it: 2 health bar sprites, 7 DoT effect sprites, 1 shake flash
 * sprite, then the per-type sprites that spawn copies 12 at a time.
 */
private void loadConfig() {
		boolean easy = GameController.profile.getState().simpleAnimation;
		
		speedColumn = 8;
		String target = "xml/levels/";
		
		// Simple animation selects a separate sprite set and the slower speed column 10.
		target += (easy)? "monsters_simple." : "monsters.";
		speedColumn = (easy)? 10 : 8;
		
		int[] indices = SpriteLayer.loadIndexTable( target + "tree" );
		
		int idOffset = 0;
		int count = indices.length;
		
		healthBarIds[0] = indices[ idOffset + 0 ];
		healthBarIds[1] = indices[ idOffset + 1 ];
		idOffset += 2;
		
		for( int n = 0; n < 7; n++ ) {
			effectSpriteIds[n] = indices[ idOffset + n ];
		}
		idOffset += 7;
		
		for( int n = 0; n < 1; n++ ) {
			extraIds[n] = indices[ idOffset + n ];
		}
		idOffset += 1;

		// Everything after the first 10 ids belongs to monster types, so the table must hold 12
		// per type that will ever spawn.
		spriteTable = new int[ count - idOffset ];
		
		for( int i = 0; i < spriteTable.length; i++ )
			spriteTable[i] = indices[ idOffset + i ];
		
}

/**
 * Hits every living, unstunned monster within radius of (x, y) whose category shares a bit with
 * the mask at DataTable.values[id*39+2] (1 ground, 2 flyers, 3 both).
 */
public void damageInRadius(float x, float y, float radius, float percent, float damage,
		int id , int dotId, float dotInterval, float dotDamage, float stunTime, float knockback,
		float critical)
{
	float dx, dy;
	float r = radius * radius;
	
	float radiusMargin = -radius;

	int valuesOffset = id * 39;
	
	int hideMask = DataTable.values[valuesOffset + 2];
	
	for(int n=0; n<slotCount; n++)
	{
		if((!(monsterIds[n] == -1)) && (!(health[n] <= 0)) && (!(stunTimer[n] > 0)))
		{
			if( (int)(instance.MONSTER_DATA[ instance.monsterIds[n] * 23 + 6 ]
									& hideMask) == 0 )
				continue;
			
			dx = posX[n] - x;
			// Cheap box test before the exact circle test.
			if( (dx > radius)||(dx < radiusMargin) )
				continue;
			dy = posY[n] - y;
			if( (dy > radius)||(dy < radiusMargin) )
				continue;
			if((dx*dx + dy*dy) <= r) {
				// Falloff runs from 1 at the centre to percent at the edge: percent 0.5 at half
				// the radius gives 0.5 × 0.5 + 0.5 = 0.75, applied to damage, stun and knockback.
				float percentFactor = 1 - percent;
				float f = 1-(float)Math.sqrt((dx*dx + dy*dy))/radius;
				f *= percentFactor;
				f += percent;
				applyDamage(n, f * damage, id, dotId, dotInterval, dotDamage, f * stunTime, f * knockback, true, critical);
			}
		}
	}
}

/**
 * Applies one hit: resistance, DoT split, bonuses, tile multiplier and a rare instant kill, then
 * either death or new DoT, freeze and knockback state.
 */
public void applyDamage( int id, float damage, int projectileType, int dot, float dotInterval,
		float dotDamage, float stun, float knockback, boolean applyBonus,
		float freezeMultiplier ) {
	// Type 9 ignores stun and knockback.
	switch( monsterIds[id] ) {
		case 9:
			stun = 0;
			knockback = 0;
			break;
	}

	int row = monsterIds[id] * 23; 
	
	int primary = MONSTER_DATA[ row + 2 ];
	int secondary = MONSTER_DATA[ row + 3 ];
	float resist = 0.01F * MONSTER_DATA[ row + 4 ];
	
	// A DoT kind matching column 2 with no stun and zero resist is fully ignored; with resist,
	// only that percent lands (65 keeps 65%); matching column 3 multiplies by 2 − resist (0.65
	// gives 1.35).
	if( dot != -1 && primary == dot && stun == 0 && resist == 0 ) {
		if( onScreen[id] )
			InformerScreen.instance.addEvent( 13, id );
		
		return;
	} else if( dot != -1 && primary == dot )
		damage *= resist;
	else
	if( dot != -1 && secondary == dot )
		damage *= 2 - resist;
	
	float dotTime;
	// dotDamage is the share of the hit moved into the DoT: damage 10 with 0.3 deals 7 now and 3
	// spread over dotInterval.
	if( dotInterval > 0 && dotDamage > 0 ) {
		dotTime = dotDamage * damage;
		damage -= dotTime;
	} else
		dotTime = 0;

	int targetId = id * 7 + dot;

	// Creates the channel's effect sprite once; later hits reuse it.
	if( dot != -1 && dotInterval > 0 && effectIds[ targetId ] == -1 )
		effectIds[ targetId ] = SpritePool.copy( effectSpriteIds[ dot ] );

	if( applyBonus )
		damage *= getAbilityMultiplier(id, damage, projectileType, dot);

	// The last argument scales damage, DoT and knockback but not stun.
	damage *= freezeMultiplier;
	dotTime *= freezeMultiplier;
	knockback *= freezeMultiplier;

	// Tile layer 4 doubles damage and calls BattleScreen.spawnEnemy with -3 at the monster's
	// position, throttled by tooltipTimer.
	int currentLayer = GameMap.instance.tileLayer[ tileIndex[id] ];
	
	switch( currentLayer ) {
		case 4:
			damage *= 2;
			if(tooltipTimer <= 0)
			{
				BattleScreen.instance.spawnEnemy(-3,  Math.round(posX[id]) , instance.posY[id]);
				tooltipTimer = 0.6F;
			}
			break;
	}

	// When health is within (stats[18] + 2) × damage, a 2% roll marks pendingEvent 1000 and raises
	// damage to that threshold, which is at least the remaining health, so the hit kills.
	float maxStolen = (UpgradeData.stats[18] + 2) * damage;
	if (health[id] <= maxStolen) {
		if( Math.random() < 0.02F ) {
			instance.pendingEventAlias[id] = 1000;
			damage = maxStolen;
		}
	}
	
	health[id] -= damage;
	
	if( health[id] <= 0 )
		die( id );
	else {
		if( dot != -1 && dotInterval > 0 ) {
			// What is left of the DoT (rate times time left) plus the new amount is spread over
			// the full interval as a per-second rate, and the timer restarts.
			this.dotDamage[ targetId ] = ( this.dotDamage[ targetId ] * dotTimer[ targetId ] + dotTime ) / dotInterval;
			dotTimer[ targetId ] = dotInterval;
		}

		// Freeze keeps the longer of the current and new value.
		if( freezeTimer[id] < stun )
			freezeTimer[id] = stun;

		// Knockback acts as a probability: 0.3 shakes the monster for 1.5 s in 30% of hits.
		if( knockback > 0 && (float)Math.random() < knockback ) {
			shakeTimer[id] = 1.5F;
			
			if( flashEffectId[id] == -1 )
				flashEffectId[id] = SpritePool.copy( extraIds[0] );
		}

		hitCooldown[id] = 1.5F;
	}
}

/**
 * Spawns the child type from column 5 in the dying monster's place, then starts the 1.5 s death
 * animation and any column 15 spell.
 */
private void die( int id ) {
	int row = monsterIds[id] * 23;
	
	if( MONSTER_DATA[ row + 5 ] != -1 ) {
		int i = spawn( MONSTER_DATA[ row + 5 ], 0 );
		
		if( i != -1 ) {
			// The child keeps its table health scaled by WaveManager.getDamage, and inherits
			// position, tile, path and target so it continues from here.
			health[i] *= WaveManager.instance.getDamage();
			maxHealth[i] = health[i];
			posX[i] = posX[id];
			posY[i] = posY[id];
			tileIndex[i] = tileIndex[id];
			
			pathId[i] = pathId[id];
			
			targetTile[i] = targetTile[id];
		}
		
	}

	health[id] = 0;
	
	BattleScreen.instance.onEnemyKilled(id);
	
	deathTimer[id] = 1.5F;
	
	// Switches to the side sprite for the death animation, falling back to the front sprite when
	// the side id is -1.
	spriteId[id] = sideSpriteIds[ id * 4 + direction[id] ];
	secondarySpriteId[id] = -1;
	
	if( spriteId[id] == -1 )
		spriteId[id] = frontSpriteIds[ id * 4 + direction[id] ];
	
	SpritePool.posX[ spriteId[id] ] = posX[id];
	SpritePool.posY[ spriteId[id] ] = posY[id];
	SpritePool.updateVertices(spriteId[id]);
	SpritePool.playAnim( spriteId[id], 1, MONSTER_DATA[ monsterIds[id] * 23 +
						12], MONSTER_DATA[ monsterIds[id] * 23 +
									                                                       9], 0, -1 );
	
	int spellId = MONSTER_DATA[ row + 15 ];
	
	if( spellId != -1 )
		SpellQueue.instance.castAt(
				spellId, posX[id], posY[id] );
	
}

/**
 * Extra multiplier and side effects from combining DoT channels; the channel of the incoming hit
 * is the personality argument.
 */
private float getAbilityMultiplier( int id, float damage, int type, int personality) {
	float bonus = 1;
	boolean flashMode = false;
	
	int offset = id * 7;
	
	// A channel 2 hit on a monster with active channel 1 gives 1.5×, enlarges the channel 2 effect
	// and remembers the freeze; active channel 6 is cut to 0.01 s and freeze set to that
	// remembered value, which is 0 without channel 1.
	switch( personality ) {
		case 2: {
			float freez = 0;
			
			if( dotTimer[ offset + 1 ] > 0 ) {
				bonus = 1.5F;
				int spriteId = effectIds[ offset + personality ];
				if( spriteId != -1 )
					SpritePool.scaleX[ spriteId ] = SpritePool.scaleY[ spriteId ] = 1.8F;
				
				freez = freezeTimer[id];
				flashMode = true;
			}
			
			if( dotTimer[ offset + 6 ] > 0 ) {
				dotTimer[ offset + 6 ] = 0.01F;
				freezeTimer[id] = freez;
				flashMode = true;
			}
			
			if( monsterIds[id] == 9 ) {
				
				bonus += 0.8F;
			}
			
			break;
		}
			
		// A channel 6 hit cuts an active channel 2 to 0.01 s and leaves the multiplier at 1.
		case 6:
			if( dotTimer[ offset + 2 ] > 0 ) {
				dotTimer[ offset + 2 ] = 0.01F;
				flashMode = true;
				bonus = 1;
			}
			
			break;
	}
	
	if( flashMode )
		if( onScreen[id] )
			InformerScreen.instance.addEvent( 14, id );

	// Projectile types 7, 8, 9 and 16 on a monster with active channel 1 add half the damage as a
	// 1.8 s channel 2 DoT, shorten channel 1 to 0.4 s and enlarge the channel 2 effect.
	switch( type ) {
		case 7:
		case 8:
		case 9:
		case 16:
			if( dotTimer[ offset + 1 ] > 0 ) {
				// applyBonus false stops this nested call from coming back here.
				applyDamage( id, damage / 2, -1, 2, 1.8F, 1, 0, 0, false, 1 );
				dotTimer[ offset + 1 ] = 0.4F;
				int frost = effectIds[ offset + 2 ];
				if( frost != -1 )
					SpritePool.scaleX[ frost ] = SpritePool.scaleY[ frost ] = 1.6F;
			}
			
			break;
	}
	
	return bonus;
}

/**
 * Draws a bar for living, damaged, unstunned monsters on screen with hitCooldown not negative;
 * both bar sprites sit at the same spot and the front one is clipped.
 */
public void drawHealthBars() {
	
	for( int i = 0; i < slotCount; i++ ) {
		if( monsterIds[i] != -1 && !(health[i] <= 0) && health[i] != maxHealth[i] && !(stunTimer[i] > 0)
				&& onScreen[i] && !(hitCooldown[i] < 0) ) {
			SpritePool.posX[ healthBarIds[1] ] = SpritePool.posX[ healthBarIds[0] ] = posX[i] + -12;
			SpritePool.posY[ healthBarIds[1] ] = SpritePool.posY[ healthBarIds[0] ] = posY[i] + -16 + MONSTER_DATA[ monsterIds[i] * 23 + 13 ];
			
			// Width out of 20 px: 30 of 48 health gives 12; any living monster gets at least 1.
			int barSize = (int)( 20 * health[i] / maxHealth[i] );
			
			if( health[i] > 0 && barSize == 0 )
				barSize = 1;
			
			SpritePool.setClipRect( healthBarIds[1], 0, 0, barSize, 3 );
			
			
			SpritePool.draw( healthBarIds[0] );
			SpritePool.draw( healthBarIds[1] );
		}
	}
}

/**
 * Two bytes for type and path plus eight 4-byte values give 34 per living monster, plus the 4-byte
 * header.
 */
public int getSaveSize() {
	int count = 0;
	
	for(int i=0; i<slotCount; i++) {
		if(monsterIds[i] == -1) continue;
		if(health[i] <= 0) continue;
	
		count++;
	}
	
	return count * 34 +
	
	4;
}

/**
 * Writes the size header, then one record per living monster; returns the byte count written, not
 * the new position.
 */
public int save( byte[] bytes, int pos ) {
	int size = getSaveSize();
	
	ResourceCodec.writeInt( size, bytes, pos );
	pos += 4;
	
	for(int i=0; i<slotCount; i++) {
		if(monsterIds[i] == -1) continue;
		if(health[i] <= 0) continue;
	
		// Type and path are stored as single bytes.
		bytes[pos++] = (byte)monsterIds[i];
		bytes[pos++] = (byte)pathId[i];
		
		ResourceCodec.writeInt( bountyValue[i], bytes, pos );
		pos += 4;
		ResourceCodec.writeFloat( posX[i], bytes, pos );
		pos += 4;
		ResourceCodec.writeFloat( posY[i], bytes, pos );
		pos += 4;
		ResourceCodec.writeFloat( health[i], bytes, pos );
		pos += 4;
		ResourceCodec.writeFloat( maxHealth[i], bytes, pos );
		pos += 4;
		ResourceCodec.writeFloat( shakeTimer[i], bytes, pos );
		pos += 4;
		ResourceCodec.writeFloat( freezeTimer[i], bytes, pos );
		pos += 4;
		ResourceCodec.writeFloat( stunTimer[i], bytes, pos );
		pos += 4;
	}
	
	return size;
}

/**
 * Returns 0 when the data is too short, -1 on bad or failing records, otherwise the size read.
 */
public int load( byte[] bytes, int pos ) {
	if( bytes.length < pos + 4 )
		return 0;
	
	int size = ResourceCodec.readInt( bytes, pos );
	pos += 4;
	
	if( bytes.length < size + pos )
		return 0;
	
	try {
	// The header counts itself, so 4 is taken off before dividing into 34-byte records.
	int num = (size - 4) / 34;

	for(int i=0; i<num; i++) {
		int id = (int)bytes[pos++];
		int pId = (int)bytes[pos++];
		if(id < 0 || id >= 15 || pId < 0 || pId >= 3)
			continue;
		
		// spawn rebuilds sprites and defaults, which the saved values then overwrite.
		int index = spawn( id, pId );
		bountyValue[index] = ResourceCodec.readInt( bytes, pos );
		pos += 4;
		posX[index] = ResourceCodec.readFloat( bytes, pos );
		pos += 4;
		posY[index] = ResourceCodec.readFloat( bytes, pos );
		pos += 4;
		health[index] = ResourceCodec.readFloat( bytes, pos );
		pos += 4;
		maxHealth[index] = ResourceCodec.readFloat( bytes, pos );
		pos += 4;
		shakeTimer[index] = ResourceCodec.readFloat( bytes, pos );
		pos += 4;
		freezeTimer[index] = ResourceCodec.readFloat( bytes, pos );
		pos += 4;
		stunTimer[index] = ResourceCodec.readFloat( bytes, pos );
		pos += 4;
		
		// Positions must lie within 1196 × 780 px (23 and 15 tiles of 52) and bounty within
		// 0–100000, otherwise every monster is removed.
		if(posX[index] > 1196.0F
				|| posX[index] < 0
				|| posY[index] > 780.0F
				|| posY[index] < 0
				|| bountyValue[index] < 0
				|| bountyValue[index] > 100000) {
			removeAll();
			return -1;
		}
		
		// Ground monsters restart from the tile they stand on with no distance left, so the next
		// update picks a fresh step; flyers get a distance of 1.
		switch( MONSTER_DATA[ monsterIds[index] * 23 + 6 ] ) {
			case 1:
				int tile = (int)posX[index] / 52
						% 23 +
						((int)posY[index] / 52
						)*
						23;
				targetTile[index] = tile;
				pathDistance[ index ] = 0;
				break;
			case 2:
				pathDistance[ index ] = 1;
		}
		
		if(health[index] <= 0 )
			deathTimer[index] = 0.5F;
		
		// A short update places the sprites and sets tile, speed and draw order for the loaded
		// monster.
		update(0.01F);

	}
	} catch(Exception e) {
		e.printStackTrace();
		
		return -1;
	}
	
	return size;
}
}

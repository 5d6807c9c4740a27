/*
 * Builds and runs the monster waves of a level. setupWave sets the profile-dependent scales, the
 * wave count and the first delay. tick waits for the field to clear and the timer to run out, then
 * calls spawn. spawn derives the health multiplier in computeStats and a wave HP budget in baseHp,
 * then hands both to spawnMonsters, which chooses monster types, splits the budget into counts and
 * spawns them through MonsterManager. init must run first, because spawnMonsters relies on the
 * cost ordering that sortByCost stores in the static sortedIds; estimateValue replays every wave
 * without spawning to total the bounties.
 */
package game.mythdefense;

import android.util.Log;
import game.engine.ArrayUtils;
import game.engine.TextureMath;

public class WaveManager
{
	public static WaveManager instance = null;

	public static void init() {
		instance = new WaveManager();
		
		sortByCost();
	}


	/**
	 * When set, each wave's HP budget doubles and spawnMonsters mixes up to five monster types.
	 */
	public static boolean doubleSpeed = false;

	/**
	 * Waves per level, rounded down to a multiple of 10: level 4 gives (60 + 4*(10 + 0.89))/10 =
	 * 10.35, so 100.
	 */
	public static int costForLevel(int level) {
		return (int)( (60 + level * (10 + level/4.5)) / 10.0) * 10;
	}
	
	// returns gem index + chance * 1000
	public static int encodeWave(int wave)
	{
		// Grows with the wave; wave 0 gives 10.
		int pct = (10 + (int)(6*(Math.pow(wave+1, 1.17)-1)));
		
		int bestIndex = 0;
		// Gems are tried in a rotation that starts after a random index; a gem's rng is the sum of
		// the digit groups of its gemData column 0, e.g. 30101 gives 5, and rtest is then (10 +
		// 5/4)/5 = 2.
		int chance = 100, gemIndex = (int)( Math.random()*4096) % 7;
		for(int i=0; i < 7; i++)
		{
			gemIndex = (gemIndex + 1) % 7;
			int rng = (GemTray.gemData[gemIndex*7+0] /10000 + (GemTray.gemData[gemIndex*7+0] /100)%100 + GemTray.gemData[gemIndex*7+0] %100);
			int rtest = (pct + rng/4)/rng;
			// A smaller positive rtest is taken only while the held chance is above 8, so once a
			// value of 8 or less is taken, later gems are ignored.
			if(rtest > 0 && chance > rtest && chance > 8)
			{
				chance = rtest;
				bestIndex = gemIndex;
			}
		}

		// Packs the result as index + chance*1000, e.g. gem 3 with chance 2 gives 2003; if no gem
		// qualified, the result is 1000.
		return bestIndex + ((chance == 100) ? 1 : chance) * 1000;
	}

	public static int bonusForLevel(int level) {
		// Zero below level 5, then 30000 plus 50000 per level past 5: level 5 gives 30000 and
		// level 6 gives 80000.
		if(level < 5) return 0;
		
		int delta;
		
		final int BASE=30000;
		delta = (level - 6) + 1;
		return BASE + 50000*delta;
	}
	
	public static int cheapestGem() {
		float low = 1000000;
		int maxi = 0;
		
		// Keeps the first of equal counts. With 15% chance the result is TextureMath.randomInt(3)
		// instead.
		for(int i=0; i < 3; i++) {
			if(low > GemTray.instance.levelCounts[i]) {
				maxi = i;
				low = GemTray.instance.levelCounts[i];
			}
		}

		return ((float)Math.random() < 0.15f) ? TextureMath.randomInt(3) : maxi;
	}

	public static int capacityFor(int noStars, int noWave) {
		float get = (noStars + noWave/18f) / 6f;
		// Slot 1 profiles scale by 12 instead of 24; e.g. 3 stars at wave 0 give get = 0.5, so 13
		// on other slots and 7 on slot 1.
		int hit = (GameController.profile.getState().profileSlot==1) ? (int)( get * 12f +1.5f) : (int)( get * 24f +1.5f);
		// No stars and no waves still yield 1.
		return (noStars == 0 && noWave ==0) ? 1 : hit;
	}

	public WaveState level = new WaveState();
	public float attackSpeed = 1;
	/**
	 * Multiplier applied to every spawned monster's health; computeStats sets it and boss waves
	 * raise it.
	 */
	private float damage = 1;
	/**
	 * Monster type that alone made up the previous wave (only for indices above 2); spawnMonsters
	 * leaves it out of the next wave's choices.
	 */
	private int lastGemSlot = -1;
	/**
	 * Reused scratch: first the candidate type list, then the per-type spawn counts that
	 * estimateValue reads.
	 */
	private int[] monsterCounts = new int[15];
	/**
	 * Per-type running-total weights during selection, then normalized shares.
	 */
	private float[] monsterWeights = new float[15];

	public float lastDamage = 0;
	private static float gemScale = 1f;
	/**
	 * Set by setupWave and lowered on profile slot 1.
	 */
	private static float speedScale=1f, hpScale=1f;

	/**
	 * Monster type ids ordered by cost, built by init(); spawnMonsters walks it from the most
	 * expensive down.
	 */
	private static int[] sortedIds = null;

	/**
	 * Selection sort by MONSTER_DATA column 0 times column 1; the strict < keeps the lower id
	 * first on ties, and types whose product is 0 or less are left out, so they never get spawn
	 * counts.
	 */
	private static void sortByCost()
	{
		int[] ids = new int[15];
		int[] sorted = new int[ids.length];

		for(int i=0; i < ids.length; i++) {
			ids[i] = i;
			sorted[i] = -1;
		}

		boolean bFinished = false;
		int count = 0;

		while(!bFinished)
		{
			int lowi = -1, low = 100000;

			for(int i=0; i < ids.length; i++)
			{
				if(ids[i] == -1) continue;

				int cost = MonsterManager.MONSTER_DATA[i*23+0] * MonsterManager.MONSTER_DATA[i*23+1];

				if(cost <= 0) continue;

				if(cost < low) {
					lowi = i;
					low = cost;
				}
			}

			if(lowi != -1)
			{
				sorted[count] = lowi;
				ids[lowi] = -1;
				count++;
			}
			else {
				bFinished = true;
			}
		}

		sortedIds = ArrayUtils.truncateArray(sorted, count);
	}

	public void setupWave(int level)
	{
		gemScale = 1;
		hpScale=1;
		speedScale = 1;

		// Slot 1 profiles get gentler gem, speed and HP scaling for the whole level.
		if(GameController.profile.getState().profileSlot==1) {
			gemScale = 0.72f;
			speedScale = 0.95f;
			hpScale= 0.8f;
		}
		
		this.level.currentWave = 0;
		this.level.level = level;
		
		this.level.totalWaves = costForLevel(level);

		// The first wave waits 6 seconds plus 0.11 per UpgradeData.bonusCap.
		this.level.waveTimer = 6 + UpgradeData.bonusCap * 0.11f;
		this.level.bonus = GameMap.overlaySpeed;

		if(level >= 5)
		{
			// Level 7 gives 0.003 * 1.5 = 0.0045.
			GameSettings.fadeRate = 0.003f * (1f + 0.25f * (level - 5));
		}
		else GameSettings.fadeRate = 0;
	}

	/* returns: 0 for in wave, 1 for wave spawned, 2 for level completed */
	public int tick(float delta)
	{
		// The countdown runs only once every monster is dead.
		if(MonsterManager.instance.aliveCount != 0) return 0;
		
		level.waveTimer -= delta;

		if(level.waveTimer > 0) return 0;
		else if(level.currentWave == level.totalWaves) return 2;

		spawn(level.currentWave, true);

		level.currentWave++;

		if(level.currentWave == level.totalWaves) //defer to level completed
		{
			// Overrides the 3-second gap that spawnMonsters just set, so completion follows as
			// soon as the last wave is cleared.
			level.waveTimer = 0;
		}

		return 1;
	}

	public void spawn(int wave, boolean doSpawn)
	{
		computeStats(wave);
		float cost = baseHp(wave);

		if(doubleSpeed) cost *= 2;
		
		spawnMonsters(cost, wave, doSpawn);

		// Uses the HP from before spawnMonsters' boss and random multipliers, which act on its own
		// copy, but the damage after its boss increase.
		lastDamage = cost * damage;
	}
	
	public void addExposure(int monsterType)
	{
		// Adds the type's column 0 times column 1, scaled by 0.0001.
		level.bonus += 0.01f * MonsterManager.MONSTER_DATA[monsterType * 23+0] * MonsterManager.MONSTER_DATA[monsterType * 23+1] / 100;
	}
	
	public void computeStats(int wave)
	{
		float ovy = 1/(1f + GameMap.elemAlphaScale*0.3f) + level.bonus/(36f + GameMap.elemAlphaScale*10f);

		if(ovy > 1) ovy = 1;
		
		float levelIndex = level.level - 1;
		// Damps growth past level 5: level 10 gives 1/1.06, about 0.943.
		float levelScale = (level.level > 5) ? 1 / ((level.level - 5) * 0.012f + 1) : 1;

		float ronR = ovy * ((levelScale * hpScale * (0.172f * levelIndex) + 0.82f) * GameMap.overlayScale);

		float attO = (1f + speedScale) * (1.08f + 0.0011f * levelIndex) * 0.5f;

		damage = (float)Math.pow(level.bonus, attO) * 0.01155f + (0.52f + levelIndex * 0.1f);
		damage = ronR * damage;

		// attackSpeed is taken before gemScale is applied, so only damage gets the slot 1
		// reduction.
		attackSpeed = 0.2f + damage * 0.9f;

		damage *= gemScale;
	}


	private float baseHp(int wave)
	{
		float mgn0  = (float)Math.pow((wave + (level.level-1) * 0.05f) * 0.045f + 1, 0.3f);
		// Approaches 920*mgn0 as waves rise; wave 0 on level 1 gives 920*(1 - 1/1.06), about 52.
		float hpBase = mgn0 * (920f)* (1-(float)(Math.pow(1.06f, -wave-1)));

		return hpBase;
	}

	/**
	 * Zero before lowWave, then rises toward maxRate; for any slope it reaches exactly half of
	 * maxRate at wave = lowWave + (slope+1)*range - 1.
	 */
	private float damageFactor(float wave,float lowWave, float range, float maxRate, float slope) {
		if(wave < lowWave) return 0;

		slope += 1;
		return maxRate * (1 - (float)Math.pow(2, -Math.pow(1/(slope*range) *(wave-lowWave+1), slope)));
	}

	private void spawnMonsters(float totalHp, int wave, boolean spawn)
	{
		int choices = 0;
		float totalPct = 0;

		float randNum;

		// The last wave of the level is the boss wave.
		boolean bossWave = (wave == level.totalWaves-1) ?  true : false;

		if(bossWave) {
			totalHp *= 1.3f;
			damage *= 1.2f;
		}

		if(wave > 16 || bossWave) {
			randNum = (float)Math.random();

			// Past wave 16, 7% of waves are 1.5*(1 + 0.02*level) times larger and 7% are half
			// size; the boss wave always gets this increase on top of its 1.3.
			if(randNum < 0.07f || bossWave) {
				totalHp *= 1.5f * (1 + level.level*0.02f);
			}
			else if(randNum > 0.93f) {
				totalHp *= 0.5f;
			}
		}

		for(int i=0; i < 15; i++) // get total number of eligible choices
		{
			monsterWeights[i] = 0;

			// Skips types unlocked above this level, type-2 monsters when elemDecay is 1, and the
			// monster of the previous single-type wave.
			if(MonsterManager.MONSTER_DATA[i*23 + 16] > level.level) continue;
			if(GameMap.elemDecay == 1 && MonsterManager.MONSTER_DATA[i*23 + 6] == 2) continue;
			if(lastGemSlot == i) continue;

			float dmgEndValue = MonsterManager.MONSTER_DATA[i*23+18];
			float dmgEndRange = MonsterManager.MONSTER_DATA[i*23+19];
			float dmgTriggerValue = 0.01f * MonsterManager.MONSTER_DATA[i*23+20];
			dmgTriggerValue = MonsterManager.MONSTER_DATA[i*23+22] * 0.01f * level.level + dmgTriggerValue;

			if(dmgTriggerValue > 1) dmgTriggerValue = 1;

			float maxRate = 0.01f * MonsterManager.MONSTER_DATA[i*23+21];
			float minCost = MonsterManager.MONSTER_DATA[i*23+0];
			
			// The capped trigger value goes in as damageFactor's maxRate, and column 21's rate as
			// its slope.
			float defval = damageFactor(wave, dmgEndValue, dmgEndRange, dmgTriggerValue, maxRate);
			if(defval <= 0) continue;
			// A type costing more than the whole budget is skipped.
			if(totalHp < minCost) continue;
			
			monsterCounts[choices] = i;
			choices++;

			// weights are stored as running totals
			totalPct += defval;
			monsterWeights[i] = totalPct;
		}

		lastGemSlot = -1; // only needs to be true for the spawn that it ended on

		if(choices == 0)
		{
			Log.w("MythDef", "Empty wave: mons not avail! totHp = " + totalHp);
			for(int i=0; i < monsterCounts.length; i++) monsterCounts[i] = 0;
			return;
		}

		// Number of types to mix, cycling through 1-6 with the candidate count: 8 candidates give
		// 2, so 1 or 2 are drawn; the result is capped at 4, and a budget of 1000 or more never
		// uses a single type.
		int nonZero = (choices-1) % 6+1;
		int designNonZero = (int)( Math.random()*4096) % (nonZero) + 1; // +1 so wont be zero

		if( designNonZero > 4 ) designNonZero = 4;
		if (designNonZero == 1 && (float)totalHp / 100.0f >= 10) designNonZero = 2;

		if(doubleSpeed) designNonZero = (choices > 5) ? 5 : choices;

		double prob = 1.0 * (float)designNonZero/choices;
		float totalSmallPct;
		int setNum;

		totalSmallPct = 0;
		setNum = designNonZero;
		
		for(int i=0; i < choices; i++)
		{
			// Each candidate is picked with chance designNonZero/choices and forced once the
			// remaining picks equal the remaining candidates, so exactly min(designNonZero,
			// choices) types are kept.
			boolean set = (Math.random() < prob) ? true : false; // chance to set
			if(setNum >= (choices - i)) set = true; // ensure nnz is satisfied, since random assignment is not guaranteed
			
			if(!set || setNum <= 0)
			{
				monsterWeights[monsterCounts[i]] = 0;
			}
			else //set
			{
				// totalSmallPct sums the stored running totals of the kept types.
				totalSmallPct += monsterWeights[monsterCounts[i]];
				
				setNum--;

				if(designNonZero == 1)
				{
					if(monsterCounts[i] > 2) lastGemSlot = monsterCounts[i];
				}
			}
		}

		for(int i=0; i < monsterCounts.length; i++) monsterCounts[i] = 0;

		float normalize = 1/totalSmallPct;

		int spawnNum = 0;
		float floaty = 0;

		// Goes from the most expensive type down, so HP too small for one of them carries to
		// cheaper types through floaty.
		for(int j = sortedIds.length-1; j >= 0 ; j--)
		{
			int i = sortedIds[j];

			if(monsterWeights[i] != 0)
			{
				monsterWeights[i] *= normalize;
				
				// convert weight to a monster count, carrying the remainder over to the next type
				float bias = 100/(float)MonsterManager.MONSTER_DATA[i * 23 + 1];

				if(MonsterManager.MONSTER_DATA[i*23+6] == 2)
				{
					// Type-2 monsters get fewer per HP, scaled by elemDecay and gemScale.
					bias *= 0.52f * (1 - GameMap.elemDecay) * (0.6f + (0.4f * gemScale));
				}

				floaty += monsterWeights[i] * totalHp;
				// E.g. a 0.5 share of 200 HP, with column 1 at 100 (bias 1) and a cost of 30, adds
				// 3 monsters and carries 10 HP on.
				int add = (int) (floaty * bias) / MonsterManager.MONSTER_DATA[i*23+0]; // e.g. 4/5=0, 7/5=1
				floaty -= add * MonsterManager.MONSTER_DATA[i*23+0] / bias;
				monsterCounts[i] = add;

				if(add != 0)
				{
					spawnNum += add;
				}
			}
		}
		
		if(spawnNum == 0)
		{
			Log.w("MythDef", "Empty wave! totHp = " + totalHp);
			return;
		}

		if(!spawn) return;

		int endCount = 1;
		int monsterCount = 0;
		float offset = 0;
		int spawnBucketCount = GameMap.instance.spawnCount;
		
		// Round-robin: each pass spawns one of every type still owed, so types interleave; the
		// loop stops after a pass in which no successful spawn left its type with more to spawn.
		while(endCount != 0)
		{
			endCount = 0;

			for(int i=0; i < monsterCounts.length; i++)
			{
				if(monsterCounts[i] == 0) continue;

				// Picks a random spawn point among GameMap's spawnCount entries.
				int ffffunc = (int)( Math.random()  * 4096) % (spawnBucketCount);
				int monsterIndex = MonsterManager.instance.spawn(i, ffffunc);

				if(monsterIndex != -1)
				{
					// Each monster is delayed by the accumulated offset; types with more health or
					// a lower column 1 add longer gaps.
					MonsterManager.instance.stunTimer[monsterIndex] = offset;
					
					float shunCut = MonsterManager.MONSTER_DATA[i * 23 + 1];
					// The gap uses health from before the damage multiplier below.
					shunCut = 0.6f * (1 + 0.1f * (float)Math.pow(MonsterManager.instance.health[monsterIndex], 0.4f) ) * 52f / shunCut;
					
					offset += shunCut;

					MonsterManager.instance.health[monsterIndex] *= damage;
					MonsterManager.instance.maxHealth[monsterIndex] = MonsterManager.instance.health[monsterIndex];
					
					MonsterManager.instance.computeBounty(monsterIndex, wave);

					monsterCounts[i]--;
					monsterCount++;

					endCount = monsterCounts[i] > 0 ? endCount | 1 : endCount | 0;
				}
			}
		}
		
		// Next-wave countdown once this wave is fully spawned.
		level.waveTimer = 3f;
	}
	
	public float getDamage() {
		return damage;
	}
	
	public int estimateValue(int level)
	{
		// Side effects: sets GameMap's spawnCount to 1, resets the wave state and changes damage,
		// lastDamage and lastGemSlot; results vary between calls because type selection is random.
		GameMap.instance.spawnCount = 1;
		CipherContext hand = GameController.profile.getSelectedProfile();
		
		setupWave(level);
		
		float incomeCap = 0;
		for(int wave=0; wave < this.level.totalWaves; wave++) {
			// With doSpawn false, spawnMonsters stops after counting and leaves the per-type
			// counts in monsterCounts.
			spawn(wave, false);
			for(int i=0; i < monsterCounts.length; i++) {
				if(monsterCounts[i] == 0) continue;
				
				// Monster slot 0 is borrowed to compute each type's bounty.
				MonsterManager.instance.monsterIds[0] = i;
				MonsterManager.instance.computeBounty(0, wave);
				incomeCap += MonsterManager.instance.bountyValue[0] * monsterCounts[i] * 1.1f;
			}
		}
		// words[4] is applied as a percentage bonus, e.g. 20 gives x1.2.
		incomeCap *= (1 + hand.words[4] * 0.01);
		
		hand.words[16] += (int)incomeCap / 1000; // per level
		
		return (int)incomeCap;
	}
	
}

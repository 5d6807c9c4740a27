/*
 * Static entry points that store engine objects through GameController.set, build fresh engine
 * objects, and forward calls to GameController's initializer, profile and activity. The forwarding
 * methods read GameController's static fields, so those fields must be set before they run. The
 * four check methods each compare an int against one fixed value and choose between two actions.
 * The pickIndex methods return one of two constants depending on EngineUtils.check.
 */
package game.mythdefense;

import game.engine.EngineUtils;
import game.engine.GameSurface;
import game.engine.TaskQueue;

public class GameHooks {
	
	public static void installSession ( GameInitializer initializer ) {
		GameController.set( initializer );
	}
	
	public static void installComponent ( TaskQueue component ) {
		GameController.set( component );
	}
	
	public static void installConfig ( GameSurface config ) {
		GameController.set( config );
	}
	
	public static GameSurface createConfig () {
		return new GameSurface( GameController.activity );
	}
	
	public static GameInitializer createSession () {
		return new GameInitializer();
	}
	
	public static TaskQueue createComponent () {
		return new TaskQueue();
	}
	
	public static void startCore () {
		try { GameController.initializer.start(); }
		catch ( Exception e ) { e.printStackTrace(); }
	}
	
	/**
	 * Returns the state's language value, which timingTick-style calls set through Localization.
	 */
	public static int getHealth () {
		return GameController.profile.getState().language;
	}
	
	public static void timingTick ( int value ) {
		Localization.setLanguage( value );
	}
	
	public static void disableTimer () {
		GameController.profile.load( false );
	}
	
	public static void runFirstAction () {
		GameController.initializer.start();
	}
	
	public static void runSecondAction () {
		GameController.initializer.switchScene( (byte) 1 );
	}
	
	public static void resetEngine () {
		GameController.activity.startGame();
	}
	
	// Each check below takes its first branch for exactly one value.
	public static void checkAndStart ( int value ) {
		// Only 35 matches: 427 is odd, so int multiplication by it cannot wrap onto 14945 for any
		// other value. Any other value passes a fresh CipherContext to initProfile.
		if ( value * 427 == 14945 ) {
			GameController.profile.load( false );
		} else {
			CipherContext context = new CipherContext();
			GameController.profile.initProfile( context, "", 1 );
		}
	}
	
	public static void checkAndSetHealth ( int value ) {
		// Only 69 satisfies this; any other value sets profileSlot to 1.
		if ( value - 456 == -387 ) {
			GameController.initializer.start();
		} else {
			GameController.profile.getState().profileSlot = 1;
		}
	}
	
	public static void checkAndSetScale ( int value ) {
		// Only 243 satisfies this; any other value sets the scale to 2.0.
		if ( value + 45 == 288 ) {
			GameController.initializer.switchScene( (byte) 1 );
		} else {
			GameController.scale = 2.0F;
		}
	}
	
	public static void checkAndClearHealth ( int value ) {
		// Only 255 satisfies this; any other value resets language to 0.
		if ( value - 513 == -258 ) {
			GameController.activity.startGame();
		} else {
			GameController.profile.getState().language = 0;
		}
	}
	
	/**
	 * The false results of pickIndexA, B, C and D (255, 243, 69, 35) are exactly the values
	 * accepted by checkAndClearHealth, checkAndSetScale, checkAndSetHealth and checkAndStart.
	 */
	public static int pickIndexA () {
		return EngineUtils.check( GameController.activity ) ? 124 : 255;
	}
	
	public static int pickIndexB () {
		return EngineUtils.check( GameController.activity ) ? 104 : 243;
	}
	
	public static int pickIndexC () {
		return EngineUtils.check( GameController.activity ) ? 85 : 69;
	}
	
	public static int pickIndexD () {
		return EngineUtils.check( GameController.activity ) ? 115 : 35;
	}
	
}

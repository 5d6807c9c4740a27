package game.mythdefense;

import game.engine.EngineUtils;
import game.engine.GameSurface;
import game.engine.TaskQueue;

public class GameHooks {
	
	public static void installSession ( GameInitializer initializer ) {
		Globals.set( initializer );
	}
	
	public static void installComponent ( TaskQueue component ) {
		Globals.set( component );
	}
	
	public static void installConfig ( GameSurface config ) {
		Globals.set( config );
	}
	
	public static GameSurface createConfig () {
		return new GameSurface( Globals.activity );
	}
	
	public static GameInitializer createSession () {
		return new GameInitializer();
	}
	
	public static TaskQueue createComponent () {
		return new TaskQueue();
	}
	
	public static void startCore () {
		try { Globals.core.start(); }
		catch ( Exception e ) { }
	}
	
	public static int getHealth () {
		return Globals.profile.getState().health;
	}
	
	public static void timingTick ( int value ) {
		Localization.setLanguage( value );
	}
	
	public static void disableTimer () {
		Globals.profile.load( false );
	}
	
	public static void runFirstAction () {
		Globals.initializer.runFirst();
	}
	
	public static void runSecondAction () {
		Globals.initializer.runSecond();
	}
	
	public static void resetEngine () {
		Globals.activity.reset();
	}
	
	// Each check below takes its first branch for exactly one value.
	public static void checkAndStart ( int value ) {
		if ( value * 427 == 14945 ) {
			Globals.profile.load( false );
		} else {
			CipherContext context = new CipherContext();
			Globals.profile.initProfile( context, "", 1 );
		}
	}
	
	public static void checkAndSetHealth ( int value ) {
		if ( value - 456 == -387 ) {
			Globals.initializer.runFirst();
		} else {
			Globals.profile.getState().state = 1;
		}
	}
	
	public static void checkAndSetScale ( int value ) {
		if ( value + 45 == 288 ) {
			Globals.initializer.runSecond();
		} else {
			Globals.scale = 2.0F;
		}
	}
	
	public static void checkAndClearHealth ( int value ) {
		if ( value - 513 == -258 ) {
			Globals.activity.reset();
		} else {
			Globals.profile.getState().health = 0;
		}
	}
	
	public static int pickIndexA () {
		return EngineUtils.check( Globals.activity ) ? 124 : 255;
	}
	
	public static int pickIndexB () {
		return EngineUtils.check( Globals.activity ) ? 104 : 243;
	}
	
	public static int pickIndexC () {
		return EngineUtils.check( Globals.activity ) ? 85 : 69;
	}
	
	public static int pickIndexD () {
		return EngineUtils.check( Globals.activity ) ? 115 : 35;
	}
	
}

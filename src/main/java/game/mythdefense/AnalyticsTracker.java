/*
 * Sends gameplay and lifecycle events to three analytics libraries at once: GameAnalytics, Flurry
 * and Mixpanel. init records the context and country, and calls identifyUser when a token is
 * already available; identifyUser starts sessions under an encoded user id. Most public track
 * methods return early until that id is set. One-shot "first" events are guarded by bits in word
 * 10 of the selected profile, so each fires once per profile. Level play time is kept in small
 * ".dtm" files per profile slot: trackGameStart starts or resumes them, accumulateTimers advances
 * them, and trackLevelEnd reads and then deletes them.
 */
package game.mythdefense;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.android.GameAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import app.input.FileHandles;
import game.engine.EngineUtils;
import game.engine.RenderContext;
import game.engine.ResourceCodec;
import alrorio.mythdefense.RasterText;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {
	
	/**
	 * The raw id given to identifyUser, null until a non-empty id arrives; the null checks in the
	 * track methods gate all event sending on it.
	 */
	private static String userId=null;
	/**
	 * Replaced on every init call, so sessions and events use the latest context passed in.
	 */
	private static Context context=null;
	/**
	 * An upper-case two-letter code from detectCountry, or null if detection failed; sent as
	 * g_country on Flurry events and as a Mixpanel super property.
	 */
	private static String country=null;
	private static boolean initialized=false;
	private static MixpanelAPI mixpanel=null;
	/**
	 * These two flags hold for the life of the process, so trackLaunch and trackScreen each report
	 * at most once per run.
	 */
	private static boolean launchSent=false;
	private static boolean screenSent=false;
	
    /**
     * Creates the Mixpanel instance lazily and identifies it with the encoded current user id;
     * identifyUser replaces the instance when the user changes, so later calls return that one.
     */
    private static MixpanelAPI getMixpanel() {
        if(mixpanel==null) {
            mixpanel=MixpanelAPI.getInstance(context,StringDecoder.getString(390));
            String id=encodeId(userId);
            mixpanel.identify(id);
        }
        return mixpanel;
    }
    
	/**
	 * Prefers the SIM country, then the device locale for CDMA phones, then the network country,
	 * then the locale. Only two-letter ISO values are accepted, upper-cased with Locale.US, so a
	 * SIM value "de" gives "DE". Any exception, such as a missing telephony service, leaves the
	 * result null.
	 */
	private static String detectCountry(Context context) {
		String result=null;
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String iso = tm.getSimCountryIso();
			if(iso!=null && iso.length()==2) result=iso.toUpperCase(Locale.US);
			else if(tm.getPhoneType()==TelephonyManager.PHONE_TYPE_CDMA) result=Locale.getDefault().getCountry().toUpperCase(Locale.US);
			else {
				iso=tm.getNetworkCountryIso();
				if(iso!=null && iso.length()==2) result=iso.toUpperCase(Locale.US);
				else result=Locale.getDefault().getCountry().toUpperCase(Locale.US);
			}
		} catch(Exception ex) {
		}
		return result;
	}
	
	/**
	 * Reads PackageInfo.firstInstallTime by reflection in milliseconds and converts it to whole
	 * seconds, matching the seconds-since-epoch timestamps used elsewhere; returns -1 if the
	 * package or field cannot be read.
	 */
	private static int getInstallTime(PackageManager pm,String packageName) {
		try {
			PackageInfo info=pm.getPackageInfo(packageName,0);
			return (int)(android.content.pm.PackageInfo.class.getField("firstInstallTime").getLong(info)/1000L);
		} catch(PackageManager.NameNotFoundException | IllegalAccessException | NoSuchFieldException | IllegalArgumentException | SecurityException e) {
		}
		return -1;
	}
	
	/**
	 * context is stored before the initialized check so later calls still refresh it, while
	 * country detection and the token lookup run only on the first call. If no token exists yet,
	 * identifyUser must be called later before any events are sent.
	 */
	public static void init(Context context) {
		AnalyticsTracker.context=context;
		if(initialized) return;
		initialized=true;
		country=detectCountry(context);
		if(RasterText.getInstance()!=null && RasterText.getInstance().hasToken()) {
			identifyUser(RasterText.getInstance().getToken());
		}
	}
	
	/**
	 * Converts the id to bytes and runs EngineUtils.encrypt over them in place, with a key built
	 * from a fixed literal, then returns them as Base64 without line breaks. Returns null when
	 * CryptoUtils.toBytes gives null. All three services receive this encoded form rather than the
	 * raw id.
	 */
	public static String encodeId(String userId) {
		byte[] bytes=CryptoUtils.toBytes(userId);
		String encodedId=null;
		if(bytes!=null) {
			EngineUtils.encrypt(bytes,CryptoUtils.toBytes(new String("alrorio.mythdefense").substring(4)),bytes.length,2,11);
			encodedId=Base64.encodeToString(bytes,Base64.NO_WRAP);
		}
		return encodedId;
	}
	
	public static String getRankName(int rank) {
		// The numeric prefix is kept only for ranks outside 0..5, so rank 7 gives "07_unknown" and
		// rank -1 gives "-1_unknown".
		String result=String.format(Locale.US,"%02d_",rank);
		switch(rank) {
		case 0:
			result="private"; break;
		case 1:
			result="sergeant"; break;
		case 2:
			result="lieutenant"; break;
		case 3:
			result="major"; break;
		case 4:
			result="colonel"; break;
		case 5:
			result="general"; break;
		default:
			result+="unknown";
		}
		return result;
	}
	
	/**
	 * Null or empty ids are ignored. When the id differs from the stored one, each library is
	 * reset to it: GameAnalytics and Flurry sessions are ended if running, given the encoded id
	 * and restarted, and a fresh Mixpanel instance is identified. Calling again with the same id
	 * changes nothing further.
	 */
	public static void identifyUser(String userId) {
		if(userId==null || userId.length()==0) return;
		String oldUserId=AnalyticsTracker.userId;
		AnalyticsTracker.userId=userId;
		// With no previous id the first clause is true and the second is skipped, so equals is
		// only reached with a non-null old id.
		if(oldUserId==null && AnalyticsTracker.userId!=null || !oldUserId.equals(AnalyticsTracker.userId)) {
			GameAnalytics.initialise(context,StringDecoder.getString(388),StringDecoder.getString(387),EngineUtils.getVersion());
			GameAnalytics.setDebugLogLevel(1);
			String encodedId=encodeId(AnalyticsTracker.userId);
			// The running session is stopped before setUserId so that the new session starts under
			// the new id.
			if(GameAnalytics.isSessionStarted()) GameAnalytics.stopSession();
			GameAnalytics.setUserId(encodedId);
			GameAnalytics.startSession(context);
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.setVersionName(EngineUtils.getVersion());
			if(FlurryAgent.isSessionActive()) FlurryAgent.onEndSession(context);
			FlurryAgent.setUserId(encodedId);
			FlurryAgent.setLogEnabled(false);
            FlurryAgent.init(context,StringDecoder.getString(389));
			FlurryAgent.onStartSession(context);
            mixpanel=MixpanelAPI.getInstance(context,StringDecoder.getString(390));
            mixpanel.identify(encodedId);
            // Mixpanel attaches super properties to each later tracked event, which is why the
            // Mixpanel payloads below carry no country. Install timestamp is in seconds, or -1 if
            // unreadable, and Session Id is a new random UUID each time the user changes.
            JSONObject props=new JSONObject();
            try {
                props.put("Install timestamp",getInstallTime(GameController.activity.getPackageManager(),GameController.activity.getPackageName()));
                props.put("User country",country);
                props.put("Session Id",UUID.randomUUID().toString());
            } catch(JSONException e) {
            }
            mixpanel.registerSuperProperties(props);
		}
	}
	
	/**
	 * Stops the GameAnalytics session only when one is running, so a second call does nothing.
	 */
	public static void endGameAnalyticsSession() {
		if(GameAnalytics.isSessionStarted()) GameAnalytics.stopSession();
	}
	
	/**
	 * Starts nothing until identifyUser has stored an id; the same holds for startFlurrySession
	 * below.
	 */
	public static void startGameAnalyticsSession() {
		if(userId!=null) GameAnalytics.startSession(context);
	}
	
	public static void startFlurrySession() {
		if(userId!=null) FlurryAgent.onStartSession(context);
	}
	
	/**
	 * Sends the close event first, while sessions are still open, then ends Flurry and flushes
	 * queued Mixpanel events.
	 */
	public static void endSession() {
		trackClose();
		if(FlurryAgent.isSessionActive()) FlurryAgent.onEndSession(context);
		if(getMixpanel()!=null) getMixpanel().flush();
	}
	
	/**
	 * One-shot flags are bits of word 10 of the selected profile. Bit 9 marks the first launch;
	 * bits 10 to 17 mark the first game start, rune, purchase, rune apply, finish, win, help and
	 * help page. Each change saves the profile at once, and every caller sets its flag before
	 * sending.
	 */
	private static void setFlag(int bit,boolean set) {
		if(set) GameController.profile.getSelectedProfile().words[10]|=(1<<bit);
		else GameController.profile.getSelectedProfile().words[10]&=~(1<<bit);
		GameController.profile.saveSelected();
	}
	
	private static boolean getFlag(int bit) {
		return (GameController.profile.getSelectedProfile().words[10]&(1<<bit))!=0;
	}
	
	/**
	 * Starts a timer file of 8 bytes: the current time in seconds at offset 0 and an elapsed total
	 * of 0 at offset 4, both written with ResourceCodec.writeInt.
	 */
	private static void writeTimestamp(String name) {
		int curTime=(int)(System.currentTimeMillis()/1000L);
		int elapsedTime=0;
		byte[] buf=new byte[8];
		ResourceCodec.writeInt(curTime,buf,0);
		ResourceCodec.writeInt(elapsedTime,buf,4);
		EngineUtils.writeFile(name+".dtm",buf,0,buf.length);
	}
	
	/**
	 * With write=false, the seconds since the stored start time are added to the elapsed total,
	 * and the start time moves to now. With write=true, only the start time moves to now, so the
	 * gap since the last save is not counted; trackGameStart uses this to resume a level. For
	 * example, start=1000, elapsed=60, now=1090 and write=false gives elapsed 150 and start 1090.
	 * A gap of zero or less (the same second, or a clock set back) only moves the start time to
	 * now and keeps the elapsed total.
	 */
	private static void accumulateTime(String name,boolean write) {
		byte[] buf=EngineUtils.readFile(name+".dtm");
		// A missing or wrongly sized file is left alone, so accumulateTimers does nothing for a
		// slot that has no timer.
		if(buf==null || buf.length!=8) return;
		int time=ResourceCodec.readInt(buf,0);
		int elapsedTime=ResourceCodec.readInt(buf,4);
		int curTime=(int)(System.currentTimeMillis()/1000L);
		int gap=curTime-time;
		if(gap>0) {
			if(!write) elapsedTime+=gap;
			ResourceCodec.writeInt(curTime,buf,0);
			ResourceCodec.writeInt(elapsedTime,buf,4);
			EngineUtils.writeFile(name+".dtm",buf,0,buf.length);
		} else {
			ResourceCodec.writeInt(curTime,buf,0);
			EngineUtils.writeFile(name+".dtm",buf,0,buf.length);
		}
	}
	
	private static void deleteTimestamp(String name) {
		FileHandles.delete(name+".dtm",16);
	}
	
	/**
	 * Returns the stored elapsed seconds, or -1 when the file is missing or not 8 bytes long;
	 * trackGameStart uses the sign to choose between resuming and starting a timer.
	 */
	private static int readElapsed(String name) {
		byte[] buf=EngineUtils.readFile(name+".dtm");
		if(buf!=null && buf.length==8) {
			int elapsedTime=ResourceCodec.readInt(buf,4);
			return elapsedTime;
		}
		return -1;
	}
	
	/**
	 * Caps a count for use in event names. Values up to maxValue are zero-padded to two digits,
	 * and larger ones fall into one bucket with a "p" suffix: with maxValue 20, 7 gives "07", 20
	 * gives "20" and 35 gives "20p".
	 */
	private static String formatBucket(int bucket,int maxValue) {
		if(bucket<=maxValue) return String.format(Locale.US,"%02d",bucket);
		else return String.format(Locale.US,"%02dp",maxValue);
	}
	
	private static String platformPrefix() {
		return "P";
	}
	
	/**
	 * Profile slot 1 is tagged "C" and every other slot "A"; the tag is the second segment of most
	 * event names, as in "P:C:1st_rune:03".
	 */
	private static String getModeTag() {
		return GameController.profile.getState().profileSlot==1?"C":"A";
	}
	
	/**
	 * Sets the flag before sending, so the event goes out at most once per profile; this path also
	 * starts the "a1" timer file.
	 */
	private static void trackFirstLaunch() {
		boolean firstTime=false;
		if(!getFlag(9)) {
			setFlag(9,true);
			firstTime=true;
		}
		if(firstTime) {
			writeTimestamp("a1");
			int curTime=(int)(System.currentTimeMillis()/1000L);
			// Float.intBitsToFloat passes the integer's bit pattern unchanged, so
			// Float.floatToIntBits on the reading side recovers the exact seconds. A numeric cast
			// would round a ten-digit value, because a float holds only 24 mantissa bits.
			GameAnalytics.newDesignEvent(platformPrefix()+":1st_launch",Float.intBitsToFloat(curTime),"",0f,0f,0f);
			HashMap<String,String> eventParams=new HashMap<String,String>();
			eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
			eventParams.put("g_country",country);
			// Flurry gets string parameters including the country, while the Mixpanel event below
			// carries only the time, since country is already a super property.
			FlurryAgent.logEvent(platformPrefix()+":1st_launch",eventParams);
			JSONObject props=new JSONObject();
			try {
			    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
			} catch(JSONException e) {}
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":1st_launch",props);
		}
	}
	
	/**
	 * Same one-shot pattern under flag 16. Games played is bucketed in the GameAnalytics name, so
	 * slot 0 with 25 games gives "P:A:1st_help:20p", but it is sent unbucketed as "25" in the
	 * parameters.
	 */
	private static void trackFirstHelp(int gamesPlayed) {
		boolean firstTime=false;
		if(!getFlag(16)) {
			setFlag(16,true);
			firstTime=true;
		}
		if(firstTime) {
			int curTime=(int)(System.currentTimeMillis()/1000L);
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+"1st_help:"+formatBucket(gamesPlayed,20),Float.intBitsToFloat(curTime),"",0f,0f,0f);
			HashMap<String,String> eventParams=new HashMap<String,String>();
			eventParams.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
			eventParams.put("g_country",country);
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+"1st_help",eventParams);
			JSONObject props=new JSONObject();
			try {
			    props.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
			} catch(JSONException e) {}
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+"1st_help",props);
		}
	}
	
	/**
	 * The flag 17 counterpart of trackFirstHelp, sent under the 1st_help_page name.
	 */
	private static void trackFirstHelpPage(int gamesPlayed) {
		boolean firstTime=false;
		if(!getFlag(17)) {
			setFlag(17,true);
			firstTime=true;
		}
		if(firstTime) {
			int curTime=(int)(System.currentTimeMillis()/1000L);
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+"1st_help_page:"+formatBucket(gamesPlayed,20),Float.intBitsToFloat(curTime),"",0f,0f,0f);
			HashMap<String,String> eventParams=new HashMap<String,String>();
			eventParams.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
			eventParams.put("g_country",country);
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+"1st_help_page",eventParams);
			JSONObject props=new JSONObject();
			try {
			    props.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
			} catch(JSONException e) {}
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+"1st_help_page",props);
		}
	}
	
	/**
	 * Flag 10. The level is zero-padded to three digits in both the name and the parameters, so
	 * level 4 in slot 0 gives "P:A:1st_game_start:004".
	 */
	private static void trackFirstGameStart(int level) {
		boolean firstTime=false;
		if(!getFlag(10)) {
			setFlag(10,true);
			firstTime=true;
		}
		if(firstTime) {
			int curTime=(int)(System.currentTimeMillis()/1000L);
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+"1st_game_start:"+String.format(Locale.US,"%03d",level),Float.intBitsToFloat(curTime),"",0f,0f,0f);
			HashMap<String,String> eventParams=new HashMap<String,String>();
			eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
			eventParams.put("g_country",country);
			eventParams.put("level",String.format(Locale.US,"%03d",level));
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+"1st_game_start",eventParams);
			JSONObject props=new JSONObject();
			try {
			    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
			    props.put("level",String.format(Locale.US,"%03d",level));
			} catch(JSONException e) {}
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+"1st_game_start",props);
		}
	}
	
	/**
	 * Flag 11. The rune type goes to GameAnalytics as the numeric float after the area string, and
	 * to the other services as a two-digit "rune" parameter.
	 */
	private static void trackFirstRune(int type,int gamesPlayed) {
		boolean firstTime=false;
		if(!getFlag(11)) {
			setFlag(11,true);
			firstTime=true;
		}
		if(firstTime) {
			int curTime=(int)(System.currentTimeMillis()/1000L);
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+"1st_rune:"+formatBucket(gamesPlayed,20),Float.intBitsToFloat(curTime),"",(float)type,0f,0f);
			HashMap<String,String> eventParams=new HashMap<String,String>();
			eventParams.put("rune",String.format(Locale.US,"%02d",type));
			eventParams.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
			eventParams.put("g_country",country);
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+"1st_rune",eventParams);
			JSONObject props=new JSONObject();
			try {
			    props.put("rune",String.format(Locale.US,"%02d",type));
			    props.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
			} catch(JSONException e) {}
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+"1st_rune",props);
		}
	}
	
	/**
	 * The flag 13 counterpart of trackFirstRune, for applying a rune.
	 */
	private static void trackFirstRuneApply(int type,int gamesPlayed) {
		boolean firstTime=false;
		if(!getFlag(13)) {
			setFlag(13,true);
			firstTime=true;
		}
		if(firstTime) {
			int curTime=(int)(System.currentTimeMillis()/1000L);
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+"1st_rune_apply:"+formatBucket(gamesPlayed,20),Float.intBitsToFloat(curTime),"",(float)type,0f,0f);
			HashMap<String,String> eventParams=new HashMap<String,String>();
			eventParams.put("rune",String.format(Locale.US,"%02d",type));
			eventParams.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
			eventParams.put("g_country",country);
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+"1st_rune_apply",eventParams);
			JSONObject props=new JSONObject();
			try {
			    props.put("rune",String.format(Locale.US,"%02d",type));
			    props.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
			} catch(JSONException e) {}
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+"1st_rune_apply",props);
		}
	}
	
	/**
	 * Flag 12. The item is written as the type and UpgradeData.nameOf(type) joined by "-", unlike
	 * the "_" used by trackPurchase.
	 */
	private static void trackFirstPurchase(int type,int gamesPlayed) {
		boolean firstTime=false;
		if(!getFlag(12)) {
			setFlag(12,true);
			firstTime=true;
		}
		if(firstTime) {
			int curTime=(int)(System.currentTimeMillis()/1000L);
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+"1st_purchase:"+formatBucket(gamesPlayed,20),Float.intBitsToFloat(curTime),"",(float)type,0f,0f);
			HashMap<String,String> eventParams=new HashMap<String,String>();
			eventParams.put("item",String.format(Locale.US,"%02d-%s",type,UpgradeData.nameOf(type)));
			eventParams.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
			eventParams.put("g_country",country);
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+"1st_purchase",eventParams);
			JSONObject props=new JSONObject();
			try {
			    props.put("item",String.format(Locale.US,"%02d-%s",type,UpgradeData.nameOf(type)));
			    props.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
			} catch(JSONException e) {}
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+"1st_purchase",props);
		}
	}
	
	/**
	 * Flag 14 fires on the first level end of either outcome. A loss also puts the wave into the
	 * GameAnalytics name, so level 3 lost on wave 12 gives ":1st_finish:loss:003:012".
	 */
	private static void trackFirstFinish(boolean won,int levelNum,int gp,int wave,int rank,int intervalCount) {
		boolean firstTime=false;
		if(!getFlag(14)) {
			setFlag(14,true);
			firstTime=true;
		}
		if(firstTime) {
			int curTime=(int)(System.currentTimeMillis()/1000L);
			// gp passes through Float.intBitsToFloat like the timestamp and keeps its exact value,
			// while wave and intervalCount are plain numeric casts.
			if(won) GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+String.format(Locale.US,":1st_finish:win:%03d",levelNum),Float.intBitsToFloat(curTime),"",Float.intBitsToFloat(gp),(float)wave,(float)intervalCount);
			else GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+String.format(Locale.US,":1st_finish:loss:%03d:%03d",levelNum,wave),Float.intBitsToFloat(curTime),"",Float.intBitsToFloat(gp),(float)wave,(float)intervalCount);
			HashMap<String,String> eventParams=new HashMap<String,String>();
			eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
			eventParams.put("g_country",country);
			eventParams.put("gp",String.format(Locale.US,"%06d",gp));
	        eventParams.put("5min_intervals",String.format(Locale.US,"%03d",intervalCount));
	        eventParams.put("wave",String.format(Locale.US,"%03d",wave));
	        eventParams.put("level",String.format(Locale.US,"%03d",levelNum));
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+"1st_finish:"+(won?"win":"loss"),eventParams);
			JSONObject props=new JSONObject();
			try {
			    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
			    props.put("gp",String.format(Locale.US,"%06d",gp));
			    props.put("5min_intervals",String.format(Locale.US,"%03d",intervalCount));
			    props.put("wave",String.format(Locale.US,"%03d",wave));
			    props.put("level",String.format(Locale.US,"%03d",levelNum));
			} catch(JSONException e) {}
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+"1st_finish:"+(won?"win":"loss"),props);
		}
	}
	
	/**
	 * Flag 15 fires on the first win only. Its GameAnalytics name combines the bucketed games
	 * played and the level, so 5 games on level 2 gives ":1st_win:05:002".
	 */
	private static void trackFirstWin(int gamesPlayed,int levelNum,int gp,int wave,int rank,int intervalCount) {
		boolean firstTime=false;
		if(!getFlag(15)) {
			setFlag(15,true);
			firstTime=true;
		}
		if(firstTime) {
			int curTime=(int)(System.currentTimeMillis()/1000L);
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+String.format(Locale.US,":1st_win:%s:%03d",formatBucket(gamesPlayed,20),levelNum),Float.intBitsToFloat(curTime),"",Float.intBitsToFloat(gp),(float)wave,(float)intervalCount);
			HashMap<String,String> eventParams=new HashMap<String,String>();
			eventParams.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
			eventParams.put("g_country",country);
			eventParams.put("gp",String.format(Locale.US,"%06d",gp));
	        eventParams.put("5min_intervals",String.format(Locale.US,"%03d",intervalCount));
	        eventParams.put("wave",String.format(Locale.US,"%03d",wave));
	        eventParams.put("level",String.format(Locale.US,"%03d",levelNum));
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+"1st_win",eventParams);
			JSONObject props=new JSONObject();
			try {
			    props.put("games_played",String.format(Locale.US,"%02d",gamesPlayed));
			    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
			    props.put("gp",String.format(Locale.US,"%06d",gp));
			    props.put("5min_intervals",String.format(Locale.US,"%03d",intervalCount));
			    props.put("wave",String.format(Locale.US,"%03d",wave));
			    props.put("level",String.format(Locale.US,"%03d",levelNum));
			} catch(JSONException e) {}
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+"1st_win",props);
		}
	}
	
	/**
	 * Runs once per process and only after identification; the profile's first-launch event is
	 * sent before the regular launch event.
	 */
	public static void trackLaunch() {
		if(userId==null || launchSent) return;
		launchSent=true;
		trackFirstLaunch();
		int curTime=(int)(System.currentTimeMillis()/1000L);
		// Whole minutes since install, so an install 7200 s ago gives 120. If getInstallTime
		// returns -1, the result becomes roughly the minutes since the Unix epoch.
		int minsSinceInstall=(curTime-getInstallTime(GameController.activity.getPackageManager(),GameController.activity.getPackageName()))/60;
		GameAnalytics.newDesignEvent(platformPrefix()+":launch:",Float.intBitsToFloat(curTime),"",Float.intBitsToFloat(minsSinceInstall),0f,0f);
		HashMap<String,String> eventParams=new HashMap<String,String>();
		eventParams.put("g_country",country);
		eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
		eventParams.put("minutes_since_install",String.format(Locale.US,"%06d",minsSinceInstall));
		FlurryAgent.logEvent(platformPrefix()+":launch",eventParams);
		JSONObject props=new JSONObject();
		try {
		    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
		    props.put("minutes_since_install",String.format(Locale.US,"%06d",minsSinceInstall));
		    // "size" packs width and height into eight digits, so 1280x720 gives "12800720".
		    props.put("size",String.format(Locale.US,"%04d%04d",RenderContext.screenWidth,RenderContext.screenHeight));
		    props.put("resx",String.format(Locale.US,"%04d",RenderContext.screenWidth));
		    props.put("resy",String.format(Locale.US,"%04d",RenderContext.screenHeight));
		} catch(JSONException e) {}
		if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":launch",props);
	}
	
	/**
	 * Once per process. Unlike the other events, its name has no platform prefix, and no Mixpanel
	 * event is sent.
	 */
	public static void trackScreen() {
		if(userId==null || screenSent) return;
		screenSent=true;
		int curTime=(int)(System.currentTimeMillis()/1000L);
		GameAnalytics.newDesignEvent(String.format(Locale.US,"screen:%04d%04d",RenderContext.screenWidth,RenderContext.screenHeight),Float.intBitsToFloat(curTime),"",(float)RenderContext.screenWidth,(float)RenderContext.screenHeight,0f);
		HashMap<String,String> eventParams=new HashMap<String,String>();
		eventParams.put("g_country",country);
		eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
		eventParams.put("size",String.format(Locale.US,"%04d%04d",RenderContext.screenWidth,RenderContext.screenHeight));
		eventParams.put("resx",String.format(Locale.US,"%04d",RenderContext.screenWidth));
		eventParams.put("resy",String.format(Locale.US,"%04d",RenderContext.screenHeight));
		FlurryAgent.logEvent("screen",eventParams);
	}
	
	/**
	 * No once-only flag guards this, so every call sends a close event to all three services.
	 */
	public static void trackClose() {
		if(userId==null) return;
		int curTime=(int)(System.currentTimeMillis()/1000L);
		GameAnalytics.newDesignEvent(platformPrefix()+":close",Float.intBitsToFloat(curTime),"",0f,0f,0f);
		HashMap<String,String> eventParams=new HashMap<String,String>();
		eventParams.put("g_country",country);
		eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
		FlurryAgent.logEvent(platformPrefix()+":close",eventParams);
		JSONObject props=new JSONObject();
		try {
		    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
		} catch(JSONException e) {}
		if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":close",props);
	}
	
	/**
	 * Advances the timers for slots 0 and 1 ("a20" and "a21") with write=false, so the time since
	 * the last stamp is counted; a slot without a file is skipped inside accumulateTime.
	 */
	public static void accumulateTimers() {
		accumulateTime("a20",false);
		accumulateTime("a21",false);
	}
	
	/**
	 * The first-game-start event needs a user id, but the timer is kept either way. An existing
	 * timer for the slot (elapsed 0 or more) is resumed with write=true, so only its start time is
	 * reset and the gap is not counted; otherwise a new timer starts at zero.
	 */
	public static void trackGameStart(int levelNum) {
		if(userId!=null) trackFirstGameStart(levelNum);
		if(readElapsed("a2"+GameController.profile.getState().profileSlot)>=0) accumulateTime("a2"+GameController.profile.getState().profileSlot,true);
		else writeTimestamp("a2"+GameController.profile.getState().profileSlot);
	}
	
	public static void trackLevelEnd(int levelNum,boolean won,int gp,int rank,int wave) {
		if(userId==null) return;
		// Counts play time up to now before reading it. With no user id the method has already
		// returned, so the timer stays in place; otherwise it is deleted at the end and the next
		// trackGameStart begins at zero.
		accumulateTime("a2"+GameController.profile.getState().profileSlot,false);
		// Java integer division truncates toward zero, so 899 s gives 2 and a missing file's -1
		// gives 0.
		int intervalCount=readElapsed("a2"+GameController.profile.getState().profileSlot)/300; // elapsed play time in 5-minute intervals
		int curTime=(int)(System.currentTimeMillis()/1000L);
		trackFirstFinish(won,levelNum,gp,wave,rank,intervalCount);
		// Profile word 20 is passed as the games-played count, as in the other first-event
		// callers.
		if(won) trackFirstWin(GameController.profile.getSelectedProfile().words[20],levelNum,gp,wave,rank,intervalCount);
		if(won) {
			// Each outcome is sent twice: once with the rank segment and once under a "_sum" name
			// without it. A rank 2 win on level 5 in slot 0 gives
			// "P:A:lieutenant:level_end:005:win" and "P:A:level_end_sum:005:win".
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+getRankName(rank)+":"+String.format(Locale.US,"level_end:%03d:win",levelNum),Float.intBitsToFloat(curTime),"",Float.intBitsToFloat(gp),(float)wave,(float)intervalCount);
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+String.format(Locale.US,"level_end_sum:%03d:win",levelNum),Float.intBitsToFloat(curTime),"",Float.intBitsToFloat(gp),(float)wave,(float)intervalCount);
		} else {
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+getRankName(rank)+":"+String.format(Locale.US,"level_end:%03d:loss:%03d",levelNum,wave),Float.intBitsToFloat(curTime),"",Float.intBitsToFloat(gp),(float)wave,(float)intervalCount);
			GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+String.format(Locale.US,"level_end_sum:%03d:loss:%03d",levelNum,wave),Float.intBitsToFloat(curTime),"",Float.intBitsToFloat(gp),(float)wave,(float)intervalCount);
		}
		HashMap<String,String> eventParams=new HashMap<String,String>();
		eventParams.put("g_country",country);
		eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
		eventParams.put("gp",String.format(Locale.US,"%06d",gp));
        eventParams.put("5min_intervals",String.format(Locale.US,"%03d",intervalCount));
        eventParams.put("wave",String.format(Locale.US,"%03d",wave));
		if(won) {
			// The Flurry names leave out the loss wave, which travels in the "wave" parameter
			// instead.
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+getRankName(rank)+":"+String.format(Locale.US,"level_end:%03d:win",levelNum),eventParams);
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+String.format(Locale.US,"level_end_sum:%03d:win",levelNum),eventParams);
		} else {
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+getRankName(rank)+":"+String.format(Locale.US,"level_end:%03d:loss",levelNum),eventParams);
			FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+String.format(Locale.US,"level_end_sum:%03d:loss",levelNum),eventParams);
		}
		// Mixpanel gets a single event with no rank segment in its name, carrying the rank as a
		// property.
		JSONObject props=new JSONObject();
		try {
		    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
		    props.put("gp",String.format(Locale.US,"%06d",gp));
		    props.put("5min_intervals",String.format(Locale.US,"%03d",intervalCount));
		    props.put("wave",String.format(Locale.US,"%03d",wave));
		    props.put("rank",getRankName(rank));
		} catch(JSONException e) {}
		if(won) {
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+String.format(Locale.US,"level_end:%03d:win",levelNum),props);
		} else {
			if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+String.format(Locale.US,"level_end:%03d:loss",levelNum),props);
		}
		deleteTimestamp("a2"+GameController.profile.getState().profileSlot);
	}
	
	/**
	 * Reports the profile's first rune, then a ranked event and a "_sum" event to GameAnalytics
	 * and Flurry; no Mixpanel event is sent here.
	 */
	public static void trackRuneCreated(int type,int rank) {
		if(userId==null) return;
		trackFirstRune(type,GameController.profile.getSelectedProfile().words[20]);
		int curTime=(int)(System.currentTimeMillis()/1000L);
		GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+getRankName(rank)+":"+String.format(Locale.US,"rune_created:%02d",type),Float.intBitsToFloat(curTime),"",0f,0f,0f);
		GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+String.format(Locale.US,"rune_created_sum:%02d",type),Float.intBitsToFloat(curTime),"",0f,0f,0f);
		HashMap<String,String> eventParams=new HashMap<String,String>();
		eventParams.put("g_country",country);
		eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
		eventParams.put("rune",String.format(Locale.US,"%02d",type));
		FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+getRankName(rank)+":"+"rune_created",eventParams);
		FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+"rune_created_sum",eventParams);
	}
	
	/**
	 * Same shape as trackRuneCreated, with the item named by type and UpgradeData.nameOf, plus one
	 * Mixpanel purchase event that carries the rank.
	 */
	public static void trackPurchase(int type,int rank) {
		if(userId==null) return;
		trackFirstPurchase(type,GameController.profile.getSelectedProfile().words[20]);
		int curTime=(int)(System.currentTimeMillis()/1000L);
		GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+getRankName(rank)+":"+String.format(Locale.US,"purchase:%02d_%s",type,UpgradeData.nameOf(type)),Float.intBitsToFloat(curTime),"",0f,0f,0f);
		GameAnalytics.newDesignEvent(platformPrefix()+":"+getModeTag()+":"+String.format(Locale.US,"purchase_sum:%02d_%s",type,UpgradeData.nameOf(type)),Float.intBitsToFloat(curTime),"",0f,0f,0f);
		HashMap<String,String> eventParams=new HashMap<String,String>();
		eventParams.put("g_country",country);
		eventParams.put("g_current_time",String.format(Locale.US,"%d",curTime));
		eventParams.put("item",String.format(Locale.US,"%02d_%s",type,UpgradeData.nameOf(type)));
		FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+getRankName(rank)+":"+"purchase",eventParams);
		FlurryAgent.logEvent(platformPrefix()+":"+getModeTag()+":"+"purchase_sum",eventParams);
		JSONObject props=new JSONObject();
		try {
		    props.put("g_current_time",String.format(Locale.US,"%d",curTime));
		    props.put("item",String.format(Locale.US,"%02d_%s",type,UpgradeData.nameOf(type)));
		    props.put("rank",getRankName(rank));
		} catch(JSONException e) {}
		if(getMixpanel()!=null) getMixpanel().track(platformPrefix()+":"+getModeTag()+":"+"purchase",props);
	}
	
	/**
	 * Only the one-shot first-apply event exists for rune application, so later applications send
	 * nothing.
	 */
	public static void trackRuneApply(int type) {
		if(userId==null) return;
		trackFirstRuneApply(type,GameController.profile.getSelectedProfile().words[20]);
	}
	
	/**
	 * Only the first help view per profile is reported.
	 */
	public static void trackHelp() {
		if(userId==null) return;
		trackFirstHelp(GameController.profile.getSelectedProfile().words[20]);
	}
	
	/**
	 * Only the first help-page view per profile is reported.
	 */
	public static void trackHelpPage() {
		if(userId==null) return;
		trackFirstHelpPage(GameController.profile.getSelectedProfile().words[20]);
	}
	
	/**
	 * GameAnalytics receives the full stack trace text, and Flurry the message plus the throwable
	 * under the "handler" id.
	 */
	public static void trackError(Throwable ex) {
		if(userId==null) return;
		GameAnalytics.newErrorEvent(Log.getStackTraceString(ex),GameAnalytics.ERROR_SEVERITY);
		FlurryAgent.onError("handler",ex.getMessage(),ex);
	}
}

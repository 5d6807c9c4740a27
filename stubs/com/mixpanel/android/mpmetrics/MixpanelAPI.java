package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Mixpanel analytics SDK (com.mixpanel.android.mpmetrics.MixpanelAPI), which is
 * not served here. One instance per token keeps in memory the user id, the super properties and
 * the tracked events, and nothing is sent.
 */
public class MixpanelAPI {
	private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

	public final String token;
	public String distinctId = null;
	public final JSONObject superProperties = new JSONObject();
	/** Event names, in order, with their properties at the same index. */
	public final List<String> eventNames = new ArrayList<String>();
	public final List<JSONObject> eventProperties = new ArrayList<JSONObject>();

	private MixpanelAPI(String token) {
		this.token = token;
	}

	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		MixpanelAPI instance = instances.get(token);
		if (instance == null) {
			instance = new MixpanelAPI(token);
			instances.put(token, instance);
		}
		return instance;
	}

	public void identify(String id) {
		distinctId = id;
	}

	/** The given properties are added to those already held. */
	public void registerSuperProperties(JSONObject properties) {
		try {
			for (Iterator<String> keys = properties.keys(); keys.hasNext();) {
				String key = keys.next();
				superProperties.put(key, properties.get(key));
			}
		} catch (JSONException e) {
		}
	}

	/** Nothing is ever sent, so nothing is pending. */
	public void flush() {
	}

	public void track(String name, JSONObject properties) {
		eventNames.add(name);
		eventProperties.add(properties);
	}
}

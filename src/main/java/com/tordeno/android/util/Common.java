/*
 * Static helpers for per-user configuration. They read the user's group list from
 * SecurePreferences, keep the groups named in the app's priority list, and build a settings Bundle
 * from default and group arrays of "key|value" strings. getSettings calls getFilteredGroups, which
 * calls getGroups, so all three depend on the stored "group_list" value. Other helpers parse
 * course entries, hand out view IDs and format relative times.
 */
package com.tordeno.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.tordeno.android.golfer.R;
import com.tordeno.android.location.ApplicationPS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Common {
	static final String TAG = "Common";
	/**
	 * Reads golfer_id from the same SecurePreferences store that getGroups uses.
	 */
	public static String getGolferID (Context ctx) {
		SecurePreferences settings = new SecurePreferences(ctx, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
		return settings.getString("golfer_id");
	}
	
	public static String getClientID (Context ctx) {
		Resources res = ctx.getResources();
		// The client_id string resource is looked up by name, and its id is passed to
		// ApplicationPS together with the key PacesetterClientID.
		return ApplicationPS.getInstance().getStringJ("PacesetterClientID", res.getIdentifier("client_id", "string", ctx.getPackageName()));
	}
	
	/**
	 * Returns the stored pipe-separated group list without its first entry. Example: "x|a|b" gives
	 * [a, b], while an empty string splits to one entry and gives an empty array.
	 */
	public static String[] getGroups (Context ctx) {
		SecurePreferences settings = new SecurePreferences(ctx, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
		String group_string = settings.getString("group_list");
		Log.d(TAG, "Groups String: " + group_string);
		String[] groups;
		try {
			// '|' is a regex metacharacter, so it is escaped; a null stored value throws here and
			// yields an empty array.
			groups = group_string.split("\\|");
		}
		catch (Exception ex) {
			groups = new String[0];
		}
		String[] fields;
		// Drop the first entry of the pipe-separated list
		if (groups.length > 0)
		{
			fields = groups.clone();
			groups = new String[groups.length-1];
			for (int i=1; i < fields.length; i++)
			{
				groups[i - 1] = fields[i];
			}
		}
		return groups;
	}
	
	/**
	 * The result follows the order of the priority list, not the stored order, and keeps only
	 * names found in both lists. Example: priority [a, b, c] and groups [c, a] give [a, c].
	 */
	public static String[] getFilteredGroups (Context ctx) {
		// Intersect the stored groups with the app-configured group priority
		List<String> groups = Arrays.asList(getGroups(ctx));
		List<String> group_priority = Arrays.asList(ApplicationPS.getInstance().getStringArray("PacesetterMenuPriority", R.array.group_priority));
		List<String> filtered_groups_list = new ArrayList<String>();
		Log.d(TAG, "Group Priority: " + group_priority);
		boolean contains_flag;
		for (int i=0; i<group_priority.size(); i++)
		{
			contains_flag = false;
			for (int j=0; j<groups.size(); j++)
			{
				// If match found between groups filter and groups list:
				if (group_priority.get(i).contentEquals(groups.get(j)))
				{
					contains_flag = true;
				}
			}
			// Add group to filtered groups list
			if(contains_flag)
			{
				filtered_groups_list.add(group_priority.get(i));
			}
		}
		return filtered_groups_list.toArray(new String[filtered_groups_list.size()]);
	}
	
	/**
	 * Fills the Bundle in increasing precedence: fixed flags first, then default entries, then
	 * entries for the highest-priority group. Each later put replaces an earlier value with the
	 * same key.
	 */
	public static Bundle getSettings (Context ctx) {
		Resources res = ctx.getResources();
		String[] groups = getFilteredGroups(ctx);
		Bundle group_settings_formatted = new Bundle();
		String group;
		if (groups.length > 0)
		{
			// groups[0] is the highest-priority group because getFilteredGroups keeps priority
			// order.
			group = groups[0];
		}
		else
		{
			group = "default";
		}
		Log.d(TAG, "Group: " + group);

		String[] default_settings = new String[0];
		String[] group_settings;
		
		try
		{
			// Resource ids are looked up by name; for example, group "a" uses the array
			// a_settings.
			default_settings = ApplicationPS.getInstance().getSettingsArray("default", res.getIdentifier("default_settings", "array", ctx.getPackageName()));
			// Get group settings
			group_settings = ApplicationPS.getInstance().getSettingsArray(group, res.getIdentifier(group + "_settings", "array", ctx.getPackageName()));
		}
		catch(Exception ex)
		{
			// The defaults, when they were found, are kept.
			Log.w(TAG, "Group settings not found.");
			group_settings = new String[0];
		}
		group_settings_formatted.putBoolean("fb_enabled", ApplicationPS.getInstance().getBool("FBEnabled", R.bool.fb_enabled));
		group_settings_formatted.putBoolean("IsCCEnabled", ApplicationPS.getInstance().getBool("IsCCEnabled", R.bool.cc_enabled));
		group_settings_formatted.putBoolean("notifications_enabled", ApplicationPS.getInstance().getBool("NotificationsEnabled", R.bool.notifications_enabled));
		group_settings_formatted.putBoolean("zones_enabled", ApplicationPS.getInstance().getBool("ZonesEnabled", R.bool.zones_enabled));
		// An empty default that a settings entry with the key payment_types replaces.
		group_settings_formatted.putString("payment_types", "");
		group_settings_formatted.putBoolean("IsPOPEnabled",ApplicationPS.getInstance().getBool("IsPOPEnabled",R.bool.IsPOPEnabled));
		group_settings_formatted.putBoolean("has_golfing",ApplicationPS.getInstance().getBool("PacesetterShowStartRound",R.bool.has_golfing));
		String setting[];
		for(int i=0; i < default_settings.length; i++)
		{
			// A bare "key", or "key|" (split drops trailing empty strings), stores a single space.
			// "key|TRUE" in any letter case stores boolean true, and "key|42" stores the string
			// "42".
			setting = default_settings[i].split("\\|");
			if(setting.length == 1)
			{
				Log.d(TAG, "Setting:" + setting[0] + " Value: ");
				group_settings_formatted.putString(setting[0], " ");
			}
			else if(setting[1].toLowerCase().contentEquals("true") || setting[1].toLowerCase().contentEquals("false"))
			{
				Log.d(TAG, "Setting:" + setting[0] + " Value:" + Boolean.valueOf(setting[1]));
				group_settings_formatted.putBoolean(setting[0], Boolean.valueOf(setting[1]));
			}
			else
			{
				Log.d(TAG, "Setting:" + setting[0] + " Value:" + setting[1]);
				group_settings_formatted.putString(setting[0],setting[1]);
			}
		}
		
		// Applies the same group_settings once per filtered group, so the outcome equals a single
		// pass. With no filtered groups it runs zero times, so the array loaded for "default" is
		// not applied.
		for(int j = groups.length - 1; j >= 0; j--)
		{
			for(int i=0; i < group_settings.length; i++)
			{
				setting = group_settings[i].split("\\|");
				if(setting.length == 1)
				{
					Log.d(TAG, "Setting:" + setting[0] + " Value: ");
					group_settings_formatted.putString(setting[0], " ");
				}
				else if(setting[1].toLowerCase().contentEquals("true") || setting[1].toLowerCase().contentEquals("false"))
				{
					Log.d(TAG, "Setting:" + setting[0] + " Value:" + Boolean.valueOf(setting[1]));
					group_settings_formatted.putBoolean(setting[0], Boolean.valueOf(setting[1]));
				}
				else
				{
					Log.d(TAG, "Setting:" + setting[0] + " Value:" + setting[1]);
					group_settings_formatted.putString(setting[0], setting[1]);
				}
			}
		}
		
		return group_settings_formatted;
	}
	
	/**
	 * Each course entry is split on '|' into one row of fields. With no entries, a single row
	 * holds the client name and the course id.
	 */
	public static String[][] getCourses (Context ctx) {
		String[] courses = ApplicationPS.getInstance().getCoursesArray();
		String[][] final_courses;
		if (courses.length != 0)
		{
			String[] fields;
			final_courses = new String[courses.length][];
			for (int i=0; i < courses.length; i++)
			{
				fields = courses[i].split("\\|");
				final_courses[i] = new String[fields.length];
				for(int j=0; j < fields.length; j++)
				{
					final_courses[i][j] = fields[j];
				}
			}
		}
		else
		{
			final_courses = new String[1][2];
			final_courses[0][0] = ApplicationPS.getInstance().getStringJ("ClientName", R.string.client_name);
			final_courses[0][1] = ApplicationPS.getInstance().getStringJ("PacesetterCourseID", R.string.course_id);
		}
		return final_courses;
	}
	
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns the current counter value and advances it with compareAndSet, retrying if another
     * thread changed it first. Concurrent callers therefore get distinct values from 1 to
     * 16,777,215 until the counter wraps.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
    
    public static String timeFormatter(int start)
    {
    	return timeFormatter(start, 0);
    }
    /**
     * start is a Unix time in seconds, and range widens the "Right now" window. Example: a start
     * 30 s ago gives "Just now" with range 0; with range 45, delta minus range is -15, so the
     * result is "Right now"; a start 2 hours ago falls through to DateUtils.
     */
    public static String timeFormatter(int start, int range)
    {
		int delta = (int)(System.currentTimeMillis()/1000) - start;
		// Start times later than now also land here whenever range is not negative.
		if(delta - range < 0)
		{
			return "Right now";
		}
		else if(Math.abs(delta)<60)
		{
			if (range == 0)
			{
				return "Just now";
			}
			else
			{
				return "Right now";
			}
		}

		// Multiplying by 1000L computes the millisecond value as a long, since int seconds times
		// 1000 would overflow; a minResolution of 0 sets no minimum unit.
		return (String)DateUtils.getRelativeTimeSpanString(start*1000L, System.currentTimeMillis(), 0);
    }
	
}

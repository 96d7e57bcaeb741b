/*
 * Sets up the app-wide state once per process: it keeps static handles to itself and its context,
 * loads user details, starts Intercom and registers itself for activity lifecycle callbacks. It
 * counts started activities minus stopped ones. When the count reaches zero for a reason other
 * than a configuration change, it disconnects the scanner. When an activity other than
 * MainActivity is created at a count of zero, it recreates the database singletons and sets them
 * up for the user's farm, if the user details are valid. syncDBs starts a sync on each database
 * and then re-initialises Intercom.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.melromex.equitrace.hisa.procedures.db.ProcedureDB;
import com.melromex.equitrace.intercom.IntercomUtils;
import com.melromex.equitrace.logger.EquitraceLogger;
import com.melromex.equitrace.recency.RecencyDB;
import com.melromex.equitrace.repro.db.ReproDB;
import com.melromex.equitrace.repro.terms.TermsDB;
import com.melromex.equitrace.trainer_owners.TrainerOwnersDB;
import com.melromex.equitrace.user_info.database.UserInfoDB;
import com.melromex.equitrace.user_info.database.UserInfoDbCallback;
import com.melromex.scannersdk.ScanService;

public class EquiTrace extends Application implements Application.ActivityLifecycleCallbacks {
	/**
	 * Set in onCreate and null before it; getInstance only returns it.
	 */
	private static EquiTrace instance;
	private static Context context;
	private ScanService scanService;

	/**
	 * Activities started minus activities stopped; zero is read as background.
	 */
	private int activityReferences = 0;
	/**
	 * Comes from the last stopped activity, so a rotation, which stops and recreates the activity,
	 * isn't taken as leaving the app.
	 */
	private boolean isActivityChangingConfigurations = false;

	
	public static synchronized EquiTrace getInstance()  {
		return instance;
	}

	public boolean isInBackground() {
		return activityReferences == 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		EquiTrace.context = getApplicationContext();
		// The scanner service is obtained once here and disconnected in onActivityStopped when no
		// activity remains.
		scanService = ScanService.getInstance(null);
		UserDetails.getInstance().loadData(EquiTrace.context);
		IntercomUtils.initialiseIntercom();
		registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Runs only while no activity is counted, and not after a configuration change;
		// MainActivity is left out of this path.
		if (activityReferences == 0 && !isActivityChangingConfigurations && !(activity instanceof MainActivity) ) {
			// reinitializeDBs runs first, so the getInstance calls that take a context and
			// preferences come before the no-argument getInstance calls in setupUserAndHorseDB.
			reinitializeDBs();
			setupUserAndHorseDB(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Recorded before the count changes, because onActivityCreated and isWakingFromSleep read
		// it later.
		isActivityChangingConfigurations = activity.isChangingConfigurations();
		activityReferences--;
		// Going from activity A to B starts B (count 2) before A stops (count 1), so the scanner
		// stays connected; it disconnects only when the last activity stops outside a
		// configuration change.
		if (activityReferences == 0 && !isActivityChangingConfigurations) {
			scanService.disconnect();
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		activityReferences++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}



	/**
	 * Null until onCreate has run.
	 */
	public static Context getContext() {
		return EquiTrace.context;
	}

	/**
	 * Calls each database's getInstance with this application, and most also with the default
	 * shared preferences; DrugsDB, TrainerOwnersDB and the logger get only the context, and
	 * UserInfoDB gets no arguments.
	 */
	public void reinitializeDBs() {
		HorseDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		ScanDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		NotesDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		DocumentDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		ReproDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		TermsDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		DrugsDB.getInstance(EquiTrace.this);
		HorseDrugDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		WeightDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		HfmDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		RecencyDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		TrainerOwnersDB.getInstance(EquiTrace.this);
		EquitraceLogger.getInstance(EquiTrace.this);
		ProcedureDB.getInstance(EquiTrace.this, PreferenceManager.getDefaultSharedPreferences(EquiTrace.this));
		UserInfoDB.getInstance();
	}

	/**
	 * Reloads user details from the activity, and sets up each database for the farm only when the
	 * details are valid; otherwise it does nothing.
	 */
	public static void setupUserAndHorseDB(Activity a) {
		UserDetails userDetails = UserDetails.getInstance();
		userDetails.loadData(a);
		if (userDetails.isValid()) {
			HorseDB.getInstance().initializeForFarm(userDetails.getFarmCode(), userDetails, null, false);
			// Scans are encrypted with the farm code, so ScanDB needs the farm before any count or sync.
			ScanDB.getInstance().initializeForFarm(userDetails, null, false);
			DocumentDB.getInstance().initializeForFarm(userDetails.getFarmCode(), userDetails, false);
			HorseDrugDB.getInstance().initializeForFarm(userDetails.getFarmCode());
			ReproDB.getInstance().initialiseForFarm(userDetails, false);
			WeightDB.getInstance().initializeForFarm(userDetails, null, false);
			TermsDB.getInstance().initialiseForFarm(userDetails.getFarmCode(), userDetails, false);
			HfmDB.getInstance().initializeForFarm(userDetails, false);
			RecencyDB recencyDB = RecencyDB.getInstance();
			// RecencyDB is checked for null here and in syncDBs, unlike the other databases.
			if (recencyDB != null) {
				recencyDB.initializeForFarm(userDetails);
			}
			TrainerOwnersDB.getInstance().initializeForFarm(userDetails);
			ProcedureDB.getInstance().initializeForFarm(userDetails.getFarmCode(), userDetails,null,false);
			// DrugsDB gets the activity itself, both to fetch the instance and to check for a
			// database update.
			DrugsDB.getInstance(a).checkForDatabaseUpdate(a);
			UserInfoDB.getInstance().initialize(false);

		}
	}

	/**
	 * Starts each database's sync in turn without waiting on the results. Intercom is
	 * re-initialised whether fetching user info succeeds or fails, so it always runs once the
	 * fetch finishes.
	 */
	public static void syncDBs() {
		HorseDB.getInstance().syncHorses(null);
		DocumentDB.getInstance().syncDocuments();
		HorseDrugDB.getInstance().syncRecords(null);
		ReproDB.getInstance().syncRecords();
		WeightDB.getInstance().syncWeights();
		TermsDB.getInstance().syncRecords();
		HfmDB.getInstance().syncData();
		RecencyDB recencyDB = RecencyDB.getInstance();
		if (recencyDB != null) {
			recencyDB.syncRecords();
		}
		ProcedureDB.getInstance().syncRecords(null);
		UserInfoDB.getInstance().fetchUserInfo(new UserInfoDbCallback() {
			@Override
			public void userInfoDbSuccessful() {
				IntercomUtils.initialiseIntercom();
			}
			@Override
			public void userInfoDbFailed() {
				IntercomUtils.initialiseIntercom();
			}
		});
	}

	/**
	 * True while no activity is started and the last stop was not a configuration change. Callers
	 * read it in onCreate, before their own activity is started and counted.
	 */
	public boolean isWakingFromSleep() {
		return activityReferences == 0 && !isActivityChangingConfigurations;
	}
}

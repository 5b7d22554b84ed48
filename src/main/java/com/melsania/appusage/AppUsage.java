/*
 * An Android list screen showing each app's recorded usage, as total time or launch count, read
 * through a database helper held in a static field and shared with three background tasks.
 * onCreate reattaches tasks kept across a configuration change, starts the polling service, opens
 * the database once per process, and starts a first-run or upgrade task when needed. onResume
 * starts a refresh task that loads a cursor off the UI thread, hands it to a SimpleCursorAdapter
 * and writes a summary of the shown period. Until privacy is accepted, a dialog asks for gender
 * and year of birth, unless the check against the Pro package's signature returns SIGNATURE_MATCH.
 * A long click saves the row's fields, which the chosen context action then reads.
 */
package com.melsania.appusage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The static mDbHelper outlives any single instance, so the tasks below reach it directly, while
 * they reach views only through a parent reference that may be null.
 */
public class AppUsage extends ListActivity {

	// Package name for the Pro version
	public static final String PACKAGE_PRO = "com.melsania.appusagepro";

	public static final long POLL_PERIOD = 5000L;

	// Adapter mapping for time
	private static final String[] mAdapterFromTime = new String[] { "icon_uri", "label", "total_time", "percent_time" }; 	
	/**
	 * Matched by position to mAdapterFromTime: icon_uri fills the icon, label the label,
	 * total_time the time text and percent_time the percent text.
	 */
	private static final int mAdapterToTime[] = new int[] { R.id.appIconImageView, R.id.appLabelTextView, R.id.appTimeTextView, R.id.appTimePercentTextView };
	
	// Adapter mapping for launches
	private static final String[] mAdapterFromLaunches = new String[] { "icon_uri", "label", "launches", "percent_launches" }; 	
	/**
	 * Uses the same views as the time mapping, so in launches mode the time text view shows the
	 * launch count.
	 */
	private static final int mAdapterToLaunches[] = new int[] { R.id.appIconImageView, R.id.appLabelTextView, R.id.appTimeTextView, R.id.appTimePercentTextView };

	// The database adapter
	private static UsageDbAdapter mDbHelper = null;
	
	// UI components
	private TextView mModeTextView;
	/**
	 * Shown by each task's onPreExecute and hidden again in onPostExecute or onCancelled.
	 */
	private ProgressBar mLoadProgress;
	
	// Adapter for loading the list
	private SimpleCursorAdapter mCursorAdapter = null;

	// Keep track of the currently clicked item in long click
	private int mLongClickedPos = -1;
	/**
	 * -1 means no long-clicked row is pending; onContextItemSelected ignores the action in that
	 * case and resets the field to -1 after each selection.
	 */
	private long mLongClickedId = -1;
	/**
	 * These three are filled from the cursor row in onCreateContextMenu and read later by
	 * onContextItemSelected.
	 */
	private String mLongClickedPackage = null;
	private boolean mLongClickedStillInstalled = false;
	private boolean mLongClickedSystemApp = false;

	// The current tasks running
	private RetainedTasks mCurTasks;
	/**
	 * Each field keeps the most recent task of its kind and is never cleared when that task ends,
	 * so a finished task may still be reattached and detached.
	 */
	private class RetainedTasks {
		public FirstRunTask mCurFirstRunTask = null;
		public UpgradeTask mUpgradeTask = null;
		public RefreshTask mCurRefreshTask = null;
	}
	
	// Dialog to get user details
	private Dialog mPermissionsDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Get the current task pair if context has changed (rotation)
		mCurTasks = (RetainedTasks)getLastNonConfigurationInstance();
		// Null on a fresh start; after a configuration change, each surviving task is pointed at
		// this new instance so its UI updates land on the live views.
		if (mCurTasks != null) {
			if (mCurTasks.mCurFirstRunTask != null) {
				mCurTasks.mCurFirstRunTask.setParentActivity(this);
			}
			if (mCurTasks.mUpgradeTask != null) {
				mCurTasks.mUpgradeTask.setParentActivity(this);
			}
			if (mCurTasks.mCurRefreshTask != null) {
				mCurTasks.mCurRefreshTask.setParentActivity(this);
			}
		} else {
			mCurTasks = new RetainedTasks();
		}
		
		// requestWindowFeature must run before setContentView, or the window feature request
		// fails.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.app_list);
        
        mModeTextView = (TextView)findViewById(R.id.modeTextView);
        mLoadProgress = (ProgressBar)findViewById(R.id.loadProgress);
        
        // Set up the dialog to check for user details
        setUpPermissionsDialog();
        
        // Launch the poll service if not already active
        Intent serviceIntent = new Intent(this, AppPollService.class);
        serviceIntent.setAction(AppPollService.ACTION_START);
		AppPollService.acquireStaticLock(this);
		startService(serviceIntent);

		// Open the database
		if (mDbHelper == null) {
			// Built from the application context, so this long-lived static helper keeps no
			// reference to a destroyed activity.
			mDbHelper = new UsageDbAdapter(getApplicationContext());
			try {
				mDbHelper.open();
			}
			catch (SQLiteException e) {
				// Not kept unopened, so the next start tries again
				mDbHelper = null;
				// Rethrown so onCreate fails rather than continuing with no database.
				throw e;
			}
		}
		
		// If this is the first run, add all the apps
		if (mDbHelper.getFirstRun()) {
			// While the first-run flag is set, onResume skips refreshing; this task clears the
			// flag and starts the refresh itself when it finishes.
			mCurTasks.mCurFirstRunTask = new FirstRunTask(this);
			mCurTasks.mCurFirstRunTask.execute();
		}		
		
		// Check if the user needs to be upgraded
		int thisVersion = 1;
		// If the version lookup fails, thisVersion stays 1.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			thisVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) { }
		catch (Resources.NotFoundException e) { }
		// Any difference, higher or lower, runs the upgrade task; the stored version is only
		// updated when that task finishes.
		if (mDbHelper.getAppUsageVersion() != thisVersion) {
			mCurTasks.mUpgradeTask = new UpgradeTask(this, mDbHelper.getAppUsageVersion(), thisVersion);
			mCurTasks.mUpgradeTask.execute();
		}

		// Register the list view for long click
		registerForContextMenu(getListView());
	}

	/**
	 * The returned RetainedTasks is what getLastNonConfigurationInstance hands to the next onCreate.
	 * That is how running tasks survive rotation.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mCurTasks;
	}
	
	/**
	 * The dialog is built once per activity instance. Position 0 of each spinner counts as no
	 * choice, and the accept handler below relies on that.
	 */
	private void setUpPermissionsDialog() {
		mPermissionsDialog = new Dialog(this);
		mPermissionsDialog.setContentView(R.layout.dialog_user_info);
		mPermissionsDialog.setTitle(R.string.permission_title);
		
		// Set the genders
        Spinner genderSpinner = (Spinner)mPermissionsDialog.findViewById(R.id.genderSpinner);
        genderSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_single_line, getResources().getStringArray(R.array.genders)));

        // Set the age array
        Spinner yearOfBirthSpinner = (Spinner)mPermissionsDialog.findViewById(R.id.yearOfBirthSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_single_line, new ArrayList<String>());
        yearOfBirthSpinner.setAdapter(adapter);
        
        adapter.add("");
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC")); 
        int curYear = cal.get(GregorianCalendar.YEAR);
        // For a current year Y the list becomes "", Y, Y-1, ... down to 1901, so position 0 is the
        // blank entry and position 1 is the current year.
        for (int i=curYear;i>1900;i--) {
        	adapter.add(Integer.toString(i));
        }
        
        // Accept button listener
        Button acceptButton = (Button)mPermissionsDialog.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spinner genderSpinner = (Spinner)mPermissionsDialog.findViewById(R.id.genderSpinner);
				Spinner yearOfBirthSpinner = (Spinner)mPermissionsDialog.findViewById(R.id.yearOfBirthSpinner);
				// Gender is checked first; performClick opens the unset spinner, so the dialog
				// stays open until both have a real choice.
				if ((genderSpinner.getSelectedItemId() == -1) || (genderSpinner.getSelectedItemPosition() == 0)) {
					genderSpinner.performClick();
				}
				else if ((yearOfBirthSpinner.getSelectedItemId() == -1) || (yearOfBirthSpinner.getSelectedItemPosition() == 0)) {
					yearOfBirthSpinner.performClick();
				}
				else {
					// Gender, year of birth and privacy acceptance are stored only when both
					// selections are non-null; otherwise the dialog closes with nothing saved.
					mPermissionsDialog.dismiss();
					if ((genderSpinner.getSelectedItem() != null) && (yearOfBirthSpinner.getSelectedItem() != null)) {
						mDbHelper.setGender(genderSpinner.getSelectedItem().toString());
						mDbHelper.setYob(yearOfBirthSpinner.getSelectedItem().toString());
						mDbHelper.setPrivacyAccepted(true);
					}
				}
			}
        });
        
        // Opt out button listener
        Button optOutButton = (Button)mPermissionsDialog.findViewById(R.id.optOutButton);
        optOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				// Any exception from startActivity, not only a missing activity, ends in the
				// no-market toast.
				marketLaunch.setData(Uri.parse("https://market.android.com/details?id=" + PACKAGE_PRO));
				try {
					startActivity(marketLaunch);
				}
				catch (Exception ex) {
					Toast.makeText(AppUsage.this, R.string.no_market, Toast.LENGTH_LONG).show();
				}
			}
		});
        
        // Cancel quits unless privacy has been accepted
        mPermissionsDialog.setOnCancelListener(new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling closes the whole activity unless privacy was accepted earlier.
				if (!mDbHelper.getPrivacyAccepted()) {
					finish();
				}
			}
        });
	}
	
	/**
	 * The previous refresh task is not cancelled; it keeps running with its own parent reference
	 * and may still update the list when it finishes.
	 */
	private void startRefresh() {
		mCurTasks.mCurRefreshTask = new RefreshTask(this);
		mCurTasks.mCurRefreshTask.execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// During first run the list is loaded by FirstRunTask instead.
		if (!mDbHelper.getFirstRun()) {
			startRefresh();
		}
		
		// Any result other than SIGNATURE_MATCH, including the Pro package not being installed,
		// counts as the free version.
		int sigMatch = getPackageManager().checkSignatures(getPackageName(), PACKAGE_PRO);
		
		// If this is the free version and we don't have privacy accepted yet
		if ((sigMatch != PackageManager.SIGNATURE_MATCH) && (!mDbHelper.getPrivacyAccepted())) {
			showPermissionsDialog();
		}
	}
	
	private void showPermissionsDialog() {
		// onResume runs on every return to the screen, so this guard keeps the dialog from being
		// shown twice.
		if (!mPermissionsDialog.isShowing()) {
			mPermissionsDialog.show();
		}
	}
	
	/**
	 * Detaching stops tasks from touching this instance's views after destruction; on rotation the
	 * next onCreate reattaches them.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mCurTasks.mCurFirstRunTask != null) {
			mCurTasks.mCurFirstRunTask.setParentActivity(null);
		}
		if (mCurTasks.mUpgradeTask != null) {
			mCurTasks.mUpgradeTask.setParentActivity(null);
		}
		if (mCurTasks.mCurRefreshTask != null) {
			mCurTasks.mCurRefreshTask.setParentActivity(null);
		}
		// The next activity (after rotation) shows its own dialog
		mPermissionsDialog.dismiss();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_options_menu, menu);	
		
	    return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for each item handled here; the default branch lets the superclass decide.
		boolean defaultReturn = true;
		
		// Handle menu item selection
		switch (item.getItemId()) {
			case R.id.options_settings:
			// Settings
			Intent prefIntent = new Intent(this, Preferences.class);
	    	startActivity(prefIntent);
			break;
			
		case R.id.options_refresh:
			// Refresh
			startRefresh();
			break;
			
		case R.id.options_unhide:
			// Unhide
			mDbHelper.unhideAll();
			// The list is reloaded so newly unhidden apps appear.
			startRefresh();
			break;
			
		case R.id.options_clear:
			// Clear
	    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        switch (which){
	    	        case DialogInterface.BUTTON_POSITIVE:
	    	        	// Runs only on the positive button; the negative button does nothing.
	    	        	mDbHelper.resetDatabase();
	    				startRefresh();
	    	            break;
	    	        case DialogInterface.BUTTON_NEGATIVE:
	    	            break;
	    	        }
	    	    }
	    	};
	    	new AlertDialog.Builder(this)
	    	    .setMessage(R.string.warn_clear)
	    	    .setPositiveButton(R.string.yes, dialogClickListener)
	    	    .setNegativeButton(R.string.no, dialogClickListener)
	    	    .show();
			break;
			
		case R.id.options_about:			
			// About
			AlertDialog aboutDialog = new AlertDialog.Builder(this)
															.setTitle(R.string.about_title)
															.setMessage(R.string.about_message)
															.setNeutralButton(android.R.string.ok, null)
															.create();
			aboutDialog.show();
			break;
			
		default :
			defaultReturn = super.onOptionsItemSelected(item);
		}
	
		return defaultReturn;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// App details on click, except for the first row
		if (id > 1) {
			Intent appInfoIntent = new Intent(this, AppInfo.class);
			appInfoIntent.putExtra(AppInfo.EXTRA_ROWID, id);
			startActivity(appInfoIntent);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		// Any other menu info type leaves no menu and no long-click state.
		try {
			 info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
		catch (ClassCastException e) {
			return;
		}
		mLongClickedPos = info.position;
		
		// Get the cursor for the selected item
		Cursor cursor = (Cursor)getListAdapter().getItem(mLongClickedPos);
		// Rows are read by column name; each column must be in the cursor returned by
		// getPreferencedUsage.
		if (cursor != null) {
			mLongClickedId = cursor.getLong(cursor.getColumnIndex("_id"));
			mLongClickedPackage = cursor.getString(cursor.getColumnIndex("app"));
			// A null uninstalled column means the app is still installed.
			mLongClickedStillInstalled = cursor.isNull(cursor.getColumnIndex("uninstalled"));
			mLongClickedSystemApp = (cursor.getInt(cursor.getColumnIndex("system_app")) == 1);
			
			// Row id 1 gets no menu, though its fields above are still stored.
			if (mLongClickedId != 1) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.list_context_menu, menu);	

				MenuItem faveMenuItem = menu.findItem(R.id.faveMenuItem);
				// The checkmark mirrors the favourite column, where 1 means a favourite.
				faveMenuItem.setChecked(cursor.getInt(cursor.getColumnIndex("favourite")) == 1);
				
				// Set the menu title
				menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("label")));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// true means the item was not handled here and goes to the superclass.
		boolean defaultReturn = false;
		if (mLongClickedId != -1) {
			// Handle menu item selection
			switch (item.getItemId()) {
				case R.id.faveMenuItem:
				// Toggle fave
				mDbHelper.toggleAppFave(mLongClickedId);
				break;
				
			case R.id.hideMenuItem:
				// Hide the item
				mDbHelper.hideApp(mLongClickedId);
				break;
				
			case R.id.launchMenuItem:
				// Uninstalled apps cannot be launched
				if (!mLongClickedStillInstalled) {
					Toast t = Toast.makeText(getApplicationContext(), R.string.launch_uninstalled, Toast.LENGTH_SHORT);
					t.show();
				}
				else {
					// Package manager used to launch
					PackageManager pm = getPackageManager();
					boolean success = false;
					
					// Launch intent used
					Intent launchIntent = pm.getLaunchIntentForPackage(mLongClickedPackage);
					// getLaunchIntentForPackage returns null for a package with no launchable
					// activity, which leads to the failure toast.
					if (launchIntent != null) {
						try {
							startActivity(launchIntent);
							success = true;
						}
						catch (ActivityNotFoundException e) {
						}
					}
					
					// Warn that it failed
					if (!success) {
						Toast t = Toast.makeText(getApplicationContext(), R.string.launch_failed, Toast.LENGTH_SHORT);
						t.show();
					}
				}
				break;
			
			case R.id.uninstallMenuItem:
				// Uninstalled apps cannot be uninstalled again
				if (!mLongClickedStillInstalled) {
					Toast t = Toast.makeText(getApplicationContext(), R.string.uninstall_uninstalled, Toast.LENGTH_SHORT);
					t.show();
				}
				else {
					// Double check for system apps
					if (mLongClickedSystemApp) {
				    	// The listener reads mLongClickedPackage when the button is tapped, not
				    	// when the dialog is built.
				    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    	    @Override
				    	    public void onClick(DialogInterface dialog, int which) {
				    	        switch (which){
				    	        case DialogInterface.BUTTON_POSITIVE:
									// ACTION_DELETE with a package: URI asks the system to
									// uninstall that package.
									Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", mLongClickedPackage, null));
									startActivity(uninstallIntent);
				    	            break;
				    	        case DialogInterface.BUTTON_NEGATIVE:
				    	            break;
				    	        }
				    	    }
				    	};
						new AlertDialog.Builder(this)
				    	    .setMessage(R.string.uninstall_system)
				    	    .setPositiveButton(R.string.yes, dialogClickListener)
				    	    .setNegativeButton(R.string.no, dialogClickListener)
				    	    .show();
					}
					else {
						Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", mLongClickedPackage, null));
						startActivity(uninstallIntent);
					}
				}
				break;
			
			default :
				defaultReturn = true;
			}
		}
		else {
			defaultReturn = true;
		}
		// Cleared so a later selection without a new long click is not applied to this row.
		mLongClickedId = -1;

		// Refresh as the hidden list may have changed
		startRefresh();
		
		// If default, do the super
		return !defaultReturn ? true : super.onContextItemSelected(item);
	}

	/**
	 * changeCursor(null) closes the adapter's current cursor; the next onResume loads a new one.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// close any cursor
		if (mCursorAdapter != null) {
			mCursorAdapter.changeCursor(null);
		}
	}

	// Task for loading app list
	private static class RefreshTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Null once the activity is destroyed; every UI step checks it first.
		 */
		private AppUsage mCurParentActivity;
		// This task's own cursor, so overlapping refreshes don't swap them
		private Cursor mCursor = null;
		
		public RefreshTask(AppUsage parent) {
			setParentActivity(parent);
		}

		public void setParentActivity(AppUsage parent) {
			mCurParentActivity = parent;
		}

		@Override
		protected void onPreExecute() {
			// Progress is shown only when attached; the background load runs either way.
			if (mCurParentActivity != null) {
				// Show progress
				mCurParentActivity.mLoadProgress.setVisibility(View.VISIBLE);
				mCurParentActivity.mModeTextView.setText(R.string.loading);
				mCurParentActivity.setProgressBarIndeterminateVisibility(true);
			}
			
			super.onPreExecute();
		}

		@Override
		protected synchronized Void doInBackground(Void... params) {
			// Get the cursor
			Cursor c = mDbHelper.getPreferencedUsage();
			
			// When detached, the cursor is closed at once, since no adapter will take it.
			if (mCurParentActivity != null) {
				// Pass it back for adding to adapter
				mCursor = c;
			}
			else {
				// Just close it as it is no use now
				c.close();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The detached branch below closes the cursor instead, so each loaded cursor ends up
			// in an adapter or closed.
			if (mCurParentActivity != null) {
				// Remove progress
				mCurParentActivity.mLoadProgress.setVisibility(View.GONE);
				mCurParentActivity.setProgressBarIndeterminateVisibility(false);
				
				// If adapter is null, create it
				if (mCurParentActivity.mCursorAdapter == null) {
					// Created with no cursor and the time columns; the branch below sets the real
					// cursor and columns.
					mCurParentActivity.mCursorAdapter = new SimpleCursorAdapter(mCurParentActivity, R.layout.app_row, null, mAdapterFromTime, mAdapterToTime);
					mCurParentActivity.setListAdapter(mCurParentActivity.mCursorAdapter);
				}
				
				// If showing time
				if (mDbHelper.getShowingTime()) {
					// Set up the adapter for time
					mCurParentActivity.mCursorAdapter.changeCursorAndColumns(mCursor, mAdapterFromTime, mAdapterToTime);
				}
				// Otherwise, showing launches
				else {
					// Set up the adapter for launches
					mCurParentActivity.mCursorAdapter.changeCursorAndColumns(mCursor, mAdapterFromLaunches, mAdapterToLaunches);
				}
				
				// Chosen from three cases, for favourites or for all apps: no start date uses the
				// now-start array and sets the start to now; a specified period with no end uses a
				// single now-end string and sets the end to now; any other case uses the regular
				// array. The arrays are indexed by showingPeriod, so each needs an entry for every
				// period value.
				String formatString; // General mode format string
				Date startDate = mDbHelper.getPeriodStart();
				Date endDate = mDbHelper.getPeriodEnd();
				// For PERIOD_SINCE_INSTALL the stored start is replaced by the first-run date just
				// below.
				int showingPeriod = mDbHelper.getShowingPeriod();
				// Since install, the start is the first run date. The stored period start is
				// ignored.
				if (showingPeriod == UsageDbAdapter.PERIOD_SINCE_INSTALL) {
					// If showing all, start from the first run date
					startDate = mDbHelper.getFirstRunDate();
				}
				if (mDbHelper.getFavesOnly()) {
					if (startDate == null) {
						formatString = mCurParentActivity.getResources().getStringArray(R.array.mode_faves_now_start_format)[showingPeriod];
						startDate = new Date();
					}					
					else if ((endDate == null) && (showingPeriod == UsageDbAdapter.PERIOD_SPECIFY)) {
						formatString = mCurParentActivity.getResources().getString(R.string.mode_faves_now_end_format);
						endDate = new Date();
					}
					else { 		
						formatString = mCurParentActivity.getResources().getStringArray(R.array.mode_faves_format)[showingPeriod];
					}
				}
				else {
					if (startDate == null) {
						formatString = mCurParentActivity.getResources().getStringArray(R.array.mode_now_start_format)[showingPeriod];
						startDate = new Date();
					}					
					else if ((endDate == null) && (showingPeriod == UsageDbAdapter.PERIOD_SPECIFY)) {
						formatString = mCurParentActivity.getResources().getString(R.string.mode_now_end_format);
						endDate = new Date();
					}
					else { 		
						formatString = mCurParentActivity.getResources().getStringArray(R.array.mode_format)[showingPeriod];
					}
				}
				
				// Default the end date to now
				if (endDate == null) {
					// Reached when a period other than PERIOD_SPECIFY has no end date.
					endDate = new Date();
				}
				// Short date style in the device locale, but shown in UTC so the printed day
				// matches the stored one.
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
				// Periods and their stored dates are UTC days
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Start is always the first format argument and end the second; a format string
				// may use either or both.
				mCurParentActivity.mModeTextView.setText(String.format(formatString, dateFormat.format(startDate), dateFormat.format(endDate)));  
			}
			else if (mCursor != null) {
				// The activity detached after the cursor was handed over
				mCursor.close();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// Only the progress indicators are hidden; the loading text stays.
			if (mCurParentActivity != null) {
				// Remove progress
				mCurParentActivity.mLoadProgress.setVisibility(View.GONE);
				mCurParentActivity.setProgressBarIndeterminateVisibility(false);
			}
			super.onCancelled();
		}
	}

	// Task for upgrading
	private static class UpgradeTask extends AsyncTask<Void, Integer, Void> {
		private AppUsage mCurParentActivity;
		private int mOldVersion;
		private int mNewVersion;
		
		public UpgradeTask(AppUsage parent, int oldVersion, int newVersion) {
			setParentActivity(parent);
			mOldVersion = oldVersion;
			mNewVersion = newVersion;
		}

		public void setParentActivity(AppUsage parent) {
			mCurParentActivity = parent;
		}

		/**
		 * Runs the same label update whatever the old and new versions are.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			mDbHelper.updateTotalLabels();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Stored on the UI thread after the background work; if the process ends first, the
			// versions still differ and the next onCreate runs the upgrade again.
			mDbHelper.setAppUsageVersion(mNewVersion);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// Task for first run
	private static class FirstRunTask extends AsyncTask<Void, Integer, Void> {
		private AppUsage mCurParentActivity;
		/**
		 * Read on the UI thread in onPreExecute, and only when attached; it stays null otherwise.
		 */
		private String mAndroidId = null;

		public FirstRunTask(AppUsage parent) {
			setParentActivity(parent);
		}

		public void setParentActivity(AppUsage parent) {
			mCurParentActivity = parent;
		}

		@Override
		protected void onPreExecute() {
			// The Android ID is read here on the UI thread, before doInBackground starts.
			if (mCurParentActivity != null) {
				// Show progress
				mCurParentActivity.mLoadProgress.setVisibility(View.VISIBLE);
				mCurParentActivity.mModeTextView.setText(R.string.loading_firsttime);
				mCurParentActivity.setProgressBarIndeterminateVisibility(true);
			
				// Get the Android ID
				mAndroidId =  Settings.Secure.getString(mCurParentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Fall back if there is no Android ID
			if (mAndroidId == null) {
				// A missing ID uses this fixed fallback, so every such device gets the same high
				// half of the UUID below.
				mAndroidId = "(null)";
			}

			// Generate a random UUID from the Android id
			SecureRandom r = new SecureRandom();
			// The int hashCode is widened to long for the high 64 bits, so a negative hash fills
			// the upper 32 bits with ones; the low 64 bits come from SecureRandom.
			UUID uniqueId = new UUID(mAndroidId.hashCode(), r.nextLong());
			mDbHelper.setUniqueId(uniqueId.toString());
			
			// Add the current app list
			mDbHelper.firstRun();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mCurParentActivity != null) {
				// Remove progress
				mCurParentActivity.mLoadProgress.setVisibility(View.GONE);
				mCurParentActivity.setProgressBarIndeterminateVisibility(false);
			}
			// Cleared even when detached, so the next onCreate does not start another first run.
			mDbHelper.setFirstRun(false);

			if (mCurParentActivity != null) {
				// Need to re-load the list
				mCurParentActivity.startRefresh();
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// The first-run flag is not cleared on cancel, so the next onCreate starts the first
			// run again.
			if (mCurParentActivity != null) {
				// Remove progress
				mCurParentActivity.mLoadProgress.setVisibility(View.GONE);
				mCurParentActivity.setProgressBarIndeterminateVisibility(false);
			}
			super.onCancelled();
		}
	}
}

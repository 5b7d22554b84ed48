package com.melsania.appusage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

/**
 * Detail screen for one app row of the usage database. All shown values are reloaded in onResume,
 * and the checkboxes write straight back to the database.
 */
public class AppInfo extends Activity implements View.OnClickListener {
  private static final String PACKAGE_DETAILS_SCHEME = "package";
  private static final String PACKAGE_DETAILS_APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
  private static final String PACKAGE_DETAILS_APP_PKG_NAME_22 = "pkg";
  private static final String PACKAGE_DETAILS_APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails"; 
  private static final String PACKAGE_DETAILS_APP_DETAILS_PACKAGE_NAME = "com.android.settings";
  
  public static final String EXTRA_ROWID = "row_id";

  private UsageDbAdapter mDbHelper;

  private long mRowId;
  
  private ImageView mIconImageView;
  
  private TextView mLabelTextView;

  private TextView mVersionTextView;
  
  private TextView mPackageTextView;
  
  private TextView mSystemAppTextView;
  
  private TextView mInstalledTextView;
  
  private TextView mUninstalledTextView;
  
  private TextView mFirstLaunchTextView;
  
  private TextView mLastLaunchTextView;
  
  private TextView mTotalLaunchesTextView;
  
  private TextView mTotalTimeTextView;
  
  private CheckBox mHideCheckBox;
  
  private CheckBox mFaveCheckBox;
  
  private Button mUninstallButton;
  
  private Button mSettingsButton;
  
  private Button mLaunchButton;
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.app_info);

    mDbHelper = new UsageDbAdapter(getApplicationContext());
    // If open fails the error is swallowed so the screen still opens.
    try {
      mDbHelper.open();
    } catch (SQLiteException e) {
      // we just won't be able to get extra information
    }
    
    // If the caller gives no row id, row 2 is shown.
    mRowId = getIntent().getLongExtra(EXTRA_ROWID, 2);

    mIconImageView = (ImageView) findViewById(R.id.appInfoIconImageView);
    mLabelTextView = (TextView) findViewById(R.id.appInfoLabelTextView);
    mVersionTextView = (TextView) findViewById(R.id.appInfoVersionTextView);
    mPackageTextView = (TextView) findViewById(R.id.appInfoPackageTextView);
    mSystemAppTextView = (TextView) findViewById(R.id.appInfoSystemAppTextView);
    mInstalledTextView = (TextView) findViewById(R.id.appInfoInstalledTextView);
    mUninstalledTextView = (TextView) findViewById(R.id.appInfoUninstalledTextView);
    mFirstLaunchTextView = (TextView) findViewById(R.id.appInfoFirstLaunchTextView);
    mLastLaunchTextView = (TextView) findViewById(R.id.appInfoLastLaunchTextView);
    mTotalLaunchesTextView = (TextView) findViewById(R.id.appInfoTotalLaunchesTextView);
    mTotalTimeTextView = (TextView) findViewById(R.id.appInfoTotalTimeTextView);
    mHideCheckBox = (CheckBox) findViewById(R.id.appInfoHiddenCheckBox);
    mFaveCheckBox = (CheckBox) findViewById(R.id.appInfoFaveCheckBox);
    mUninstallButton = (Button) findViewById(R.id.appInfoUninstallButton);
    mSettingsButton = (Button) findViewById(R.id.appInfoSettingsButton);
    mLaunchButton = (Button) findViewById(R.id.appInfoLaunchButton);

    mHideCheckBox.setOnClickListener(this);
    mFaveCheckBox.setOnClickListener(this);
    mUninstallButton.setOnClickListener(this);
    mSettingsButton.setOnClickListener(this);
    mLaunchButton.setOnClickListener(this);
  }
  
  /**
   * Everything is read here rather than in onCreate, so returning from the uninstall, settings or
   * launched app shows fresh data.
   */
  protected void onResume() {
    super.onResume();
    
    // The icon file is "app-" in the app's files directory with the row id appended, e.g. row 42
    // gives ".../app-42".
    String iconLocation = Uri.fromFile(getFileStreamPath(UsageDbAdapter.ICON_FILENAME_PREFIX)).getPath() + mRowId;
    Uri iconFile = Uri.parse(iconLocation);
    mIconImageView.setImageURI(iconFile);
    
    mLabelTextView.setText(mDbHelper.getLabel(mRowId));
    
    mVersionTextView.setText(mDbHelper.getVersionString(mRowId));
    
    mPackageTextView.setText(mDbHelper.getPackage(mRowId));
    
    if (mDbHelper.isSystemApp(mRowId)) {
      mSystemAppTextView.setVisibility(View.VISIBLE);
    } else {
      mSystemAppTextView.setVisibility(View.GONE);
    }
    
    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
        DateFormat.MEDIUM);
    String format = getResources().getString(R.string.installed_date);
    mInstalledTextView.setText(String.format(format, df
        .format(mDbHelper.getInstallDate(mRowId))));

    // A null uninstall date means the app is still installed.
    Date uninstallDate = mDbHelper.getUninstallDate(mRowId);
    if (uninstallDate != null) {
      format = getResources().getString(R.string.uninstalled_date);
      mUninstalledTextView.setText(String.format(format, df
          .format(uninstallDate)));
    } else {
      mUninstalledTextView.setText(getResources().getString(
          R.string.not_uninstalled));
    }

    // Launch dates are null for an app never launched, and the line is then hidden.
    Date firstLaunch = mDbHelper.getFirstLaunch(mRowId);
    if (firstLaunch != null) {
      format = getResources().getString(R.string.first_launch);
      mFirstLaunchTextView.setText(String.format(format, df.format(firstLaunch)));
      mFirstLaunchTextView.setVisibility(View.VISIBLE);
    } else {
      mFirstLaunchTextView.setVisibility(View.GONE);
    }

    Date lastLaunch = mDbHelper.getLastLaunch(mRowId);
    if (lastLaunch != null) {
      format = getResources().getString(R.string.last_launch);
      mLastLaunchTextView.setText(String.format(format, df.format(lastLaunch)));
      mLastLaunchTextView.setVisibility(View.VISIBLE);
    } else {
      mLastLaunchTextView.setVisibility(View.GONE);
    }

    format = getResources().getString(R.string.total_launches);
    mTotalLaunchesTextView.setText(String.format(format, mDbHelper.getTotalLaunches(mRowId)));

    long totalTime = mDbHelper.getTotalTime(mRowId);
    
    String totalTimeString = "";
    
    // days (24hrs)
    if (totalTime > 86400000) {
      totalTimeString += totalTime / 86400000;
      totalTimeString += getString(R.string.day);
      totalTimeString += (totalTime % 86400000) / 3600000;
      totalTimeString += getString(R.string.hour);
    }
    // hours (60mins)
    else if (totalTime > 3600000) {
      // E.g. 5430000 ms gives 1 hour 30 minutes; the remaining 30.5 minutes are truncated, not
      // rounded.
      totalTimeString += totalTime / 3600000;
      totalTimeString += getString(R.string.hour);
      totalTimeString += (totalTime % 3600000) / 60000;
      totalTimeString += getString(R.string.minute);
    }
    // minutes
    else if (totalTime > 60000) {
      totalTimeString += totalTime / 60000;
      totalTimeString += getString(R.string.minute);
      totalTimeString += (totalTime % 60000) / 1000;
      totalTimeString += getString(R.string.second);
    }
    // seconds
    else {
      // Zero and anything under 1000 ms show as 0 seconds.
      totalTimeString += totalTime / 1000;
      totalTimeString += getString(R.string.second);
    }
    format = getResources().getString(R.string.total_time);
    mTotalTimeTextView.setText(String.format(format, totalTimeString));

    // The checkbox flips itself on click while onClick toggles the database. Setting both from the
    // database here keeps the two in step.
    mFaveCheckBox.setChecked(mDbHelper.isFave(mRowId));
    mHideCheckBox.setChecked(mDbHelper.isHidden(mRowId));
  }

  protected void onDestroy() {
    mDbHelper.close();
    super.onDestroy();
  }

  public void onClick(View v) {
    // user changed settings
    if (v == mHideCheckBox) {
      mDbHelper.toggleAppHidden(mRowId);
    } else if (v == mFaveCheckBox) {
      mDbHelper.toggleAppFave(mRowId);
    }
    // uninstall button
    else if (v == mUninstallButton) {
      // start uninstall intent
      if (mDbHelper.getUninstallDate(mRowId) != null) {
        Toast t = Toast.makeText(getApplicationContext(),
            R.string.uninstall_uninstalled, Toast.LENGTH_SHORT);
        t.show();
      } else if (mSystemAppTextView.getVisibility() == View.VISIBLE) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Yes button clicked
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri
                    .fromParts("package", mPackageTextView.getText()
                        .toString(), null));
                startActivity(uninstallIntent);
                break;
            }
          }
        };
        new AlertDialog.Builder(this).setMessage(R.string.uninstall_system)
            .setPositiveButton(R.string.yes, dialogClickListener)
            .setNegativeButton(R.string.no, dialogClickListener).show();
      } else {
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.fromParts(
            "package", mPackageTextView.getText().toString(), null));
        startActivity(uninstallIntent);
      }
    }
    // settings button
    else if (v == mSettingsButton) {
      // open settings
      if (mDbHelper.getUninstallDate(mRowId) != null) {
        Toast t = Toast.makeText(getApplicationContext(),
            R.string.settings_uninstalled, Toast.LENGTH_SHORT);
        t.show();
      } else {
        // The package name comes from the text view, so it is whatever the database returned at
        // the last resume.
        AppInfo.showInstalledAppDetails(this, mPackageTextView.getText()
            .toString());
      }
    }
    // launch button
    else if (v == mLaunchButton) {
      // start app
      if (mDbHelper.getUninstallDate(mRowId) != null) {
        Toast t = Toast.makeText(getApplicationContext(),
            R.string.launch_uninstalled, Toast.LENGTH_SHORT);
        t.show();
      } else {
        PackageManager pm = getPackageManager();
        // Apps with no launcher entry give a null intent. That case and a failed start both end in
        // the launch_failed toast.
        Intent launchIntent = pm.getLaunchIntentForPackage(mPackageTextView
            .getText().toString());
        boolean launched = false;
        if (launchIntent != null) {
          try {
            startActivity(launchIntent);
            launched = true;
          } catch (ActivityNotFoundException e) {
          }
        }
        if (!launched) {
          Toast t = Toast.makeText(getApplicationContext(),
              R.string.launch_failed, Toast.LENGTH_SHORT);
          t.show();
        }
      }
    }

  }
  
    /**
     * From API 9 the public details action with a package URI is used. Older levels open the
     * settings class directly and pass the package as an extra.
     */
    public static void showInstalledAppDetails(Context context, String packageName) {
        Intent intent = new Intent();
        // Build.VERSION.SDK is a string, so it is parsed rather than read as SDK_INT.
        int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
        if (SDK_INT >= 9) {
  		    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
  		    Uri uri = Uri.fromParts(PACKAGE_DETAILS_SCHEME, packageName, null);
  		    intent.setData(uri);
  	    } else {
            // the extra key for the package name differs between API 8 and older levels
            final String appPkgName = (SDK_INT == 8 ? PACKAGE_DETAILS_APP_PKG_NAME_22 : PACKAGE_DETAILS_APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(PACKAGE_DETAILS_APP_DETAILS_PACKAGE_NAME, PACKAGE_DETAILS_APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, packageName);
        }                      
        context.startActivity(intent);
    }
}

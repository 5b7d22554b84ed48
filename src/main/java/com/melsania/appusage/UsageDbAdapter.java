/*
 * Keeps per-app and per-activity foreground time and launch counts in a SQLite database, plus a
 * preferences table and one icon file per app. recordAppInUse is given the component now in front
 * and compares it with the single current_app row. On a change, it credits the elapsed time to the
 * previous component, split at UTC midnights into day, week and month rows and added whole to a
 * since-install row. getPreferencedUsage turns the stored preferences into a table and date range
 * for getAppUsage, which returns one row per listed app plus a total row drawn from apps rowid 1.
 * All adapters share one static connection counted by open and close, so methods that use it need
 * open() first; the constructor fills the statement list the helper runs on creation.
 */
package com.melsania.appusage;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class UsageDbAdapter {
    /**
     * Column names used in the schema and as aliases in the cursor from getAppUsage; icon_uri,
     * _id, total_time_s and both percent names appear only as result aliases, never as stored
     * columns.
     */
    public static final String KEY_ICONURI = "icon_uri";
    public static final String KEY_LABEL = "label";
    public static final String KEY_CLASS = "class";
    public static final String KEY_APP = "app";
    public static final String KEY_ACTIVITY = "activity";
    public static final String KEY_VERSIONTEXT = "version_text";
    public static final String KEY_PREFKEY = "pref_key";
    public static final String KEY_PREFVALUE = "pref_value";

    /**
     * In apps and activities the rowid column is declared as an integer primary key, so it is
     * SQLite's rowid under its own name; the four period tables and current_app do not declare it
     * and are addressed through SQLite's implicit rowid.
     */
    public static final String KEY_ROWID = "rowid";
    public static final String KEY_TOTALTIME = "total_time";
    public static final String KEY_TOTALTIME_S = "total_time_s";
    public static final String KEY_PERCENTTIME = "percent_time";
    public static final String KEY_LAUNCHES = "launches";
    public static final String KEY_PERCENTLAUNCHES = "percent_launches";
    public static final String KEY_ID = "_id";
    public static final String KEY_FIRSTLAUNCH = "first_launch";
    public static final String KEY_LASTLAUNCH = "last_launch";
    public static final String KEY_PERIODSTART = "period_start";
    public static final String KEY_VERSION = "version";
    public static final String KEY_INSTALLED = "installed";
    public static final String KEY_UNINSTALLED = "uninstalled";
    public static final String KEY_FAVOURITE = "favourite";
    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_SYSTEM = "system_app";
    public static final String KEY_TIMEZONE = "timezone";
    public static final String KEY_TIME_SET = "time_set";
    /**
     * Keys of rows in the preferences table. Every value lands in a text column, so the typed
     * getPref and setPref overloads convert to and from text; period_start here names a preference
     * row and is unrelated to the column of the same name.
     */
    private static final String PREFKEY_PERIOD = "period";
    private static final String PREFKEY_TIME_LAUNCHES = "time_or_launches";
    private static final String PREFKEY_PRIVACCEPTED = "privacy_policy_accepted";
    private static final String PREFKEY_GENDER = "gender";
    private static final String PREFKEY_YOB = "year_of_birth";
    private static final String PREFKEY_POLLING = "polling";
    private static final String PREFKEY_FAVES_ONLY = "faves_only";
    private static final String PREFKEY_HIDE_SYSTEM = "hide_system_apps";
    private static final String PREFKEY_HIDE_UNINSTALLED = "hide_uninstalled_apps";
    private static final String PREFKEY_INCLUDE_HIDDEN_IN_TOTALS = "include_hidden_in_totals";
    private static final String PREFKEY_FIRSTRUN = "first_run";
    private static final String PREFKEY_PERIODSTART = "period_start";
    private static final String PREFKEY_PERIODEND = "period_end";
    private static final String PREFKEY_VERSION = "version";
    private static final String PREFKEY_SHOW_ZEROES = "show_zeroes";
    private static final String PREFKEY_UNIQUE_ID = "unique_id";

    /**
     * An app's icon is copied to the private file named by this prefix followed by its apps rowid,
     * so the all-apps total row uses app-1; getAppUsage rebuilds the same name in SQL to fill
     * icon_uri.
     */
    public static final String ICON_FILENAME_PREFIX = "app-";
    /**
     * Chunk size in bytes for each icon copy loop; it bounds only the memory used per read, not
     * the icon size.
     */
    private static final int ICON_BUFFER_SIZE = 1024;

    /**
     * Set from string resources each time an adapter is constructed, so the last constructed
     * adapter decides the text; the constructor embeds it in the initial insert for the total row.
     */
    public static String LABEL_APP_TOTAL;
    public static String LABEL_ACTIVITY_TOTAL;

    /**
     * Class parts of the two pseudo-components that stand for totals; their flattened forms fill
     * the class column of the first row inserted into apps and into activities.
     */
    public static final String CLASS_APP_TOTAL = "apptotal";
    public static final String CLASS_ACTIVITY_TOTAL = "activitytotal";

    private static final String APPUSAGE_PACKAGE = "com.melsania.appusage";
    public static final ComponentName COMPONENT_APP_TOTAL = new ComponentName(APPUSAGE_PACKAGE, CLASS_APP_TOTAL);
    public static final ComponentName COMPONENT_ACTIVITY_TOTAL = new ComponentName(APPUSAGE_PACKAGE, CLASS_ACTIVITY_TOTAL);

    /**
     * Values stored under the period preference; getPreferencedUsage maps the first four to the
     * days, weeks, months and since_install tables and treats any other value, PERIOD_SPECIFY
     * included, as a range of day rows.
     */
    public static final int PERIOD_DAY = 0;
    public static final int PERIOD_WEEK = 1;
    public static final int PERIOD_MONTH = 2;
    public static final int PERIOD_SINCE_INSTALL = 3;
    public static final int PERIOD_SPECIFY = 4;

    private static final String DATABASE_NAME = "usage";
    /**
     * The four period tables share one schema and differ only in what period_start holds: midnight
     * UTC of the day, the first day of that day's week, the first of the month, or the first run
     * time.
     */
    private static final String TABLE_DAYS = "days";
    private static final String TABLE_WEEKS = "weeks";
    private static final String TABLE_MONTHS = "months";
    private static final String TABLE_SINCE_INSTALL = "since_install";
    private static final String TABLE_APPS = "apps";
    private static final String TABLE_ACTIVITIES = "activities";
    private static final String TABLE_CURRENTAPP = "current_app";
    private static final String TABLE_PREFERENCES = "preferences";
    private static final String TABLE_TIMEZONES = "timezones";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; onUpgrade acts
     * only when the old version is 1.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Column list shared by the four period tables: one row per period start, app rowid and
     * activity rowid, holding milliseconds in front and a launch count. The unique constraint
     * replaces on conflict, so inserting an existing triple would overwrite rather than add;
     * recordAppInUseOnce therefore reads the row and writes back the summed values.
     */
    private static final String CREATE_TABLE_PARAMETERS_TIME =
            " (" + KEY_PERIODSTART + " integer not null, " +
                    KEY_APP + " integer not null references " + TABLE_APPS + " (" + KEY_ROWID + ") on delete cascade on update cascade, " +
                    KEY_ACTIVITY + " integer not null references " + TABLE_ACTIVITIES + " (" + KEY_ROWID + ") on delete cascade on update cascade, " +
                    KEY_TOTALTIME + " integer not null, " +
                    KEY_LAUNCHES + " integer not null, " +
                    "unique (" + KEY_PERIODSTART + ", " + KEY_APP + ", " + KEY_ACTIVITY + ") on conflict replace)";
    /**
     * Column list for apps. The class column holds a package name, or the flattened total
     * component in rowid 1; being unique with replace on conflict, a second insert for the same
     * package would drop the old row and add one under a new autoincremented rowid, which is why
     * ensureAppExistsInDb looks the package up first. A null uninstalled value means still
     * installed; favourite, hidden and system_app hold 0 or 1.
     */
    private static final String CREATE_TABLE_PARAMETERS_APP =
            " (" + KEY_ROWID + " integer not null primary key on conflict replace autoincrement" +
                    ", " + KEY_CLASS + " text not null unique on conflict replace" +
                    ", " + KEY_LABEL + " text not null" +
                    ", " + KEY_VERSION + " integer not null" +
                    ", " + KEY_VERSIONTEXT + " text" +
                    ", " + KEY_INSTALLED + " integer not null" +
                    ", " + KEY_UNINSTALLED + " integer" +
                    ", " + KEY_FIRSTLAUNCH + " integer" +
                    ", " + KEY_LASTLAUNCH + " integer" +
                    ", " + KEY_FAVOURITE + " integer not null" +
                    ", " + KEY_HIDDEN + " integer not null" +
                    ", " + KEY_SYSTEM + " integer not null" +
                    ");";
    /**
     * Column list for activities, keyed by the flattened ComponentName string with the same
     * replace-on-conflict uniqueness as apps; here both launch times are required, while apps
     * allows them to be null.
     */
    private static final String CREATE_TABLE_PARAMETERS_ACTIVITY =
            " (" + KEY_ROWID + " integer not null primary key on conflict replace autoincrement" +
                    ", " + KEY_CLASS + " text not null unique on conflict replace" +
                    ", " + KEY_LABEL + " text not null" +
                    ", " + KEY_FIRSTLAUNCH + " integer not null" +
                    ", " + KEY_LASTLAUNCH + " integer not null" +
                    ");";
    /**
     * Static statement list filled by the constructor and run in order by DatabaseHelper.onCreate;
     * an adapter must therefore exist before its helper first creates the database, which open()
     * guarantees by being an instance method.
     */
    private static String[] DATABASE_CREATE;

    /**
     * One connection shared by every adapter instance; open() reuses it unless it is null or
     * closed, and close() shuts it only when the open count drops to zero.
     */
    private static volatile SQLiteDatabase mDb = null;
    /**
     * Adapters opened and not yet closed. They all share mDb, which is closed with the last one.
     */
    private static int mOpenCount = 0;
    /**
     * Replaced by a new helper on each open(); it is used only there, to obtain the shared
     * database.
     */
    private DatabaseHelper mDbHelper;
    private final Context mCtx;

    /**
     * Creates the schema from DATABASE_CREATE the first time the database file is opened, and
     * brings version 1 databases up to date.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mCtx;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mCtx = context;
        }

        /**
         * Runs the creation statements and writes the bundled total icon within one transaction.
         * An SQLiteException is rethrown so opening fails. An IOException while copying deletes
         * the partial icon, and because setTransactionSuccessful comes after the copy, the
         * transaction then ends unmarked and its statements are not committed.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            InputStream iconInput = mCtx.getResources().openRawResource(R.drawable.apps_total);
            FileOutputStream iconOutput = null;
            // The total row is the first insert into a fresh autoincrement apps table, so it
            // receives rowid 1, and its icon file must be app-1 for getAppUsage to find it.
            long rowId = 1; //First inserted into the apps table
            db.beginTransaction();
            try {
                //Create the tables and their initial rows
                for (String line : DATABASE_CREATE) {
                    // Order matters: each table is created before rows are inserted into it, and
                    // the apps total row is inserted before any real app so that it gets rowid 1.
                    db.execSQL(line);
                }
                byte[] writeBuffer = new byte[ICON_BUFFER_SIZE];
                iconOutput = mCtx.openFileOutput(ICON_FILENAME_PREFIX + rowId, Context.MODE_PRIVATE);
                int numRead;
                // read returns -1 only at end of stream; a zero-length read just writes nothing
                // and loops again.
                while ((numRead = iconInput.read(writeBuffer)) >= 0) {
                    iconOutput.write(writeBuffer, 0, numRead);
                }
                db.setTransactionSuccessful();
            } catch (SQLiteException sqle) {
                sqle.printStackTrace();
                // Rethrowing after logging lets the finally block end the transaction unmarked and
                // makes getWritableDatabase, and so open(), fail.
                throw sqle;
            } catch (IOException ie) {
                //Icon wasn't written properly, delete it
                mCtx.deleteFile(ICON_FILENAME_PREFIX + rowId);
            } finally {
                db.endTransaction();
                try {
                    if (iconOutput != null) {
                        iconOutput.close();
                    }
                    iconInput.close();
                } catch (IOException iex) {/*Access compensation not possible*/}
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //Write default icons for apps that have none
            if (oldVersion == 1 && newVersion > 1) {
                // A database created at version 2 or later already got its total icon in onCreate
                // and does not come through here.
                addDefaultIcons(db);
            }
        }

        /**
         * For each apps row, tests whether app-<rowid> can be opened and, if not, copies the
         * bundled generic icon there. An exception escaping the per-app blocks ends the loop and
         * leaves the transaction unmarked; icon files already written stay on disk, since file
         * writes are not part of the transaction.
         */
        private void addDefaultIcons(SQLiteDatabase db) {
            InputStream iconInput = mCtx.getResources().openRawResource(R.drawable.app_no_icon);
            FileOutputStream iconOutput = null;
            byte[] writeBuffer = new byte[ICON_BUFFER_SIZE];
            Cursor appsCursor = null;
            db.beginTransaction();
            try {
                // No selection, so the total row and uninstalled apps are checked too.
                appsCursor = db.query(TABLE_APPS, new String[]{KEY_ROWID}, null, null, null, null, null);
                if (appsCursor != null) {
                    // On an empty table moveToFirst leaves the cursor after the last row, so the
                    // loop body does not run.
                    appsCursor.moveToFirst();
                    while (!appsCursor.isAfterLast()) {
                        long appId = appsCursor.getLong(0);
                        boolean hasIcon = false;
                        InputStream iconOutputTestRead = null;
                        try {
                            // openFileInput throws FileNotFoundException, an IOException, when the
                            // file is missing; reaching the next line proves the icon exists, and
                            // the stream is opened only to test that.
                            iconOutputTestRead = mCtx.openFileInput(ICON_FILENAME_PREFIX + appId);
                            hasIcon = true;
                        } catch (IOException e) {
                            //No stored icon for this app
                        } finally {
                            if (hasIcon) {
                                iconOutputTestRead.close();
                            }
                        }
                        if (!hasIcon) {
                            try {
                                // Each copy consumes the resource stream, which is why the finally
                                // block below closes it and opens it again before the next app
                                // without an icon.
                                iconOutput = mCtx.openFileOutput(ICON_FILENAME_PREFIX + appId, Context.MODE_PRIVATE);
                                int numRead;
                                while ((numRead = iconInput.read(writeBuffer)) >= 0) {
                                    iconOutput.write(writeBuffer, 0, numRead);
                                }
                            } catch (IOException ioe) {
                                if (appId != -1) {
                                    mCtx.deleteFile(ICON_FILENAME_PREFIX + appId);
                                }
                            } finally {
                                if (iconOutput != null) {
                                    iconOutput.close();
                                    iconOutput = null;
                                }
                                if (iconInput != null) {
                                    iconInput.close();
                                    // Reopened so each later copy starts from the first byte of
                                    // the generic image; a consumed stream would report end of
                                    // stream at once.
                                    iconInput = mCtx.getResources().openRawResource(R.drawable.app_no_icon);
                                }
                            }
                        }
                        appsCursor.moveToNext();
                    }
                }
                // Skipped when the outer catches fire; they take exceptions from opening
                // resources, closing streams or running the query.
                db.setTransactionSuccessful();
            } catch (Resources.NotFoundException nfe) {
                //App can't access their own icon(s)
            } catch (IOException ie) {
                //Icon stream couldn't be read or closed
            } catch (SQLException sqle) {
                //Db error
            } finally {
                if (appsCursor != null) {
                    appsCursor.close();
                }
                db.endTransaction();
                try {
                    if (iconOutput != null) {
                        iconOutput.close();
                    }
                    if (iconInput != null) {
                        iconInput.close();
                    }
                } catch (IOException iex) {/*Access compensation not possible*/}
            }
        }
    }

    /**
     * Stores the context, sets both total labels from resources and rebuilds DATABASE_CREATE. The
     * initial inserts give the first rows their meaning for the rest of the class. Apps and
     * activities rowid 1 are the totals, and since_install rowid 1 carries the first run time that
     * getFirstRunDate reads. current_app gets the single all-null row that recordAppInUse reads
     * and updates as rowid 1.
     */
    public UsageDbAdapter(Context ctx) {
        this.mCtx = ctx;
        LABEL_APP_TOTAL = ctx.getString(R.string.all_apps_total);
        LABEL_ACTIVITY_TOTAL = ctx.getString(R.string.this_app_total);
        // Times are written as strftime('%s','now') * 1000, whole seconds since the epoch turned
        // into milliseconds to match the millisecond values the Java side stores; the timezone row
        // records the device's default zone at creation, and both labels are embedded between
        // single quotes.
        DATABASE_CREATE = new String[]{
                "create table " + TABLE_SINCE_INSTALL + CREATE_TABLE_PARAMETERS_TIME,
                "create table " + TABLE_MONTHS + CREATE_TABLE_PARAMETERS_TIME,
                "create table " + TABLE_WEEKS + CREATE_TABLE_PARAMETERS_TIME,
                "create table " + TABLE_DAYS + CREATE_TABLE_PARAMETERS_TIME,
                "create table " + TABLE_APPS + CREATE_TABLE_PARAMETERS_APP,
                "create table " + TABLE_ACTIVITIES + CREATE_TABLE_PARAMETERS_ACTIVITY,
                "create table " + TABLE_CURRENTAPP + " (" +
                        KEY_APP + " text" +
                        ", " + KEY_ACTIVITY + " text" +
                        ", " + KEY_PERIODSTART + " integer" +
                        ", " + KEY_LAUNCHES + " integer" +
                        ")",
                "create table " + TABLE_PREFERENCES + " (" +
                        KEY_PREFKEY + " text not null primary key on conflict replace" +
                        ", " + KEY_PREFVALUE + " text not null" +
                        ")",
                "create table " + TABLE_TIMEZONES + " (" +
                        KEY_TIME_SET + " integer not null" +
                        ", " + KEY_TIMEZONE + " text not null" +
                        ")",
                "insert into " + TABLE_TIMEZONES + " values (strftime('%s','now') * 1000" +
                        ", '" + TimeZone.getDefault().getID() + "')",
                "insert into " + TABLE_APPS + " (class, label, version, version_text, installed, favourite, hidden, system_app) values (" +
                        "'" + COMPONENT_APP_TOTAL.flattenToString() + "'" +
                        ", '" + LABEL_APP_TOTAL + "'" +
                        ", 1" +
                        ", '1.0'" +
                        ", strftime('%s','now') * 1000" +
                        ", 1" +
                        ", 0" +
                        ", 0" +
                        ")",
                "insert into " + TABLE_ACTIVITIES + " (class, label, first_launch, last_launch) values (" +
                        "'" + COMPONENT_ACTIVITY_TOTAL.flattenToString() + "'" +
                        ", '" + LABEL_ACTIVITY_TOTAL + "'" +
                        ", strftime('%s','now') * 1000" +
                        ", strftime('%s','now') * 1000" +
                        ")",
                "insert into " + TABLE_SINCE_INSTALL + " values (strftime('%s','now') * 1000, 1, 1, 1, 0)",
                "insert into " + TABLE_CURRENTAPP + " values (NULL, NULL, NULL, NULL)",
        };
    }

    /**
     * Counts this open, creates a fresh helper and opens the shared database only when there is
     * none or it was closed; that first getWritableDatabase call is what triggers onCreate or
     * onUpgrade. Returning this allows new UsageDbAdapter(ctx).open() in one expression.
     */
    public synchronized UsageDbAdapter open() throws SQLiteException {
        mOpenCount++;
        mDbHelper = new DatabaseHelper(mCtx);
        if (mDb == null) {
            mDb = mDbHelper.getWritableDatabase();
        } else if (!mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * The shared mDb stays open while another adapter is still open, whichever helper opened it.
     */
    public void close() {
        // The count is decremented first, so the close that takes it from 1 to 0 shuts the
        // connection; the helper object itself is left alone.
        if (--mOpenCount == 0 && mDb != null) {
            mDb.close();
        }
    }

    /**
     * Ensures an apps row and icon file for each package the package manager lists. Each call runs
     * in its own transaction, so a failing package is skipped without undoing the others; lookup
     * failures and SQL errors both arrive as NameNotFoundException. It does not change the
     * first_run preference.
     */
    public void firstRun() {
        //Add all apps on the device when run for the first time
        PackageManager pm = mCtx.getPackageManager();
        List<PackageInfo> installedApps = pm.getInstalledPackages(0);
        for (PackageInfo installedApp : installedApps) {
            try {
                ensureAppExistsInDb(installedApp.packageName);
            } catch (PackageManager.NameNotFoundException e) {/*no impact*/}
        }
    }

    /**
     * Reads the text stored for key: "1" gives true, "0" gives false, and a missing row or any
     * other text gives defaultVal. The key is the table's primary key, so the one-row limit
     * matches the data, and an SQLException returns defaultVal as well.
     */
    private boolean getPref(String key, boolean defaultVal) {
        boolean returnVal = defaultVal;
        Cursor cur = null;
        mDb.beginTransaction();
        try {
            cur = mDb.query(
                    TABLE_PREFERENCES,
                    new String[]{KEY_PREFVALUE},
                    KEY_PREFKEY + "='" + key + "'",
                    null, null, null, null,
                    "1");
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                String strVal = cur.getString(0);
                if ("1".equals(strVal)) {
                    returnVal = true;
                } else if ("0".equals(strVal)) {
                    returnVal = false;
                }
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException sqlex) {
            return returnVal;
        } finally {
            if (cur != null) {
                cur.close();
            }
            mDb.endTransaction();
        }
        return returnVal;
    }

    /**
     * Stores the flag as "1" or "0" with the pattern shared by every setter. It looks up the key,
     * then inserts the pair if absent or updates the value if present. The transaction is marked
     * only when one row was written, so a failed write leaves nothing behind. Returns whether the
     * write went through; the public setters below ignore that result.
     */
    private boolean setPref(String key, boolean value) {
        String strValue;
        if (value) {
            strValue = "1";
        } else {
            strValue = "0";
        }
        boolean returnVal = false;
        Cursor cur = null;
        mDb.beginTransaction();
        try {
            cur = mDb.query(
                    TABLE_PREFERENCES,
                    new String[]{KEY_PREFVALUE},
                    KEY_PREFKEY + "='" + key + "'",
                    null, null, null, null,
                    "1");
            ContentValues newValues = new ContentValues();
            newValues.put(KEY_PREFVALUE, strValue);
            if (cur == null || cur.getCount() <= 0) {
                newValues.put(KEY_PREFKEY, key);
                if (mDb.insertOrThrow(TABLE_PREFERENCES, null, newValues) != -1) {
                    returnVal = true;
                } else {
                    returnVal = false;
                }
            } else if (mDb.update(TABLE_PREFERENCES, newValues, KEY_PREFKEY + "='" + key + "'", null) == 1) {
                returnVal = true;
            } else {
                returnVal = false;
            }
            if (returnVal) {
                mDb.setTransactionSuccessful();
            }
        } catch (SQLException sqlex) {
            return returnVal;
        } finally {
            if (cur != null) {
                cur.close();
            }
            mDb.endTransaction();
        }
        return returnVal;
    }

    /**
     * Returns the stored text unchanged, or defaultVal when the key has no row or the query
     * throws.
     */
    private String getPref(String key, String defaultVal) {
        String returnVal = defaultVal;
        Cursor cur = null;
        mDb.beginTransaction();
        try {
            cur = mDb.query(
                    TABLE_PREFERENCES,
                    new String[]{KEY_PREFVALUE},
                    KEY_PREFKEY + "='" + key + "'",
                    null, null, null, null,
                    "1");
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                returnVal = cur.getString(0);
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException sqlex) {
            return returnVal;
        } finally {
            if (cur != null) {
                cur.close();
            }
            mDb.endTransaction();
        }
        return returnVal;
    }

    /**
     * Same insert-or-update pattern as the boolean overload. The value column is not null, so a
     * null value makes the insert or update throw; the catch then returns false and nothing is
     * stored.
     */
    private boolean setPref(String key, String value) {
        boolean returnVal = false;
        Cursor cur = null;
        mDb.beginTransaction();
        try {
            cur = mDb.query(
                    TABLE_PREFERENCES,
                    new String[]{KEY_PREFVALUE},
                    KEY_PREFKEY + "='" + key + "'",
                    null, null, null, null,
                    "1");
            ContentValues newValues = new ContentValues();
            newValues.put(KEY_PREFVALUE, value);
            if (cur == null || cur.getCount() <= 0) {
                newValues.put(KEY_PREFKEY, key);
                if (mDb.insertOrThrow(TABLE_PREFERENCES, null, newValues) != -1) {
                    returnVal = true;
                } else {
                    returnVal = false;
                }
            } else if (mDb.update(TABLE_PREFERENCES, newValues, KEY_PREFKEY + "='" + key + "'", null) == 1) {
                returnVal = true;
            } else {
                returnVal = false;
            }
            if (returnVal) {
                mDb.setTransactionSuccessful();
            }
        } catch (SQLException sqlex) {
            return returnVal;
        } finally {
            if (cur != null) {
                cur.close();
            }
            mDb.endTransaction();
        }
        return returnVal;
    }

    /**
     * The value column is text, so the integer written by the int setter comes back as text and
     * getInt converts it on read.
     */
    private int getPref(String key, int defaultVal) {
        int returnVal = defaultVal;
        Cursor cur = null;
        mDb.beginTransaction();
        try {
            cur = mDb.query(
                    TABLE_PREFERENCES,
                    new String[]{KEY_PREFVALUE},
                    KEY_PREFKEY + "='" + key + "'",
                    null, null, null, null,
                    "1");
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                returnVal = cur.getInt(0);
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException sqlex) {
            return returnVal;
        } finally {
            if (cur != null) {
                cur.close();
            }
            mDb.endTransaction();
        }
        return returnVal;
    }

    /**
     * The integer goes into a text column, so SQLite keeps its decimal text, which the int getPref
     * reads back.
     */
    private boolean setPref(String key, int value) {
        boolean returnVal = false;
        Cursor cur = null;
        mDb.beginTransaction();
        try {
            cur = mDb.query(
                    TABLE_PREFERENCES,
                    new String[]{KEY_PREFVALUE},
                    KEY_PREFKEY + "='" + key + "'",
                    null, null, null, null,
                    "1");
            ContentValues newValues = new ContentValues();
            newValues.put(KEY_PREFVALUE, value);
            if (cur == null || cur.getCount() <= 0) {
                newValues.put(KEY_PREFKEY, key);
                if (mDb.insertOrThrow(TABLE_PREFERENCES, null, newValues) != -1) {
                    returnVal = true;
                } else {
                    returnVal = false;
                }
            } else if (mDb.update(TABLE_PREFERENCES, newValues, KEY_PREFKEY + "='" + key + "'", null) == 1) {
                returnVal = true;
            } else {
                returnVal = false;
            }
            if (returnVal) {
                mDb.setTransactionSuccessful();
            }
        } catch (SQLException sqlex) {
            return returnVal;
        } finally {
            if (cur != null) {
                cur.close();
            }
            mDb.endTransaction();
        }
        return returnVal;
    }

    /**
     * Decodes the text written by the Date setPref: "now" gives null, meaning no fixed date, and
     * digits give a Date of that many epoch milliseconds. Text that Long.parseLong rejects leaves
     * defaultVal, as does a missing row.
     */
    private Date getPref(String key, Date defaultVal) {
        Date returnVal = defaultVal;
        Cursor cur = null;
        mDb.beginTransaction();
        try {
            cur = mDb.query(
                    TABLE_PREFERENCES,
                    new String[]{KEY_PREFVALUE},
                    KEY_PREFKEY + "='" + key + "'",
                    null, null, null, null,
                    "1");
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                String strReturnVal = cur.getString(0);
                if (strReturnVal.equals("now")) {
                    returnVal = null;
                } else {
                    try {
                        returnVal = new Date(Long.parseLong(strReturnVal));
                    } catch (NumberFormatException e) {/*No impact*/}
                }
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException sqlex) {
            return returnVal;
        } finally {
            if (cur != null) {
                cur.close();
            }
            mDb.endTransaction();
        }
        return returnVal;
    }

    /**
     * null is stored as "now" and any other Date as its millisecond count in decimal; a Date at
     * 86,400,000 ms, for example, is stored as "86400000". getPref(String, Date) reverses both
     * forms.
     */
    private boolean setPref(String key, Date value) {
        String strValue;
        if (value == null) {
            strValue = "now";
        } else {
            strValue = Long.toString(value.getTime());
        }
        boolean returnVal = false;
        Cursor cur = null;
        mDb.beginTransaction();
        try {
            cur = mDb.query(
                    TABLE_PREFERENCES,
                    new String[]{KEY_PREFVALUE},
                    KEY_PREFKEY + "='" + key + "'",
                    null, null, null, null,
                    "1");
            ContentValues newValues = new ContentValues();
            newValues.put(KEY_PREFVALUE, strValue);
            if (cur == null || cur.getCount() <= 0) {
                newValues.put(KEY_PREFKEY, key);
                if (mDb.insertOrThrow(TABLE_PREFERENCES, null, newValues) != -1) {
                    returnVal = true;
                } else {
                    returnVal = false;
                }
            } else if (mDb.update(TABLE_PREFERENCES, newValues, KEY_PREFKEY + "='" + key + "'", null) == 1) {
                returnVal = true;
            } else {
                returnVal = false;
            }
            if (returnVal) {
                mDb.setTransactionSuccessful();
            }
        } catch (SQLException sqlex) {
            return returnVal;
        } finally {
            if (cur != null) {
                cur.close();
            }
            mDb.endTransaction();
        }
        return returnVal;
    }

    /**
     * Each getter below pairs a preference key with the value returned while that key has no row;
     * the setters drop setPref's success flag, so a failed write goes unnoticed by callers.
     */
    public boolean getPolling() {
        return getPref(PREFKEY_POLLING, false);
    }

    public void setPolling(boolean polling) {
        setPref(PREFKEY_POLLING, polling);
    }

    /**
     * Reads true until setFirstRun(false) has been stored.
     */
    public boolean getFirstRun() {
        return getPref(PREFKEY_FIRSTRUN, true);
    }

    public void setFirstRun(boolean firstRun) {
        setPref(PREFKEY_FIRSTRUN, firstRun);
    }

    public boolean getPrivacyAccepted() {
        return getPref(PREFKEY_PRIVACCEPTED, false);
    }

    public void setPrivacyAccepted(boolean privacyAccepted) {
        setPref(PREFKEY_PRIVACCEPTED, privacyAccepted);
    }

    /**
     * A single space is returned when no gender is stored, rather than null or an empty string.
     */
    public String getGender() {
        return getPref(PREFKEY_GENDER, " ");
    }

    public void setGender(String gender) {
        setPref(PREFKEY_GENDER, gender);
    }

    public String getYob() {
        return getPref(PREFKEY_YOB, " ");
    }

    public void setYob(String yob) {
        setPref(PREFKEY_YOB, yob);
    }

    /**
     * true selects milliseconds in front and false selects launch counts in getPreferencedUsage's
     * query.
     */
    public boolean getShowingTime() {
        return getPref(PREFKEY_TIME_LAUNCHES, true);
    }

    public void setShowingTime(boolean showByTime) {
        setPref(PREFKEY_TIME_LAUNCHES, showByTime);
    }

    /**
     * Defaults to PERIOD_WEEK when no period is stored.
     */
    public int getShowingPeriod() {
        return getPref(PREFKEY_PERIOD, PERIOD_WEEK);
    }

    public void setShowingPeriod(int showPeriod) {
        setPref(PREFKEY_PERIOD, showPeriod);
    }

    /**
     * Falls back to the installed package's versionCode, or to 1 when that lookup throws, so while
     * no version is stored the result is the running package's own version code whenever the
     * lookup works.
     */
    public int getAppUsageVersion() {
        int defaultVersion = 1;
        try {
            defaultVersion = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException nfe) {/*No impact*/
        } catch (Resources.NotFoundException nfe) {/*App lacks resources - at least version code should be available*/}
        return getPref(PREFKEY_VERSION, defaultVersion);
    }

    public void setAppUsageVersion(int version) {
        setPref(PREFKEY_VERSION, version);
    }

    /**
     * null when nothing is stored or when "now" is stored; getPreferencedUsage then uses the
     * current day.
     */
    public Date getPeriodStart() {
        return getPref(PREFKEY_PERIODSTART, (Date) null);
    }

    public void setPeriodStart(Date startDate) {
        setPref(PREFKEY_PERIODSTART, startDate);
    }

    /**
     * Same for the end date; PERIOD_SPECIFY then ends on the current day.
     */
    public Date getPeriodEnd() {
        return getPref(PREFKEY_PERIODEND, (Date) null);
    }

    public void setPeriodEnd(Date endDate) {
        setPref(PREFKEY_PERIODEND, endDate);
    }

    public boolean getFavesOnly() {
        return getPref(PREFKEY_FAVES_ONLY, false);
    }

    public void setFavesOnly(boolean favesOnly) {
        setPref(PREFKEY_FAVES_ONLY, favesOnly);
    }

    /**
     * When true, getAppUsage computes the percentage denominator with no app filters and drops
     * only the favourite and hidden conditions from the total row.
     */
    public boolean getIncludeHiddenInTotals() {
        return getPref(PREFKEY_INCLUDE_HIDDEN_IN_TOTALS, false);
    }

    public void setIncludeHiddenInTotals(boolean includeHiddenInTotals) {
        setPref(PREFKEY_INCLUDE_HIDDEN_IN_TOTALS, includeHiddenInTotals);
    }

    /**
     * true makes getAppUsage left-join, so apps with no usage rows appear; false keeps only apps
     * with recorded rows and drops a total row whose sum is zero.
     */
    public boolean getShowZeroes() {
        return getPref(PREFKEY_SHOW_ZEROES, true);
    }

    public void setShowZeroes(boolean showZeroes) {
        setPref(PREFKEY_SHOW_ZEROES, showZeroes);
    }

    public boolean getHideSystem() {
        return getPref(PREFKEY_HIDE_SYSTEM, false);
    }

    public void setHideSystem(boolean hideSystem) {
        setPref(PREFKEY_HIDE_SYSTEM, hideSystem);
    }

    public boolean getHideUninstalled() {
        return getPref(PREFKEY_HIDE_UNINSTALLED, false);
    }

    public void setHideUninstalled(boolean hideUninstalled) {
        setPref(PREFKEY_HIDE_UNINSTALLED, hideUninstalled);
    }

    /**
     * null when no id is stored.
     */
    public String getUniqueId() {
        return getPref(PREFKEY_UNIQUE_ID, (String) null);
    }

    public void setUniqueId(String uniqueId) {
        setPref(PREFKEY_UNIQUE_ID, uniqueId);
    }

    /**
     * One transaction that the nested calls join: the row is ensured, its installed time
     * overwritten with now, and updateApp refreshes version, label and icon. Nested transactions
     * on one connection commit or roll back together, so a nested call that ends its transaction
     * unmarked rolls this one back too. A package that cannot be found returns without marking, so
     * nothing is kept.
     */
    public void packageAdded(String packageName) {
        mDb.beginTransaction();
        try {
            long appId = ensureAppExistsInDb(packageName);
            ContentValues installDateChange = new ContentValues();
            // A GregorianCalendar created now holds the current instant; the UTC zone changes
            // field values such as day and hour, not getTimeInMillis.
            Calendar installDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            installDateChange.put(KEY_INSTALLED, installDate.getTimeInMillis());
            mDb.update(TABLE_APPS, installDateChange, KEY_ROWID + "=" + appId, null);
            updateApp(packageName);
            mDb.setTransactionSuccessful();
        } catch (PackageManager.NameNotFoundException nna) {
            return;
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Stamps the uninstall time on the apps row whose class is this package; the row and its usage
     * history stay, and an unknown package updates nothing.
     */
    public void packageRemoved(String packageName) {
        mDb.beginTransaction();
        try {
            ContentValues uninstallDateChange = new ContentValues();
            Calendar uninstallDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            uninstallDateChange.put(KEY_UNINSTALLED, uninstallDate.getTimeInMillis());
            mDb.update(TABLE_APPS, uninstallDateChange, KEY_CLASS + "='" + packageName + "'", null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Adds millisecondsActive, plus one launch when launchedThisPeriod is set, to the row for
     * periodStart, appId and activityId in table, or inserts that row when absent; a row at 60,000
     * ms and 2 launches given 30,000 ms and true becomes 90,000 ms and 3. It opens no transaction
     * of its own. The result is the update count in the first case and the new rowid in the
     * second.
     */
    private long recordAppInUseOnce(String table, Date periodStart, long appId, long activityId,
                                   long millisecondsActive, boolean launchedThisPeriod) {
        long retVal;
        Cursor cur = null;
        try {
            // Only the builder's starting capacity, key lengths plus 30 for separators and
            // numbers; the builder grows if the numbers need more room.
            int selectionCapacity = KEY_PERIODSTART.length() + KEY_APP.length() +
                    KEY_ACTIVITY.length() + 30;
            String selection = new StringBuilder(selectionCapacity).append(KEY_PERIODSTART).append("=")
                    .append(periodStart.getTime()).append(" and ").append(KEY_APP)
                    .append("=").append(appId).append(" and ").append(KEY_ACTIVITY).append("=")
                    .append(activityId).toString();
            // The unique constraint allows at most one row per triple, so the limit of one loses
            // nothing.
            cur = mDb.query(table,
                    new String[]{KEY_ROWID, KEY_TOTALTIME, KEY_LAUNCHES},
                    selection,
                    null, null, null, null,
                    "1");
            if (cur != null && cur.getCount() != 0) {
                cur.moveToFirst();
                long id = cur.getInt(0);
                long time = cur.getLong(1) + millisecondsActive;
                long launches = cur.getLong(2) + (launchedThisPeriod ? 1 : 0);
                ContentValues newValues = new ContentValues();
                newValues.put(KEY_TOTALTIME, time);
                newValues.put(KEY_LAUNCHES, launches);
                retVal = mDb.update(table, newValues, KEY_ROWID + " = " + id, null);
            } else {
                ContentValues newValues = new ContentValues();
                newValues.put(KEY_PERIODSTART, periodStart.getTime());
                newValues.put(KEY_APP, appId);
                newValues.put(KEY_ACTIVITY, activityId);
                newValues.put(KEY_TOTALTIME, millisecondsActive);
                newValues.put(KEY_LAUNCHES, launchedThisPeriod ? 1L : 0L);
                retVal = mDb.insertOrThrow(table, null, newValues);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return retVal;
    }

    /**
     * Sets all four current_app columns to null with no where clause, which touches its single
     * row. The next recordAppInUse then finds no previous app and credits no time for the interval
     * before it.
     */
    public void recordNoPreviousAppInUse() {
        mDb.beginTransaction();
        try {
            ContentValues nullValues = new ContentValues();
            nullValues.putNull(KEY_APP);
            nullValues.putNull(KEY_ACTIVITY);
            nullValues.putNull(KEY_PERIODSTART);
            nullValues.putNull(KEY_LAUNCHES);
            mDb.update(TABLE_CURRENTAPP, nullValues, null, null);
            mDb.setTransactionSuccessful();
        } catch (SQLException sqlex) {
            sqlex.printStackTrace();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Null-safe equality: (null, null) is true, (null, "a") and ("a", null) are false, and
     * otherwise equals decides.
     */
    public static boolean bothNullOrEqual(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    /**
     * Takes the component now in front, or nulls for none, and compares it with current_app row 1:
     * previous package, flattened activity, the time it came to front (kept in period_start) and a
     * launch flag. On a change the row is rewritten with the new state and the current time;
     * otherwise the old time stays so the interval keeps growing. A complete, differing previous
     * state is credited its elapsed time. On failure the whole transaction, current_app rewrite
     * included, rolls back, so the next call retries from the same state.
     */
    public void recordAppInUse(String appPackage, ComponentName activityComponent) {
        Cursor cur = null;
        mDb.beginTransaction();
        try {
            cur = mDb.query(TABLE_CURRENTAPP,
                    new String[]{KEY_APP, KEY_ACTIVITY, KEY_PERIODSTART, KEY_LAUNCHES},
                    KEY_ROWID + " = 1",
                    null, null, null, null,
                    "1");
            String lastApp = null;
            String lastActivity = null;
            Date lastTimestamp = null;
            int launches = 0;
            GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                if (!cur.isNull(0)) {
                    lastApp = cur.getString(0);
                }
                if (!cur.isNull(1)) {
                    lastActivity = cur.getString(1);
                }
                if (!cur.isNull(2)) {
                    lastTimestamp = new Date(cur.getLong(2));
                }
                if (!cur.isNull(3)) {
                    launches = cur.getInt(3);
                }
            }
            String newApp = null;
            String newActivity = null;
            Long newTimestamp = null;
            int newLaunches = 0;
            // Both must be non-null to record a new state; otherwise the new state is all null,
            // meaning nothing tracked is in front.
            if (appPackage != null && activityComponent != null) {
                newApp = appPackage;
                newActivity = activityComponent.flattenToString();
                newTimestamp = now.getTime().getTime();
            }
            // Only a change of package counts as a launch; moving between activities of one app
            // leaves newLaunches at 0, so a visit to an app yields one launch.
            if (newApp != null && !newApp.equals(lastApp)) {
                newLaunches = 1;
            }
            // Example: previous A with activity X at 1,000,000 ms, now A with Y at 1,090,000 ms.
            // The activity differs, so the row becomes A, Y, 1,090,000 and launches 0, and below X
            // is credited 90,000 ms with the stored launch flag.
            if (!bothNullOrEqual(newActivity, lastActivity)
                    || !bothNullOrEqual(newApp, lastApp)) {
                ContentValues currentActivity = new ContentValues();
                currentActivity.put(KEY_APP, newApp);
                currentActivity.put(KEY_ACTIVITY, newActivity);
                currentActivity.put(KEY_PERIODSTART, newTimestamp);
                currentActivity.put(KEY_LAUNCHES, newLaunches);
                mDb.update(TABLE_CURRENTAPP, currentActivity, KEY_ROWID + " = 1", null);
            }
            // Crediting needs all three previous values; at first use or after
            // recordNoPreviousAppInUse they are null and nothing is credited.
            if (lastApp != null && lastActivity != null && lastTimestamp != null) {
                if (!lastApp.equals(newApp)
                        || !lastActivity.equals(newActivity)) {
                    ComponentName lastActivityComponent = ComponentName.unflattenFromString(lastActivity);
                    long diffMilliseconds = now.getTime().getTime() - lastTimestamp.getTime();
                    // A clock set back makes the difference negative and its absolute value is
                    // used, so a previous timestamp 5,000 ms ahead of now credits 5,000 ms.
                    if (diffMilliseconds < 0) {
                        diffMilliseconds *= -1;
                    }
                    // A stored launches value of 1 means the previous state began with a package
                    // change, so this credit carries one launch.
                    recordAppInUse(lastApp, lastActivityComponent, diffMilliseconds, lastTimestamp, (launches == 1));
                }
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException sqlex) {
            sqlex.printStackTrace();
        } catch (ParseException pex) {
            pex.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * Returns the apps rowid for a package, adding the row if absent. An existing row is returned
     * without asking the package manager, so uninstalled packages still resolve. A new row takes
     * label, version code and name, system flag and, as installed time, the modification time of
     * the package's public source file. The transaction is marked right after the insert, so an
     * icon failure keeps the row and deletes only the partial icon.
     */
    private long ensureAppExistsInDb(String appPackage) throws PackageManager.NameNotFoundException {
        InputStream iconInput = null;
        FileOutputStream iconOutput = null;
        long appRowId;
        Cursor appClassCursor = null;
        mDb.beginTransaction();
        try {
            PackageManager pm = mCtx.getPackageManager();
            appClassCursor = mDb.query(TABLE_APPS,
                    new String[]{KEY_ROWID},
                    KEY_CLASS + "='" + appPackage + "'",
                    null, null, null, null,
                    "1");
            if (appClassCursor != null && appClassCursor.getCount() >= 1) {
                appClassCursor.moveToFirst();
                appRowId = appClassCursor.getLong(0);
                mDb.setTransactionSuccessful();
            } else {
                //Add app name to database
                PackageInfo packageInfo = pm.getPackageInfo(appPackage, 0);
                if (packageInfo.applicationInfo == null) {
                    //Package exists but has no application info
                    throw new PackageManager.NameNotFoundException();
                }

                //Get date of install/upgrade (when apk written)
                File installDir = new File(packageInfo.applicationInfo.publicSourceDir);
                // The current time is the fallback if reading the file's modification time is
                // refused.
                Date installDate = (new GregorianCalendar(TimeZone.getTimeZone("UTC"))).getTime();
                try {
                    installDate = new Date(installDir.lastModified());
                } catch (SecurityException se) {/*Default used*/}

                CharSequence appLabel = packageInfo.applicationInfo.loadLabel(pm);
                ContentValues newValues = new ContentValues();
                newValues.put(KEY_CLASS, appPackage);
                newValues.put(KEY_LABEL, appLabel.toString());
                newValues.put(KEY_VERSION, packageInfo.versionCode);
                newValues.put(KEY_VERSIONTEXT, packageInfo.versionName);
                newValues.put(KEY_INSTALLED, installDate.getTime());
                newValues.put(KEY_FAVOURITE, 0);
                newValues.put(KEY_HIDDEN, 0);
                // FLAG_SYSTEM is a bit flag, so any nonzero masked value marks a system app.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                    newValues.put(KEY_SYSTEM, 1);
                } else {
                    newValues.put(KEY_SYSTEM, 0);
                }
                appRowId = mDb.insertOrThrow(TABLE_APPS, null, newValues);
                if (appRowId != -1) {
                    // Success
                    mDb.setTransactionSuccessful();
                } else {
                    throw new PackageManager.NameNotFoundException("SQLite failed inserting app into db");
                }

                //Set the application icon
                if (packageInfo.applicationInfo.icon > 0) {
                    try {
                        iconInput = pm.getResourcesForApplication(packageInfo.applicationInfo).openRawResource(packageInfo.applicationInfo.icon);
                    } catch (Resources.NotFoundException nfe) {/*not an error - default icon will be used*/
                    } catch (PackageManager.NameNotFoundException nnfe) {/*not an error - default icon will be used*/}
                }
                if (iconInput == null) {
                    //App icon not found, use a generic icon
                    iconInput = mCtx.getResources().openRawResource(R.drawable.app_no_icon);
                }
                try {
                    byte[] writeBuffer = new byte[ICON_BUFFER_SIZE];
                    // Named after the rowid just inserted, matching the name getAppUsage builds
                    // for icon_uri.
                    iconOutput = mCtx.openFileOutput(ICON_FILENAME_PREFIX + appRowId, Context.MODE_PRIVATE);
                    int numRead;
                    while ((numRead = iconInput.read(writeBuffer)) >= 0) {
                        iconOutput.write(writeBuffer, 0, numRead);
                    }
                } catch (Resources.NotFoundException nfe) {//Unlikely as we just accessed it above
                } catch (IOException ioe) {//Failed to write icon
                    mCtx.deleteFile(ICON_FILENAME_PREFIX + appRowId);
                } finally {
                    try {
                        if (iconOutput != null) {
                            iconOutput.close();
                        }
                        if (iconInput != null) {
                            iconInput.close();
                        }
                    } catch (IOException iex) {/*Access compensation not possible*/}
                }
            }
        } catch (SQLException sqlex) {
            // Wrapping SQL errors in NameNotFoundException lets callers such as firstRun handle
            // them like a vanished package.
            throw new PackageManager.NameNotFoundException("SQLite failed inserting app into db");
        } finally {
            if (appClassCursor != null) {
                appClassCursor.close();
            }
            mDb.endTransaction();
        }
        return appRowId;
    }

    /**
     * Returns the activities rowid for a component, keyed by its flattened string, and inserts a
     * row with the activity's label and the current time as first and last launch when absent.
     * Unknown components, missing label resources and SQL errors all surface as
     * NameNotFoundException, and no row is kept in those cases.
     */
    private long ensureActivityExistsInDb(ComponentName activityComponent) throws PackageManager.NameNotFoundException {
        long activityRowId = -1;
        Cursor activityClassCursor = null;
        mDb.beginTransaction();
        try {
            String activityClass = activityComponent.flattenToString();
            PackageManager pm = mCtx.getPackageManager();
            activityClassCursor = mDb.query(TABLE_ACTIVITIES,
                    new String[]{KEY_ROWID},
                    KEY_CLASS + "='" + activityClass + "'",
                    null, null, null, null,
                    "1");
            if (activityClassCursor != null && activityClassCursor.getCount() >= 1) {
                activityClassCursor.moveToFirst();
                activityRowId = activityClassCursor.getLong(0);
                mDb.setTransactionSuccessful();
            } else {
                //Add activity name to database
                ActivityInfo activityInfo = pm.getActivityInfo(activityComponent, 0);
                CharSequence activityLabel = activityInfo.loadLabel(pm);
                ContentValues newValues = new ContentValues();
                newValues.put(KEY_CLASS, activityClass);
                newValues.put(KEY_LABEL, activityLabel.toString());
                // Both stamps start at now; recordAppInUse overwrites last_launch each time it
                // credits the activity.
                newValues.put(KEY_FIRSTLAUNCH, (new GregorianCalendar(TimeZone.getTimeZone("UTC"))).getTime().getTime());
                newValues.put(KEY_LASTLAUNCH, (new GregorianCalendar(TimeZone.getTimeZone("UTC"))).getTime().getTime());
                activityRowId = mDb.insertOrThrow(TABLE_ACTIVITIES, null, newValues);
                if (activityRowId != -1) {
                    // Success
                    mDb.setTransactionSuccessful();
                } else {
                    throw new PackageManager.NameNotFoundException("SQLite failed inserting activity into db");
                }
            }
        } catch (SQLException sqlex) {
            throw new PackageManager.NameNotFoundException("SQLite failed inserting activity into db");
        } catch (Resources.NotFoundException nnfe) {
            throw new PackageManager.NameNotFoundException("SQLite failed inserting activity into db");
        } finally {
            if (activityClassCursor != null) {
                activityClassCursor.close();
            }
            mDb.endTransaction();
        }
        return activityRowId;
    }

    /**
     * Reads period_start of since_install rowid 1, the row the constructor's statements insert at
     * creation; recordAppInUse uses that value as the key of every since_install row it writes.
     * Returns null when the row is missing or the query fails.
     */
    public Date getFirstRunDate() {
        Date installDate = null;
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_SINCE_INSTALL,
                    new String[]{KEY_PERIODSTART},
                    KEY_ROWID + "=1",
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                installDate = new Date(c.getLong(0));
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException sqlex) {
            return installDate;
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
        return installDate;
    }

    /**
     * Credits one interval to an app and activity. It stamps last_launch on both rows and
     * first_launch on the app row if still null, then splits the span from since to since plus
     * millisecondsActive at each UTC midnight. Each part goes to the day row for its midnight, the
     * week row for that week's first day and the month row for the 1st, while the whole interval
     * goes to the since_install row keyed by the first run date. Errors end the transaction
     * unmarked and are rethrown as ParseException.
     */
    private void recordAppInUse(String appPackage, ComponentName activityComponent, long millisecondsActive, Date since, boolean launched) throws ParseException {
        mDb.beginTransaction();
        try {
            long appId = ensureAppExistsInDb(appPackage);
            long activityId = ensureActivityExistsInDb(activityComponent);

            ContentValues newLaunchTime = new ContentValues();
            long now = (new GregorianCalendar(TimeZone.getTimeZone("UTC"))).getTimeInMillis();
            newLaunchTime.put(KEY_LASTLAUNCH, now);
            mDb.update(TABLE_APPS, newLaunchTime, KEY_ROWID + "=" + appId, null);
            mDb.update(TABLE_ACTIVITIES, newLaunchTime, KEY_ROWID + "=" + activityId, null);
            newLaunchTime.clear();
            newLaunchTime.put(KEY_FIRSTLAUNCH, now);
            // The isnull condition makes this write take effect only the first time the app is
            // credited.
            mDb.update(TABLE_APPS, newLaunchTime,
                    KEY_ROWID + "=" + appId + " and " + KEY_FIRSTLAUNCH + " isnull", null);

            Calendar startDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            Calendar endDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            startDate.setTime(since);
            endDate.setTime(since);
            // The seconds are capped at Integer.MAX_VALUE so the int cast cannot wrap, and the next
            // line adds the leftover milliseconds. For example, 90,500 ms adds 90 s and then 500 ms.
            endDate.add(Calendar.SECOND, (int) Math.min(millisecondsActive / 1000, Integer.MAX_VALUE));
            endDate.add(Calendar.MILLISECOND, (int) (millisecondsActive % 1000));
            // iterDay marks the start of the current part and nextDay the following UTC midnight;
            // the loop runs while the part's day is not the end's day.
            Calendar iterDay = (Calendar) startDate.clone();
            Calendar nextDay = (Calendar) startDate.clone();
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            nextDay.set(Calendar.HOUR_OF_DAY, 0);
            nextDay.set(Calendar.MINUTE, 0);
            nextDay.set(Calendar.SECOND, 0);
            nextDay.set(Calendar.MILLISECOND, 0);

            boolean launchedThisPeriod = launched;
            // Example: since 23:30 UTC with 3,600,000 ms gives an end of 00:30 the next day. The
            // loop credits 1,800,000 ms, 23:30 to midnight, to the first day with the launch flag,
            // then iterDay becomes that midnight and the loop stops; the final block credits the
            // other 1,800,000 ms to the second day without a launch.
            while (iterDay.get(Calendar.DAY_OF_YEAR) != endDate.get(Calendar.DAY_OF_YEAR)
                    || iterDay.get(Calendar.YEAR) != endDate.get(Calendar.YEAR)) {
                // Measured before iterDay is moved to midnight, so on the first day only the time
                // from since to midnight counts, while on later days iterDay is already midnight
                // and a full 86,400,000 ms counts.
                long iterDayMilliseconds = nextDay.getTimeInMillis() - iterDay.getTimeInMillis();
                iterDay.set(Calendar.HOUR_OF_DAY, 0);
                iterDay.set(Calendar.MINUTE, 0);
                iterDay.set(Calendar.SECOND, 0);
                iterDay.set(Calendar.MILLISECOND, 0);
                recordAppInUseOnce(TABLE_DAYS, iterDay.getTime(), appId, activityId, iterDayMilliseconds, launchedThisPeriod);
                Calendar week = (Calendar) iterDay.clone();
                // Moves back to the first day of the same week by the calendar's first-day-of-week
                // setting; getPreferencedUsage makes the same move, so writer and reader agree on
                // the key.
                week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
                recordAppInUseOnce(TABLE_WEEKS, week.getTime(), appId, activityId, iterDayMilliseconds, launchedThisPeriod);
                // Computing the month key alters iterDay itself, so it must follow the day and
                // week calls; iterDay is replaced from nextDay straight after.
                iterDay.set(Calendar.DAY_OF_MONTH, 1);
                recordAppInUseOnce(TABLE_MONTHS, iterDay.getTime(), appId, activityId, iterDayMilliseconds, launchedThisPeriod);

                // Only the first part of an interval carries the launch; later days, weeks and
                // months receive time alone.
                launchedThisPeriod = false;
                iterDay = (Calendar) nextDay.clone();
                nextDay.add(Calendar.DAY_OF_MONTH, 1);
            }
            // iterDay is now either since itself, when no midnight was crossed, or the last
            // midnight before the end.
            long lastDayMilliseconds = endDate.getTimeInMillis() - iterDay.getTimeInMillis();
            Calendar lastDay = (Calendar) endDate.clone();
            lastDay.set(Calendar.HOUR_OF_DAY, 0);
            lastDay.set(Calendar.MINUTE, 0);
            lastDay.set(Calendar.SECOND, 0);
            lastDay.set(Calendar.MILLISECOND, 0);
            recordAppInUseOnce(TABLE_DAYS, lastDay.getTime(), appId, activityId, lastDayMilliseconds, launchedThisPeriod);
            Calendar lastWeek = (Calendar) lastDay.clone();
            lastWeek.set(Calendar.DAY_OF_WEEK, lastWeek.getFirstDayOfWeek());
            recordAppInUseOnce(TABLE_WEEKS, lastWeek.getTime(), appId, activityId, lastDayMilliseconds, launchedThisPeriod);
            lastDay.set(Calendar.DAY_OF_MONTH, 1);
            recordAppInUseOnce(TABLE_MONTHS, lastDay.getTime(), appId, activityId, lastDayMilliseconds, launchedThisPeriod);

            //Since-install totals are keyed by the first run date
            Date installDate = getFirstRunDate();
            if (installDate != null) {
                // launchedThisPeriod still holds the original flag here only if no midnight was
                // crossed; after a crossing it is false, so this row then gets the time without a
                // launch.
                recordAppInUseOnce(TABLE_SINCE_INSTALL, installDate, appId, activityId, millisecondsActive, launchedThisPeriod);
            } else {
                throw new ParseException("Missing install date from db", 1031);
            }
            mDb.setTransactionSuccessful();
        } catch (SQLException sqlex) {
            throw new ParseException("SQLite failed inserting data into db", 1040);
        } catch (PackageManager.NameNotFoundException nnfex) {
            throw new ParseException("SQLite failed inserting app or activity into db", 1043);
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Builds and runs one SQL statement returning a row per listed app plus a total row. Columns
     * are _id, app, label, icon_uri, favourite, system_app, uninstalled, the summed value under
     * the time or launch name, total_time_s in time mode, and a percentage. The first select
     * groups the period table's rows per app; a union all adds rowid 1's identity columns over the
     * summed usage of the included apps.
     */
    private Cursor getAppUsage(String table, Date periodStart, Date periodEnd,
                              boolean showingTime, boolean favesOnly, boolean showZeroes,
                              boolean hideSystem, boolean hideUninstalled,
                              boolean includeHiddenInTotals) {
        Cursor c = null;
        String timeColumn = "";
        String percentColumn = "";
        mDb.beginTransaction();
        try {
            // Path of the private file named by the bare prefix; the SQL appends apps.rowid, so
            // row 42 gets a path ending in app-42, the file ensureAppExistsInDb writes.
            Uri iconFileUriPrefix = Uri.fromFile(mCtx.getFileStreamPath(ICON_FILENAME_PREFIX));
            String joinType = "inner";
            // A left join keeps apps with no row in the period table, whose period_start is then
            // null; the where clause below accepts that null for this reason.
            if (showZeroes) {
                joinType = "left";
            }

            if (showingTime) {
                timeColumn = KEY_TOTALTIME;
                percentColumn = KEY_PERCENTTIME;
            } else {
                timeColumn = KEY_LAUNCHES;
                percentColumn = KEY_PERCENTLAUNCHES;
            }
            // Scalar subquery summing the chosen column over the period, used as the percentage
            // denominator. Equal start and end match one period_start exactly; otherwise between
            // includes both ends.
            StringBuilder totalQuery = new StringBuilder(120
                    + timeColumn.length() + table.length() + KEY_PERIODSTART.length() +
                    KEY_APP.length() + KEY_ACTIVITY.length()
            )
                    .append("select total(").append(timeColumn).append(")")
                    .append(" from ").append(table)
                    .append(" inner join ").append(TABLE_APPS)
                    .append(" on ").append(TABLE_APPS).append('.').append(KEY_ROWID).append('=')
                    .append(table).append('.').append(KEY_APP)
                    .append(" where ");
            if (periodStart.equals(periodEnd)) {
                totalQuery.append(table).append('.').append(KEY_PERIODSTART).append("=").append(periodStart.getTime());
            } else {
                totalQuery.append(KEY_PERIODSTART).append(" between ").append(periodStart.getTime()).append(" and ").append(periodEnd.getTime());
            }
            // Unless hidden apps count in totals, the denominator gets the same favourite, system,
            // uninstalled and hidden conditions as the listed rows; when they do count, it has no
            // app conditions at all.
            if (!includeHiddenInTotals) {
                totalQuery.append(" and ");
                if (favesOnly) {
                    totalQuery.append(TABLE_APPS).append('.').append(KEY_FAVOURITE).append("=1 and ");
                }
                if (hideSystem) {
                    totalQuery.append(TABLE_APPS).append('.').append(KEY_SYSTEM).append("=0 and ");
                }
                if (hideUninstalled) {
                    totalQuery.append(TABLE_APPS).append('.').append(KEY_UNINSTALLED).append(" is null and ");
                }
                totalQuery.append(TABLE_APPS).append('.').append(KEY_HIDDEN).append("=0 ");
            }

            StringBuilder selection = new StringBuilder(500
                    + TABLE_APPS.length() * 5 + KEY_ROWID.length() * 3 + KEY_ID.length()
                    + KEY_LABEL.length() * 2 + iconFileUriPrefix.getPath().length()
                    + KEY_ICONURI.length()
                                + KEY_TOTALTIME.length() * 3
                    + totalQuery.length()
                    + KEY_PERCENTTIME.length()
                    + KEY_LAUNCHES.length() * 3 + KEY_PERCENTLAUNCHES.length()
                    + KEY_CLASS.length() * 3 + KEY_PERIODSTART.length()

                    + KEY_ACTIVITY.length()
                    + APPUSAGE_PACKAGE.length()
                    + CLASS_ACTIVITY_TOTAL.length()

                    + TABLE_APPS.length() * 2 + KEY_ROWID.length() * 2 + KEY_ID.length() + KEY_APP.length() * 2
                    + KEY_FAVOURITE.length() * 2

            )
                    .append("select ")
                    .append(TABLE_APPS).append('.').append(KEY_ROWID).append(' ').append(KEY_ID).append(", ")
                    .append(TABLE_APPS).append('.').append(KEY_CLASS).append(' ').append(KEY_APP).append(", ")
                    .append(TABLE_APPS).append('.').append(KEY_LABEL).append(' ').append(KEY_LABEL).append(", ")
                    .append("('").append(iconFileUriPrefix.getPath()).append("'||")
                    .append(TABLE_APPS).append('.').append(KEY_ROWID).append(") ")
                    .append(KEY_ICONURI).append(", ")
                    .append(TABLE_APPS).append('.').append(KEY_FAVOURITE).append(" ").append(KEY_FAVOURITE).append(", ")
                    .append(TABLE_APPS).append('.').append(KEY_SYSTEM).append(' ').append(KEY_SYSTEM).append(", ")
                    .append(TABLE_APPS).append('.').append(KEY_UNINSTALLED).append(' ').append(KEY_UNINSTALLED).append(", ");
            // Sum of the chosen column per group; total() gives 0.0 rather than null for a group
            // whose values are all null, as with left-joined apps that have no usage.
            String resultExpr = "total(" + table + "." + timeColumn + ")";
            // The case expression shows milliseconds as two units, using round(x - 0.5) as a
            // floor. For 90,061,000 ms, over a day: round(1.042 - 0.5) gives 1 day, and the
            // remaining 3,661,000 ms divided by 3,600,000 rounds to 1 hour. 150,000 ms gives 2
            // minutes and 30 seconds, and anything up to 60,000 ms shows only rounded seconds.
            if (showingTime) {
                selection.append("(case ")
                        .append("when (").append(resultExpr).append(" > 86400000) then (cast (round(")
                        .append(resultExpr).append("/86400000-0.5) as integer) || '")
                        .append(mCtx.getString(R.string.day))
                        .append("' || ")
                        .append("cast (round((").append(resultExpr).append("-round(").append(resultExpr).append("/86400000-0.5)*86400000)/3600000) as integer) || '")
                        .append(mCtx.getString(R.string.hour))
                        .append("') ")
                        .append("when (").append(resultExpr).append(" > 3600000) then (cast (round(")
                        .append(resultExpr).append("/3600000-0.5) as integer) || '")
                        .append(mCtx.getString(R.string.hour))
                        .append("' || ")
                        .append("cast (round((").append(resultExpr).append("-round(").append(resultExpr).append("/3600000-0.5)*3600000)/60000) as integer) || '")
                        .append(mCtx.getString(R.string.minute))
                        .append("') ")
                        .append("when (").append(resultExpr).append(" > 60000) then (cast (round(")
                        .append(resultExpr).append("/60000-0.5) as integer) || '")
                        .append(mCtx.getString(R.string.minute))
                        .append("' || ")
                        .append("cast (round((").append(resultExpr).append("-round(").append(resultExpr).append("/60000-0.5)*60000)/1000) as integer) || '")
                        .append(mCtx.getString(R.string.second))
                        .append("') ")
                        .append("else (cast (round(")
                        .append(resultExpr).append("/1000) as integer) || '")
                        .append(mCtx.getString(R.string.second))
                        .append("') ")
                        .append("end) ")
                        .append(timeColumn).append(", ")
                        .append(resultExpr).append(' ').append(KEY_TOTALTIME_S);
            } else {
                // Launch mode returns the raw sum under the launches name and has no total_time_s
                // column.
                selection.append(resultExpr).append(timeColumn);
            }
            // Percentage to one decimal as round(1000 * part / total) / 10, so 250 of 1000 gives
            // 25.0%. A zero total makes the division null in SQLite, and the concatenation then
            // stays null.
            StringBuilder percentColumnBuilder = new StringBuilder()
                    .append(", ((round(1000.0*")
                    .append(" total(").append(table).append('.').append(timeColumn).append(") /(")
                    .append(totalQuery)
                    .append("))/10.0)||'%') ")
                    .append(percentColumn);
            selection.append(percentColumnBuilder);
            selection.append(" from ").append(TABLE_APPS).append(" ").append(joinType).append(" join ")
                    .append(table).append(" on ")
                    .append(TABLE_APPS).append('.').append(KEY_ROWID).append('=').append(table).append('.')
                    .append(KEY_APP);
            // Copy of the select and from clauses taken before the where clause is added; it is
            // reshaped below into the total row.
            String unionSelection = selection.toString();//Needed later

            // Period match or null period_start, then rowid 1 is excluded so the total row's own
            // usage rows never list as an app, then the optional filters, and hidden=0 in every
            // case.
            StringBuilder where = new StringBuilder();
            if (periodStart.equals(periodEnd)) {
                where.append(" where (").append(table).append('.').append(KEY_PERIODSTART).append("=")
                        .append(periodStart.getTime());
                where.append(" or ").append(table).append('.').append(KEY_PERIODSTART).append(" is null) and ");
            } else {
                where.append(" where ((").append(table).append('.').append(KEY_PERIODSTART).append(" between ")
                        .append(periodStart.getTime());
                where.append(" and ").append(periodEnd.getTime()).append(") or ")
                        .append(table).append('.').append(KEY_PERIODSTART).append(" is null) and ");
            }
            where.append(TABLE_APPS).append('.').append(KEY_ROWID).append("!=1 and ");
            if (favesOnly) {
                where.append(TABLE_APPS).append('.').append(KEY_FAVOURITE).append("=1 and ");
            }
            if (hideSystem) {
                where.append(TABLE_APPS).append('.').append(KEY_SYSTEM).append("=0 and ");
            }
            if (hideUninstalled) {
                where.append(TABLE_APPS).append('.').append(KEY_UNINSTALLED).append(" is null and ");
            }
            where.append(TABLE_APPS).append('.').append(KEY_HIDDEN).append("=0 ");
            selection.append(where);

            // Groups per app so several activities, and over a range several days, collapse into
            // one row.
            selection.append("group by ").append(TABLE_APPS).append('.').append(KEY_ROWID).append(' ');
            // Subquery selecting apps rowid 1 under the alias total_app; joined with no condition,
            // that single row is paired with every usage row.
            StringBuilder totalApp = new StringBuilder(
                    2 * KEY_ROWID.length() + 2 * KEY_LABEL.length() + 2 * KEY_FAVOURITE.length() +
                            KEY_HIDDEN.length() + 2 + KEY_SYSTEM.length() + 2 + KEY_UNINSTALLED.length() + 2

            )
                    .append("(select ").append(KEY_ROWID).append(' ').append(KEY_ROWID).append(", ")
                    .append(KEY_CLASS).append(' ').append(KEY_CLASS).append(", ")
                    .append(KEY_LABEL).append(' ').append(KEY_LABEL).append(", ")
                    .append(KEY_FAVOURITE).append(" ").append(KEY_FAVOURITE).append(", ")
                    .append(KEY_SYSTEM).append(' ').append(KEY_SYSTEM).append(", ")
                    .append(KEY_UNINSTALLED).append(' ').append(KEY_UNINSTALLED).append(" ")
                    .append("from ").append(TABLE_APPS).append(" as total_app").append(" where ").append(KEY_ROWID).append("=1")
                    .append(") as total_app ");
            // Turns the copy into the total-row select: the percentage becomes a fixed '100.0%',
            // select becomes select distinct, and each apps reference becomes total_app, so
            // identity columns come from rowid 1. The from and on clauses are then switched back
            // to apps so usage rows still join the real apps table.
            unionSelection = unionSelection.replace(percentColumnBuilder,
                    ", '100.0%' " + percentColumn);
            unionSelection = unionSelection.replace("select ", "select distinct ");
            unionSelection = unionSelection.replace(TABLE_APPS, "total_app");
            unionSelection = unionSelection.replace("from total_app", "from " + TABLE_APPS);//Can't be replaced above
            unionSelection = unionSelection.replace("on total_app", "on " + TABLE_APPS);//Can't be replaced above

            // The where clause is not renamed, so its filters still act on the real apps rows
            // being summed and rowid 1 stays excluded; with hidden apps counted in totals, the
            // favourite and hidden conditions are cut out so the total covers those apps too.
            String unionWhere = where.toString();
            if (includeHiddenInTotals) {
                unionWhere = unionWhere.replace("and " + TABLE_APPS + "." + KEY_FAVOURITE + "=1", "");
                unionWhere = unionWhere.replace("and " + TABLE_APPS + "." + KEY_HIDDEN + "=0", "");
            }
            selection.append("union all ").append(unionSelection).append(" join ").append(totalApp).append(unionWhere);
            // This clause follows only the total-row select, grouped on its first column, and
            // drops the total row when its sum is zero.
            if (!showZeroes) {
                if (showingTime) {
                    selection.append(" group by 1 having ").append(KEY_TOTALTIME_S).append(">0 ");
                } else {
                    selection.append(" group by 1 having ").append(KEY_LAUNCHES).append(">0 ");
                }
            }

            //Sort and return the result
            selection.append("order by ").append(resultExpr).append(" desc,  ")
                    .append(TABLE_APPS).append('.').append(KEY_ROWID).append(" asc ");
            String query = selection.toString();
            c = mDb.rawQuery(query, null);
            mDb.setTransactionSuccessful();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            if (c != null) {
                c.close();
            }
            c = null;
        } finally {
            mDb.endTransaction();
        }
        return c;
    }

    /**
     * Reads the stored period and filters and asks getAppUsage for the matching table and range.
     * Dates are cut to UTC midnight, then moved to the week's first day or the month's 1st as
     * recordAppInUse does, so equality finds the rows. Since install uses the first run date for
     * both ends, while PERIOD_SPECIFY and any unknown period read day rows from start to end
     * inclusive. The result is null without a first run date or when the query cannot be built.
     */
    public Cursor getPreferencedUsage() {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            Date periodStart = getPeriodStart();
            if (periodStart == null) { //Use today if no start date
                periodStart = (new GregorianCalendar(TimeZone.getTimeZone("UTC"))).getTime();
            }
            GregorianCalendar calStart = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calStart.setTime(periodStart);
            calStart.set(Calendar.HOUR_OF_DAY, 0);
            calStart.set(Calendar.MINUTE, 0);
            calStart.set(Calendar.SECOND, 0);
            calStart.set(Calendar.MILLISECOND, 0);
            switch (getShowingPeriod()) {
                case PERIOD_DAY:// Today
                    c = getAppUsage(TABLE_DAYS, calStart.getTime(), calStart.getTime(),
                            getShowingTime(), getFavesOnly(), getShowZeroes(),
                            getHideSystem(), getHideUninstalled(),
                            getIncludeHiddenInTotals());
                    break;
                case PERIOD_WEEK:// This week (to today)
                    calStart.set(Calendar.DAY_OF_WEEK, calStart.getFirstDayOfWeek());
                    c = getAppUsage(TABLE_WEEKS, calStart.getTime(), calStart.getTime(),
                            getShowingTime(), getFavesOnly(), getShowZeroes(),
                            getHideSystem(), getHideUninstalled(),
                            getIncludeHiddenInTotals());
                    break;
                case PERIOD_MONTH:// This month (to today)
                    calStart.set(Calendar.DAY_OF_MONTH, 1);
                    c = getAppUsage(TABLE_MONTHS, calStart.getTime(), calStart.getTime(),
                            getShowingTime(), getFavesOnly(), getShowZeroes(),
                            getHideSystem(), getHideUninstalled(),
                            getIncludeHiddenInTotals());
                    break;
                case PERIOD_SINCE_INSTALL://Since first run
                    Date installDate = getFirstRunDate();
                    if (installDate != null) {
                        c = getAppUsage(TABLE_SINCE_INSTALL, installDate, installDate,
                                getShowingTime(), getFavesOnly(), getShowZeroes(),
                                getHideSystem(), getHideUninstalled(),
                                getIncludeHiddenInTotals());
                    }
                    break;
                default:// Specified period - PERIOD_SPECIFY
                    Date periodEnd = getPeriodEnd();
                    if (periodEnd == null) {//Use today if no end date
                        periodEnd = (new GregorianCalendar(TimeZone.getTimeZone("UTC"))).getTime();
                    }
                    GregorianCalendar calEnd = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    calEnd.setTime(periodEnd);
                    calEnd.set(Calendar.HOUR_OF_DAY, 0);
                    calEnd.set(Calendar.MINUTE, 0);
                    calEnd.set(Calendar.SECOND, 0);
                    calEnd.set(Calendar.MILLISECOND, 0);
                    // Day rows are keyed by their midnight, so a range from the start midnight to
                    // the end midnight takes in the whole end day through between.
                    c = getAppUsage(TABLE_DAYS, calStart.getTime(), calEnd.getTime(),
                            getShowingTime(), getFavesOnly(), getShowZeroes(),
                            getHideSystem(), getHideUninstalled(),
                            getIncludeHiddenInTotals());
                    break;
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        return c;
    }

    /**
     * Resets apps rowid 1's label from the current string resource and rewrites app-1 from the
     * bundled total icon; the activities total row keeps its label. A failed icon copy deletes
     * app-1 and, because setTransactionSuccessful follows the copy, also rolls back the label
     * change.
     */
    public void updateTotalLabels() {
        long rowId = 1;
        InputStream iconInput = mCtx.getResources().openRawResource(R.drawable.apps_total);
        FileOutputStream iconOutput = null;
        mDb.beginTransaction();
        try {
            ContentValues newLabel = new ContentValues();
            newLabel.put(KEY_LABEL, mCtx.getString(R.string.all_apps_total));
            mDb.update(TABLE_APPS, newLabel, KEY_ROWID + "=" + rowId, null);
            byte[] writeBuffer = new byte[ICON_BUFFER_SIZE];
            iconOutput = mCtx.openFileOutput(ICON_FILENAME_PREFIX + rowId, Context.MODE_PRIVATE);
            int numRead;
            while ((numRead = iconInput.read(writeBuffer)) >= 0) {
                iconOutput.write(writeBuffer, 0, numRead);
            }
            mDb.setTransactionSuccessful();
        } catch (Resources.NotFoundException nfe) {//Unlikely as we just accessed it above
        } catch (IOException ioe) {//Failed to write icon
            if (rowId != -1) {
                mCtx.deleteFile(ICON_FILENAME_PREFIX + rowId);
            }
        } catch (SQLException sqlex) {
        } finally {
            mDb.endTransaction();
            try {
                if (iconOutput != null) {
                    iconOutput.close();
                }
                if (iconInput != null) {
                    iconInput.close();
                }
            } catch (IOException iex) {/*Access compensation not possible*/}
        }
    }

    /**
     * Refreshes version code, version name and label for a package already in apps, then rewrites
     * its icon from the installed package; an unknown package changes nothing. There is no generic
     * fallback: an icon id of 0 leaves the old file. A missing resource or failed write ends the
     * transaction unmarked, undoing the metadata update too, and a failed write also deletes the
     * icon file.
     */
    public void updateApp(String packageName) {
        Cursor c = null;
        long rowId = -1;
        PackageManager pm = mCtx.getPackageManager();
        InputStream iconInput = null;
        FileOutputStream iconOutput = null;
        mDb.beginTransaction();
        try {
            // Looked up before touching the database, so an uninstalled package ends here with
            // nothing changed.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            if (packageInfo.applicationInfo == null) {
                //Package exists but has no application info
                throw new PackageManager.NameNotFoundException();
            }
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_ROWID},
                    KEY_CLASS + "='" + packageName + "'",
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                rowId = c.getLong(0);
            }
            if (rowId != -1) {
                ContentValues newVersion = new ContentValues();
                newVersion.put(KEY_VERSION, packageInfo.versionCode);
                newVersion.put(KEY_VERSIONTEXT, packageInfo.versionName);
                newVersion.put(KEY_LABEL, packageInfo.applicationInfo.loadLabel(pm).toString());
                mDb.update(TABLE_APPS, newVersion, KEY_ROWID + "=" + rowId, null);
            }
            if (packageInfo.applicationInfo.icon > 0 && rowId != -1) {
                c.moveToFirst();
                iconInput = pm.getResourcesForApplication(packageName).openRawResource(packageInfo.applicationInfo.icon);
                iconOutput = mCtx.openFileOutput(ICON_FILENAME_PREFIX + rowId, Context.MODE_PRIVATE);
                int numRead;
                byte[] writeBuffer = new byte[ICON_BUFFER_SIZE];
                while ((numRead = iconInput.read(writeBuffer)) >= 0) {
                    iconOutput.write(writeBuffer, 0, numRead);
                }
            }
            mDb.setTransactionSuccessful();
        } catch (Resources.NotFoundException nfe) {//Icon resource missing
        } catch (PackageManager.NameNotFoundException nnf) {//Package uninstalled
        } catch (IOException ioe) {//Failed to write icon
            if (rowId != -1) {
                mCtx.deleteFile(ICON_FILENAME_PREFIX + rowId);
            }
        } catch (SQLException sqlex) {
        } finally {
            mDb.endTransaction();
            try {
                if (iconOutput != null) {
                    iconOutput.close();
                }
                if (iconInput != null) {
                    iconInput.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Sets hidden to 1 and throws SQLiteException unless exactly one row changed; the transaction
     * is then left unmarked and the update undone.
     */
    public void hideApp(long appId) {
        mDb.beginTransaction();
        try {
            ContentValues newHiddenValue = new ContentValues();
            newHiddenValue.put(KEY_HIDDEN, 1);
            int rowsAffected = mDb.update(TABLE_APPS, newHiddenValue, KEY_ROWID + "=" + appId, null);
            if (rowsAffected != 1) {
                throw new SQLiteException("Update TABLE_APPS hidden value failed- no such KEY_ROWID or too many");
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Flips the flag as 1 minus its value, so 0 becomes 1 and 1 becomes 0; a missing row throws
     * SQLiteException with nothing changed.
     */
    public void toggleAppHidden(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_HIDDEN},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                ContentValues newHiddenValue = new ContentValues();
                newHiddenValue.put(KEY_HIDDEN, 1 - c.getInt(0));
                int rowsAffected = mDb.update(TABLE_APPS, newHiddenValue, KEY_ROWID + "=" + appId, null);
                if (rowsAffected != 1) {
                    throw new SQLiteException("Update TABLE_APPS hidden failed- no such KEY_ROWID or too many");
                }
                mDb.setTransactionSuccessful();
            } else {
                throw new SQLiteException("Update TABLE_APPS hidden failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * Same flip for the favourite flag, with the same exceptions.
     */
    public void toggleAppFave(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_FAVOURITE},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                ContentValues newFaveValue = new ContentValues();
                newFaveValue.put(KEY_FAVOURITE, 1 - c.getInt(0));
                int rowsAffected = mDb.update(TABLE_APPS, newFaveValue, KEY_ROWID + "=" + appId, null);
                if (rowsAffected != 1) {
                    throw new SQLiteException("Update TABLE_APPS fave failed- no such KEY_ROWID or too many");
                }
                mDb.setTransactionSuccessful();
            } else {
                throw new SQLiteException("Update TABLE_APPS fave failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * No where clause, so every row, the total row included, becomes visible.
     */
    public void unhideAll() {
        mDb.beginTransaction();
        try {
            ContentValues unhideValues = new ContentValues();
            unhideValues.put(KEY_HIDDEN, 0);
            mDb.update(TABLE_APPS, unhideValues, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Deletes usage rows of every app except rowid 1 from all four period tables. Keeping app 1
     * keeps since_install rowid 1 and so the first run date that getFirstRunDate and
     * recordAppInUse rely on; apps, activities, preferences and current_app are untouched.
     */
    public void resetDatabase() {
        mDb.beginTransaction();
        try {
            mDb.delete(TABLE_DAYS, KEY_APP + "!=1", null);
            mDb.delete(TABLE_WEEKS, KEY_APP + "!=1", null);
            mDb.delete(TABLE_MONTHS, KEY_APP + "!=1", null);
            mDb.delete(TABLE_SINCE_INSTALL, KEY_APP + "!=1", null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * The single-row getters from here on share one pattern: query apps by rowid, mark the
     * transaction before returning the value, and throw SQLiteException when no row matches.
     */
    public String getLabel(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_LABEL},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                String label = c.getString(0);
                mDb.setTransactionSuccessful();
                return label;
            } else {
                throw new SQLiteException("Get TABLE_APPS label failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * version_text is nullable, so this can return null.
     */
    public String getVersionString(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_VERSIONTEXT},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                String versionString = c.getString(0);
                mDb.setTransactionSuccessful();
                return versionString;
            } else {
                throw new SQLiteException("Get TABLE_APPS version string failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * Returns the class column: a package name, or the flattened total component for rowid 1.
     */
    public String getPackage(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_CLASS},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                String strPackage = c.getString(0);
                mDb.setTransactionSuccessful();
                return strPackage;
            } else {
                throw new SQLiteException("Get TABLE_APPS package failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * Only a stored 1 counts as true.
     */
    public boolean isSystemApp(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_SYSTEM},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                boolean systemApp;
                if (c.getInt(0) == 1) {
                    systemApp = true;
                } else {
                    systemApp = false;
                }
                mDb.setTransactionSuccessful();
                return systemApp;
            } else {
                throw new SQLiteException("Get TABLE_APPS system app failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    public boolean isFave(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_FAVOURITE},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                boolean fave;
                if (c.getInt(0) == 1) {
                    fave = true;
                } else {
                    fave = false;
                }
                mDb.setTransactionSuccessful();
                return fave;
            } else {
                throw new SQLiteException("Get TABLE_APPS favourite failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    public boolean isHidden(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_HIDDEN},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                boolean hidden;
                if (c.getInt(0) == 1) {
                    hidden = true;
                } else {
                    hidden = false;
                }
                mDb.setTransactionSuccessful();
                return hidden;
            } else {
                throw new SQLiteException("Get TABLE_APPS hidden failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    public Date getInstallDate(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_INSTALLED},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                Date installDate = new Date(c.getLong(0));
                mDb.setTransactionSuccessful();
                return installDate;
            } else {
                throw new SQLiteException("Get TABLE_APPS install date failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * null while the app is still installed; in this class only packageRemoved sets the column.
     */
    public Date getUninstallDate(long appId) {
        Date uninstallDate = null;
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_UNINSTALLED},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                if (!c.isNull(0)) {
                    uninstallDate = new Date(c.getLong(0));
                }
                mDb.setTransactionSuccessful();
                return uninstallDate;
            } else {
                throw new SQLiteException("Get TABLE_APPS install date failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * null until recordAppInUse first credits the app.
     */
    public Date getFirstLaunch(long appId) {
        Date firstLaunch = null;
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_FIRSTLAUNCH},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                if (!c.isNull(0)) {
                    firstLaunch = new Date(c.getLong(0));
                }
                mDb.setTransactionSuccessful();
                return firstLaunch;
            } else {
                throw new SQLiteException("Get TABLE_APPS first launch time failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    public Date getLastLaunch(long appId) {
        Date lastLaunch = null;
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_APPS,
                    new String[]{KEY_LASTLAUNCH},
                    KEY_ROWID + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                if (!c.isNull(0)) {
                    lastLaunch = new Date(c.getLong(0));
                }
                mDb.setTransactionSuccessful();
                return lastLaunch;
            } else {
                throw new SQLiteException("Get TABLE_APPS last launch time failed- no such KEY_ROWID");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * Sums launches over every since_install row for the app, across all its activities. An
     * aggregate without group by yields one row, and total() gives 0 when the app has no rows, so
     * an unused app returns 0.
     */
    public long getTotalLaunches(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_SINCE_INSTALL,
                    new String[]{"total(" + KEY_LAUNCHES + ")"},
                    KEY_APP + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                long totalLaunches = c.getLong(0);
                mDb.setTransactionSuccessful();
                return totalLaunches;
            } else {
                throw new SQLiteException("Get TABLE_SINCE_INSTALL total launches failed");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * Same sum for milliseconds in front, read from the since_install rows.
     */
    public long getTotalTime(long appId) {
        Cursor c = null;
        mDb.beginTransaction();
        try {
            c = mDb.query(TABLE_SINCE_INSTALL,
                    new String[]{"total(" + KEY_TOTALTIME + ")"},
                    KEY_APP + "=" + appId,
                    null, null, null, null,
                    "1");
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                long totalTime = c.getLong(0);
                mDb.setTransactionSuccessful();
                return totalTime;
            } else {
                throw new SQLiteException("Get TABLE_SINCE_INSTALL total time failed");
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mDb.endTransaction();
        }
    }

    /**
     * Appends a row with the current time and the given zone id; in this class rows here are only
     * added, next to the one written at creation.
     */
    public void logNewTimezone(String timezoneId) {
        mDb.beginTransaction();
        try {
            ContentValues newTimezone = new ContentValues();
            Calendar timeSet = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            newTimezone.put(KEY_TIME_SET, timeSet.getTimeInMillis());
            newTimezone.put(KEY_TIMEZONE, timezoneId);
            mDb.insertOrThrow(TABLE_TIMEZONES, null, newTimezone);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }
}

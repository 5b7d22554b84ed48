package com.melsania.appusage;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Preference Screen for user to select UI options.
 */
public class Preferences extends Activity
    implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    /**
     * Radio Button / View / Control components for UI.
     */
    private RadioButton mTimeRadio, mLaunchesRadio;

    private RadioButton mDayRadio, mWeekRadio, mMonthRadio,
            mSinceInstallRadio, mSpecifyRangeRadio;

    private Button mSpecifyDate1Button, mSpecifyDate2Button;

    private CheckBox mFavesCheckBox, mShowZeroesCheckBox;

    private CheckBox mHideSystemCheckBox, mHideUninstalledCheckBox;

    private CheckBox mIncludeHiddenInTotalsCheckBox;

    /**
     * Database adapter to persist UI preferences.
     */
    private UsageDbAdapter mDbHelper;

    /**
     * Identifies whether date1 or date2 in range started edit.
     */
    private boolean mDate1Clicked = false, mDate2Clicked = false;

    /**
     * Called when the activity is first created. This function is called to
     * initialize the UI elements for the activity and to create a database
     * adapter object.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *            previously being shut down then this Bundle contains the data
     *            it most recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reading and writing of settings starts here and goes through mDbHelper for the life of
        // this screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

        mDbHelper = new UsageDbAdapter(getApplicationContext());
        try {
            mDbHelper.open();
        } catch (SQLiteException e) {
            // Ignored: the screen is still shown without an open database.
        }

        mTimeRadio = (RadioButton) findViewById(R.id.timeRadio);
        mLaunchesRadio = (RadioButton) findViewById(R.id.launchesRadio);

        mDayRadio = (RadioButton) findViewById(R.id.dayRadio);
        mWeekRadio = (RadioButton) findViewById(R.id.weekRadio);
        mMonthRadio = (RadioButton) findViewById(R.id.monthRadio);
        mSinceInstallRadio = (RadioButton) findViewById(R.id.sinceInstallRadio);
        mSpecifyRangeRadio = (RadioButton) findViewById(R.id.dateRangeRadio);

        mSpecifyDate1Button = (Button) findViewById(R.id.specifyDate1Button);
        mSpecifyDate2Button = (Button) findViewById(R.id.specifyDate2Button);

        mFavesCheckBox = (CheckBox) findViewById(R.id.favesCheckBox);
        mShowZeroesCheckBox = (CheckBox) findViewById(R.id.showZeroesCheckBox);

        mHideSystemCheckBox = (CheckBox) findViewById(R.id.hideSystemCheckBox);
        mHideUninstalledCheckBox = (CheckBox) findViewById(R.id.hideUninstalledCheckBox);

        mIncludeHiddenInTotalsCheckBox = (CheckBox) findViewById(R.id.includeHiddenInTotalsCheckBox);

        mTimeRadio.setOnClickListener(this);
        mLaunchesRadio.setOnClickListener(this);

        mDayRadio.setOnClickListener(this);
        mWeekRadio.setOnClickListener(this);
        mMonthRadio.setOnClickListener(this);
        mSinceInstallRadio.setOnClickListener(this);
        mSpecifyRangeRadio.setOnClickListener(this);

        mSpecifyDate1Button.setOnClickListener(this);
        mSpecifyDate2Button.setOnClickListener(this);

        mFavesCheckBox.setOnClickListener(this);
        mShowZeroesCheckBox.setOnClickListener(this);

        mHideSystemCheckBox.setOnClickListener(this);
        mHideUninstalledCheckBox.setOnClickListener(this);

        mIncludeHiddenInTotalsCheckBox.setOnClickListener(this);
    }

    /**
     * Called just before the activity becomes visible to the user. This
     * function is called to associate the data stored in the database with the
     * UI elements and update them appropriately.
     *
     * When onResume is called the set of radio buttons and the checkboxes that
     * represent the existing user settings, e.g. faves only or any checkbox
     * items, is loaded from the database and displayed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Settings are reloaded on every resume, not only on create, so the screen shows what is
        // stored now.
        if (mDbHelper.getShowingTime()) {
            mTimeRadio.setChecked(true);
        } else {
            mLaunchesRadio.setChecked(true);
        }
        switch (mDbHelper.getShowingPeriod()) {
            case UsageDbAdapter.PERIOD_DAY: {
                mDayRadio.setChecked(true);
                break;
            }
            case UsageDbAdapter.PERIOD_WEEK: {
                mWeekRadio.setChecked(true);
                break;
            }
            case UsageDbAdapter.PERIOD_MONTH: {
                mMonthRadio.setChecked(true);
                break;
            }
            case UsageDbAdapter.PERIOD_SINCE_INSTALL: {
                mSinceInstallRadio.setChecked(true);
                break;
            }
            // PERIOD_SPECIFY, which onClick stores for a date range, lands here, as does any other
            // value.
            default: {
                mSpecifyRangeRadio.setChecked(true);
                break;
            }
        }
        mFavesCheckBox.setChecked(mDbHelper.getFavesOnly());
        mShowZeroesCheckBox.setChecked(mDbHelper.getShowZeroes());

        mHideSystemCheckBox.setChecked(mDbHelper.getHideSystem());
        mHideUninstalledCheckBox.setChecked(mDbHelper.getHideUninstalled());

        mIncludeHiddenInTotalsCheckBox.setChecked(mDbHelper.getIncludeHiddenInTotals());

        // Must run after the radios are checked, since it reads their checked state to place the
        // date buttons.
        updateViewState();
    }

    /**
     * Helper function which updates the state of the two date buttons based on
     * which radio button is currently selected.
     *
     * Whenever the user toggles which selection radio button is currently checked the
     * Specify Date1 and Date2 buttons in the Time Period selection controls are
     * updated to show:
     *
     *   1. If a date range is selected then both buttons shown.
     *   2. If Since Install is selected then both Date1 and Date2 are hidden.
     *   3. Otherwise the Date1 button is shown with the text matching the
     *      selected period, and the Date2 button is made invisible.
     */
    private void updateViewState() {
        if (mSpecifyRangeRadio.isChecked()) {
            // Date1 may still show the day, week or month label from an earlier choice, so it is
            // reset.
            mSpecifyDate1Button.setText(R.string.set_start_date);

            mSpecifyDate1Button.setVisibility(View.VISIBLE);
            mSpecifyDate2Button.setVisibility(View.VISIBLE);
        } else if (mSinceInstallRadio.isChecked()) {
            // GONE frees the space of both buttons, since no date applies to the since-install
            // period.
            mSpecifyDate1Button.setVisibility(View.GONE);
            mSpecifyDate2Button.setVisibility(View.GONE);
        } else {
            mSpecifyDate1Button.setVisibility(View.VISIBLE);
            // INVISIBLE keeps Date2's space, so the Date1 button does not shift.
            mSpecifyDate2Button.setVisibility(View.INVISIBLE);
            if (mDayRadio.isChecked()) {
                mSpecifyDate1Button.setText(R.string.set_day);
            } else if (mWeekRadio.isChecked()) {
                mSpecifyDate1Button.setText(R.string.set_week);
            } else if (mMonthRadio.isChecked()) {
                mSpecifyDate1Button.setText(R.string.set_month);
            }
        }
    }

    /**
     * Called when an clickable element is clicked.
     *
     * Persists any changes to the UI settings to the database so these changes are
     * preserved when the screen is exited.
     *
     * @param v the clicked view
     */
    public void onClick (View v) {
        if (v == mTimeRadio) {
            mDbHelper.setShowingTime(true);
        } else if (v == mLaunchesRadio) {
            mDbHelper.setShowingTime(false);
        } else if (v == mDayRadio) {
            mDbHelper.setShowingPeriod(UsageDbAdapter.PERIOD_DAY);
        } else if (v == mWeekRadio) {
            mDbHelper.setShowingPeriod(UsageDbAdapter.PERIOD_WEEK);
        } else if (v == mMonthRadio) {
            mDbHelper.setShowingPeriod(UsageDbAdapter.PERIOD_MONTH);
        } else if (v == mSinceInstallRadio) {
            mDbHelper.setShowingPeriod(UsageDbAdapter.PERIOD_SINCE_INSTALL);
        } else if (v == mSpecifyRangeRadio) {
            mDbHelper.setShowingPeriod(UsageDbAdapter.PERIOD_SPECIFY);
        } else if (v == mSpecifyDate1Button) {
            // Marks which date the dialog edits; onDateSet reads and clears this flag.
            mDate1Clicked = true;
            Date oldDate = mDbHelper.getPeriodStart();
            // With no stored start date the dialog opens on the current date.
            if (oldDate == null) {
                oldDate = new GregorianCalendar(TimeZone.getTimeZone("UTC")).getTime();
            }
            // Stored dates are midnight UTC, so the date is read in UTC; MONTH is 0-11, the same
            // base the dialog takes.
            GregorianCalendar old = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            old.setTime(oldDate);
            DatePickerDialog dialog =
                new DatePickerDialog(this, this, old.get(Calendar.YEAR), old.get(Calendar.MONTH),
                        old.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        } else if (v == mSpecifyDate2Button) {
            // A start-date dialog that was cancelled must not take this date.
            mDate1Clicked = false;
            mDate2Clicked = true;
            Date oldDate = mDbHelper.getPeriodEnd();
            if (oldDate == null) {
                oldDate = new GregorianCalendar(TimeZone.getTimeZone("UTC")).getTime();
            }
            GregorianCalendar old = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            old.setTime(oldDate);
            DatePickerDialog dialog =
                new DatePickerDialog(this, this, old.get(Calendar.YEAR), old.get(Calendar.MONTH),
                        old.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        } else if (v == mFavesCheckBox) {
            // A CheckBox toggles before its click listener runs, so isChecked already holds the
            // new value.
            mDbHelper.setFavesOnly(mFavesCheckBox.isChecked());
        } else if (v == mShowZeroesCheckBox) {
            mDbHelper.setShowZeroes(mShowZeroesCheckBox.isChecked());
        } else if (v == mHideSystemCheckBox) {
            mDbHelper.setHideSystem(mHideSystemCheckBox.isChecked());
        } else if (v == mHideUninstalledCheckBox) {
            mDbHelper.setHideUninstalled(mHideUninstalledCheckBox.isChecked());
        } else if (v == mIncludeHiddenInTotalsCheckBox) {
            mDbHelper.setIncludeHiddenInTotals(mIncludeHiddenInTotalsCheckBox.isChecked());
        }

        // Runs after every click so the date buttons follow the newly chosen period.
        updateViewState();
    }

    @Override
    protected void onDestroy() {
        mDbHelper.close();
        super.onDestroy();
    }

    /**
     * Called when a date has been set in the DatePickerDialog.
     *
     * A start / end date has been set by the user, updates the database to record these dates.
     * A date matching the current day (or period) is stored as null.
     *
     * @param view The view associated with this listener.
     * @param year The year that was set.
     * @param monthOfYear The month that was set (0-11) for compatibility
     *  with {@link java.util.Calendar}.
     * @param dayOfMonth The day of the month that was set.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Midnight UTC today; a picked date that equals this after snapping means the current
        // period and is stored as null.
        GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // If neither flag is set the picked date is ignored; each flag is cleared once its date is
        // stored.
        if (mDate1Clicked) {
            GregorianCalendar newDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // Only the year comes from the picker here; month and day stay today's until a branch
            // below sets them, so an unchanged pick equals now.
            newDate.set(Calendar.YEAR, year);
            newDate.set(Calendar.HOUR_OF_DAY, 0);
            newDate.set(Calendar.MINUTE, 0);
            newDate.set(Calendar.SECOND, 0);
            newDate.set(Calendar.MILLISECOND, 0);

            // A day or a range takes the exact picked day; a month snaps to its first day, a week
            // to its start.
            if (mDbHelper.getShowingPeriod() != UsageDbAdapter.PERIOD_DAY
                && mDbHelper.getShowingPeriod() != UsageDbAdapter.PERIOD_SPECIFY) {
                if (mDbHelper.getShowingPeriod() == UsageDbAdapter.PERIOD_MONTH) {
                    // Picking any day in the current month leaves newDate at today's midnight,
                    // equal to now, so null is stored.
                    if (now.get(Calendar.MONTH) != monthOfYear
                        || now.get(Calendar.YEAR) != year) {
                        newDate.set(Calendar.MONTH, monthOfYear);
                        newDate.set(Calendar.DAY_OF_MONTH, 1);
                        now.set(Calendar.DAY_OF_MONTH, 1);
                    }
                } else if (mDbHelper.getShowingPeriod() == UsageDbAdapter.PERIOD_WEEK) {
                    newDate.set(Calendar.YEAR, year);
                    newDate.set(Calendar.MONTH, monthOfYear);
                    newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // These reads make the calendar compute its fields from the date just set, so
                    // the DAY_OF_WEEK set below moves within that date's week.
                    newDate.get(Calendar.DAY_OF_WEEK);
                    newDate.get(Calendar.WEEK_OF_MONTH);
                    // Both dates snap to the locale's first day of their week, so any day in the
                    // current week equals now. Example: with Sunday first, a Wednesday moves back
                    // three days.
                    newDate.set(Calendar.DAY_OF_WEEK, newDate.getFirstDayOfWeek());
                    now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
                }
            } else {
                // Today keeps newDate equal to now, which stores null; any other day is stored as
                // picked.
                if (now.get(Calendar.DAY_OF_MONTH) != dayOfMonth ||
                    now.get(Calendar.MONTH) != monthOfYear ||
                    now.get(Calendar.YEAR) != year) {
                    newDate.set(Calendar.MONTH, monthOfYear);
                    newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                }
            }
            // Millisecond equality holds only because both sides were zeroed to midnight UTC.
            if (newDate.getTimeInMillis() == now.getTimeInMillis()) {
                mDbHelper.setPeriodStart(null);
            } else {
                mDbHelper.setPeriodStart(newDate.getTime());
            }
            mDate1Clicked = false;
        } else if (mDate2Clicked) {
            GregorianCalendar newDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            newDate.set(Calendar.YEAR, year);
            newDate.set(Calendar.HOUR_OF_DAY, 0);
            newDate.set(Calendar.MINUTE, 0);
            newDate.set(Calendar.SECOND, 0);
            newDate.set(Calendar.MILLISECOND, 0);
            // Same rule as the start date: picking today stores null as the end date.
            if (now.get(Calendar.DAY_OF_MONTH) != dayOfMonth ||
                now.get(Calendar.MONTH) != monthOfYear ||
                now.get(Calendar.YEAR) != year) {
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
            if (newDate.getTimeInMillis() == now.getTimeInMillis()) {
                mDbHelper.setPeriodEnd(null);
            } else {
                mDbHelper.setPeriodEnd(newDate.getTime());
            }
            mDate2Clicked = false;
        }
    }
}

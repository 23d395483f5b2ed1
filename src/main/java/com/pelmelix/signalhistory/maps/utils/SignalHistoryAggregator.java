/*
 * Keeps long-term signal history tables and map tile aggregates up to date from raw mobile-signal
 * and no-signal entries read through M2SdkInterface. Raw entries are converted to SignalSample
 * objects, stored, turned into single-sample AggregatePoint buckets, and merged into per-day
 * (table 0), per-week (table 1) and per-month (table 2) records and into per-tile aggregates at
 * each zoom level. updateHistory is the main entry point: it either imports entries since the last
 * stored insertion time or backfills recent months, weeks and days, then runs the merge
 * maintenance passes. The constructor runs one-time table repairs guarded by preference flags. All
 * paths share the SharedPreferences editor and the subscription id.
 */
package com.pelmelix.signalhistory.maps.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import signal.SignalRecord;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pelmelix.sdk.M2SdkInterface;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import app.signal.SignalDatabase;
import model.AggregatePoint;
import model.CustomArea;
import model.SignalSample;
import signal.map.SignalMonitor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

/**
 * Combines SDK signal entries into history records and map tiles; every method works against the
 * one SignalDatabase instance fetched in the constructor.
 */
public class SignalHistoryAggregator {
    /**
     * Holds raw samples, the history tables (selected by int table id), tile aggregates per zoom
     * level and custom areas.
     */
    private SignalDatabase database;
    private Context context;
    private SharedPreferences prefs;

    /**
     * One editor shared by every method; each writer calls commit() so flags and timestamps are
     * persisted synchronously before work continues.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Created lazily by clusterByTile and reused on later calls.
     */
    private TileGrid tileGrid = null;
    /**
     * Stays -1 until the constructor reads the default SIM slot, and is refreshed at the start of
     * each updateHistory call so SDK queries follow the current default.
     */
    int subscriptionId = -1;

    /**
     * Besides wiring dependencies, runs two one-time migrations whose done-flags are committed
     * only after the work returns, so a migration that throws will be retried on the next
     * construction.
     */
    public SignalHistoryAggregator(Context context) {

        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.database = SignalDatabase.getInstance(this.context);
        this.subscriptionId = SignalMonitor.getInstance(context).getDefaultSimSlot();
        this.prefsEditor = prefs.edit();

        // rebuildAllTables runs once per install: it re-cuts the monthly, weekly and daily tables
        // into one record per period.
        if (!prefs.getBoolean("correct_history_table", false)) {
            rebuildAllTables();
            prefsEditor.putBoolean("correct_history_table", true);
            prefsEditor.commit();
        }

        // The flag is set whatever the package name is, so fixHistoryTables runs at most once, and
        // only when the package name matches one fixed value, ignoring case.
        if (!prefs.getBoolean("fix_history_table", false)) {
            if (context.getPackageName().equalsIgnoreCase("com.example.signaltracker")) {
                fixHistoryTables();
            }
            prefsEditor.putBoolean("fix_history_table", true);
            prefsEditor.commit();
        }
    }

    /**
     * Feeds new buckets into the daily table, continuing the latest daily record when one exists,
     * or starting fresh otherwise.
     */
    private void updateDailyTable(ArrayList<AggregatePoint> samples) {
        AggregatePoint history = database.getLatestHistory(0);
        // getLatestHistory never returns null here; a zero startTime is how it signals that the
        // table has no records yet.
        boolean didRetrieveRecord = history.startTime != 0;
        if (!didRetrieveRecord) {
            Calendar nextNoon = Calendar.getInstance();
            nextNoon.set(Calendar.HOUR_OF_DAY, 0);
            nextNoon.set(Calendar.MINUTE, 0);
            nextNoon.set(Calendar.SECOND, 0);
            nextNoon.set(Calendar.MILLISECOND, 0);
            // With no daily record, the first day starts at the stored initial time, falling back
            // to today's local midnight when none is stored.
            history.startTime = prefs.getLong("initial_time", nextNoon.getTimeInMillis());
        }
        // Passing didRetrieveRecord makes aggregateInto update the existing latest record for the
        // first day instead of inserting a duplicate row.
        aggregateInto(history, 0, samples, Calendar.DAY_OF_YEAR, didRetrieveRecord);
    }

    /**
     * Re-derives monthly history and highest-zoom tiles from signals already in the database,
     * starting at the month that contains timeChecked and walking month by month up to now. Only
     * signals at or after timeChecked are read; earlier parts of the first month keep what the
     * tables already hold.
     */
    private void rebuildMonthlyRegions(Calendar timeChecked) {

        Calendar startMonth = Calendar.getInstance();
        startMonth.setTimeInMillis(timeChecked.getTimeInMillis());
        startMonth.set(Calendar.DATE, 1);
        startMonth.set(Calendar.HOUR_OF_DAY, 0);
        startMonth.set(Calendar.MINUTE, 0);
        startMonth.set(Calendar.SECOND, 0);
        startMonth.set(Calendar.MILLISECOND, 0);
        // Reversing puts the last entry of getZoomLevels first; that entry is used as the zoom
        // level for clustering. The list must not be empty, or get(0) throws.
        ArrayList<Integer> zoomLevels = database.getZoomLevels();
        Collections.reverse(zoomLevels);
        // Fixed for the whole rebuild; the other zoom levels are rebuilt afterwards by
        // fixHistoryTables from this level's records.
        int maxZoom = zoomLevels.get(0);
        Calendar endMonth = (Calendar) startMonth.clone();
        endMonth.add(Calendar.MONTH, 1);

        // Each pass covers one calendar month [startMonth, endMonth); the month holding the
        // current time is included because only its start has to be in the past.
        while (startMonth.getTimeInMillis() < System.currentTimeMillis()) {
            AggregatePoint cumulativeRegion = new AggregatePoint();
            cumulativeRegion.startTime = startMonth.getTimeInMillis();

            //get the range of weeks in that month
            int last = startMonth.getActualMaximum(Calendar.DATE);
            Calendar startWeek = (Calendar) startMonth.clone();
            Calendar endWeek = (Calendar) startWeek.clone();
            endWeek.add(Calendar.DAY_OF_YEAR, 7);

            //add all the samples in this month
            int sampleCount = 0;
            // Splits the month into 7-day slices from day 1; the final slice is stretched to the
            // month end (see the clamp below), so SDK or database ranges never cross a month
            // boundary.
            while (startWeek.getTimeInMillis() < endMonth.getTimeInMillis()) {
                ArrayList<SignalSample> weeklySamples = new ArrayList<>();
                ArrayList<AggregatePoint> regionRecords = new ArrayList<>();
                // Slices that end at or before timeChecked are skipped entirely, so their samples
                // are neither re-clustered nor re-counted.
                if (endWeek.getTimeInMillis() > timeChecked.getTimeInMillis()) {
                    //check the database
                    long startTime = latestTime(startWeek, timeChecked);
                    // latestTime clips the slice start to timeChecked, so within the first
                    // affected slice only the part after the reference time is read.
                    weeklySamples = database.getSignalsInTimeRange(startTime, endWeek.getTimeInMillis());
                    sampleCount += weeklySamples.size();
                    //rebuild the stuff
                    if (weeklySamples.size() > 0) {
                        // Only non-empty batches are clustered, because boundsOf cannot build
                        // bounds from an empty list.
                        clusterSamples(weeklySamples, maxZoom);
                        database.rebuildCustomAreas(weeklySamples, this);
                    }
                }

                // Converts the slice's stored samples to single-sample buckets and folds them into
                // the running month total; empty slices leave the total untouched.
                for (SignalSample sample : weeklySamples) {
                    regionRecords.add(toHistoryBucket(sample));
                }
                if (regionRecords.size() > 0) {
                    cumulativeRegion = mergeBuckets(cumulativeRegion, regionRecords, cumulativeRegion.startTime, cumulativeRegion.endTime);
                }
                // Clamp rule, for a 31-day month: slices end on day 8, 15, 22 and 29; at 29, 29 +
                // 7 = 36 > 31, so the next end becomes day 1 of the following month and the loop
                // stops after the slice [29, next month).
                if (endWeek.get(Calendar.DATE) + 7 > last) {
                    endWeek.setTimeInMillis(endMonth.getTimeInMillis());
                } else {
                    endWeek.add(Calendar.DAY_OF_YEAR, 7);
                }
                startWeek.add(Calendar.DAY_OF_YEAR, 7);
            }

            // check if we have a record of these samples in our monthly table
            if (sampleCount > 0) {
                // The existing monthly record is looked up by a time 15 days into the month, so
                // any record whose span covers the middle of the month matches.
                Calendar weekLater = (Calendar) startMonth.clone();
                weekLater.add(Calendar.DAY_OF_MONTH, 15);
                // Table 2 is the monthly table. A new record gets exact month bounds; an existing
                // one keeps its own bounds and absorbs the month total as a single merged bucket.
                AggregatePoint existingCumulative = database.getHistoryForTime(weekLater, 2);
                if (existingCumulative == null) {
                    cumulativeRegion.startTime = startMonth.getTimeInMillis();
                    cumulativeRegion.endTime = endMonth.getTimeInMillis();
                    database.insertHistory(cumulativeRegion, 2);
                } else {
                    AggregatePoint replacement = mergeTwoBuckets(existingCumulative, cumulativeRegion, existingCumulative.startTime, existingCumulative.endTime);
                    database.updateHistoryAt(replacement, replacement.id, 2);
                }
            }

            startMonth.add(Calendar.MONTH, 1);
            endMonth.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Converts raw samples to single-sample buckets and pushes the same list through the daily,
     * weekly and monthly tables in that order; an empty input changes nothing.
     */
    private void processSamples(ArrayList<SignalSample> samples) {
        ArrayList<AggregatePoint> regionRecords = new ArrayList<>();

        for (SignalSample sample : samples) {
            regionRecords.add(toHistoryBucket(sample));
        }

        if (regionRecords.size() > 0) {
            updateDailyTable(regionRecords);
            updateWeeklyTable(regionRecords);
            updateMonthlyTable(regionRecords);
        }
    }


    /**
     * Backfills the daily table (0) for the last six days plus today from SDK entries, without
     * storing the raw samples. Each source is read only from its own start time onward, so data
     * already imported is not counted twice.
     */
    private void aggregateDailyRecords(Calendar mobileStartTime, Calendar noSignalStartTime) {
        //aggregate the daily records
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        // Starts at midnight six days ago, so seven day slices are walked, the last being today.
        startTime.add(Calendar.DAY_OF_YEAR, -6);
        Calendar todayRecordStartTime = (Calendar) startTime.clone();
        Calendar todayRecordEndTime = (Calendar) startTime.clone();
        todayRecordEndTime.add(Calendar.DAY_OF_YEAR, 1);

        // Loops while the day's start is in the past; the end of today's slice lies in the future
        // and the SDK query still uses it as the upper bound.
        while (todayRecordStartTime.getTimeInMillis() < System.currentTimeMillis()) {

            // load the mobile signals and no signal entries in this range
            ArrayList<SignalSample> regionSignals = new ArrayList<>();
            ArrayList<AggregatePoint> regionRecords = new ArrayList<>();

            // A day is queried only if it ends after the source's start time; latestTime then
            // trims its start so the query begins no earlier than that time.
            if (todayRecordEndTime.getTimeInMillis() > mobileStartTime.getTimeInMillis()) {
                long startingTime = latestTime(todayRecordStartTime, mobileStartTime);
                // get the mobile signals
                ArrayList<MobileNetworkSignalInfo> mobileSignals = M2SdkInterface.getMobileSignalEntries(subscriptionId, startingTime, todayRecordEndTime.getTimeInMillis());
                if (mobileSignals.size() > 0) {
                    regionSignals.addAll(convertMobileSamples(mobileSignals));
                }
            }

            if (todayRecordEndTime.getTimeInMillis() > noSignalStartTime.getTimeInMillis()) {
                long startingTime = latestTime(todayRecordStartTime, noSignalStartTime);
                //get the no signal records
                ArrayList<NoNetworkSignalInfo> noSignalMonths = M2SdkInterface.getNoSignalEntries(subscriptionId, startingTime, todayRecordEndTime.getTimeInMillis());
                if (noSignalMonths.size() > 0) {
                    regionSignals.addAll(convertNoSignalSamples(noSignalMonths));
                }
            }

            for (SignalSample sample : regionSignals) {
                regionRecords.add(toHistoryBucket(sample));
            }

            //aggregate those entries
            SimpleDateFormat dFormat = new SimpleDateFormat("MM:dd:yy H:mm");
            // Empty days produce no record, so the daily table can have gaps after a backfill.
            if (regionRecords.size() > 0) {
                // look up the record for this day (middle of the day)
                Calendar timeOfRegion = (Calendar) todayRecordStartTime.clone();
                // Looking up by noon matches whichever stored daily record spans the middle of
                // this day.
                timeOfRegion.add(Calendar.HOUR_OF_DAY, 12);
                AggregatePoint outRegion = database.getHistoryForTime(timeOfRegion, 0);
                if (outRegion == null) {
                    // A new record gets the day's bounds; an existing one is merged in place and
                    // keeps its id for updateHistoryAt.
                    outRegion = mergeBuckets(new AggregatePoint(), regionRecords, todayRecordStartTime.getTimeInMillis(), todayRecordEndTime.getTimeInMillis());
                    database.insertHistory(outRegion, 0);
                } else {
                    outRegion = mergeBuckets(outRegion, regionRecords, todayRecordStartTime.getTimeInMillis(), todayRecordEndTime.getTimeInMillis());
                    database.updateHistoryAt(outRegion, outRegion.id, 0);
                }
            }

            //increase the start/end time to a day
            todayRecordStartTime.add(Calendar.DAY_OF_YEAR, 1);
            todayRecordEndTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Backfills the monthly table (2) for the current month and the five before it. Unlike the
     * daily and weekly passes, it also stores the raw samples and clusters them into every zoom
     * level, so during the first import it must run before those passes to get raw data into the
     * database.
     */
    private void aggregateMonthlyRecords(Calendar mobileStartTime, Calendar noSignalStartTime) {

        Calendar startMonth = Calendar.getInstance();
        int lastYearMonth = 5;
        startMonth.set(Calendar.DATE, 1);
        startMonth.set(Calendar.HOUR_OF_DAY, 0);
        startMonth.set(Calendar.MINUTE, 0);
        startMonth.set(Calendar.SECOND, 0);
        startMonth.set(Calendar.MILLISECOND, 0);
        // Example: called in June, the first month walked is January, and the loop ends after
        // June, giving six months.
        startMonth.add(Calendar.MONTH, lastYearMonth * -1);

        Calendar startWeek = (Calendar) startMonth.clone();
        Calendar endMonth = (Calendar) startMonth.clone();
        endMonth.add(Calendar.MONTH, 1);

        // Uses the same month-into-slices walk as rebuildMonthlyRegions, including the clamp of
        // the last slice to the month end.
        while (startWeek.getTimeInMillis() < System.currentTimeMillis()) {
            AggregatePoint month_history = new AggregatePoint();
            month_history.startTime = startWeek.getTimeInMillis();

            // add up the signals of every week in this month
            int last = startWeek.getActualMaximum(Calendar.DATE);
            Calendar firstWeek = (Calendar) startWeek.clone();
            Calendar endWeek = (Calendar) firstWeek.clone();
            endWeek.add(Calendar.DAY_OF_YEAR, 7);
            int sampleCount = 0;

            // Each slice is queried per source only past that source's start time, so with a start
            // time of zero the whole slice is read.
            while (firstWeek.getTimeInMillis() < endMonth.getTimeInMillis()) {
                ArrayList<SignalSample> weekRecords = new ArrayList<>();
                ArrayList<AggregatePoint> regionRecords = new ArrayList<>();
                // sampleCount counts raw entries before conversion; it decides later whether a
                // monthly record is written at all.
                if (endWeek.getTimeInMillis() > mobileStartTime.getTimeInMillis()) {
                    long startTime = latestTime(firstWeek, mobileStartTime);
                    // get the mobile signals
                    ArrayList<MobileNetworkSignalInfo> mobileSignals = M2SdkInterface.getMobileSignalEntries(subscriptionId, startTime, endWeek.getTimeInMillis());
                    sampleCount += mobileSignals.size();
                    if (mobileSignals.size() > 0) {
                        weekRecords.addAll(convertMobileSamples(mobileSignals));
                        // Raw samples are stored and clustered per slice before the no-signal
                        // entries are added to weekRecords, so each entry is inserted once.
                        database.insertSignals(weekRecords);
                        clusterAllSamples(weekRecords);
                    }
                }

                if (endWeek.getTimeInMillis() > noSignalStartTime.getTimeInMillis()) {
                    long startTime = latestTime(firstWeek, noSignalStartTime);
                    //get the no signal records
                    ArrayList<NoNetworkSignalInfo> noSignalMonths = M2SdkInterface.getNoSignalEntries(subscriptionId, startTime, endWeek.getTimeInMillis());
                    sampleCount += noSignalMonths.size();
                    if (noSignalMonths.size() > 0) {
                        ArrayList<SignalSample> samples = convertNoSignalSamples(noSignalMonths);
                        database.insertSignals(samples);
                        clusterAllSamples(samples);
                        weekRecords.addAll(samples);
                    }
                }

                for (SignalSample sample : weekRecords) {
                    regionRecords.add(toHistoryBucket(sample));
                }
                if (regionRecords.size() > 0) {
                    month_history = mergeBuckets(month_history, regionRecords, month_history.startTime, month_history.endTime);
                }
                // For February in a non-leap year the slices are [1,8), [8,15), [15,22) and [22,
                // Mar 1); at day 22, 22 + 7 = 29 > 28 triggers the clamp.
                if (endWeek.get(Calendar.DATE) + 7 > last) {
                    endWeek.setTimeInMillis(endMonth.getTimeInMillis());
                } else {
                    endWeek.add(Calendar.DAY_OF_YEAR, 7);

                }
                firstWeek.add(Calendar.DAY_OF_YEAR, 7);
            }

            if (sampleCount > 0) {
                // Same mid-month lookup and insert-or-merge rule as in rebuildMonthlyRegions.
                Calendar weekLater = (Calendar) startWeek.clone();
                weekLater.add(Calendar.DAY_OF_MONTH, 15);
                AggregatePoint existingCumulative = database.getHistoryForTime(weekLater, 2);
                if (existingCumulative == null) {
                    month_history.startTime = startWeek.getTimeInMillis();
                    month_history.endTime = endMonth.getTimeInMillis();
                    database.insertHistory(month_history, 2);
                } else {
                    AggregatePoint replacement = mergeTwoBuckets(existingCumulative, month_history, existingCumulative.startTime, existingCumulative.endTime);
                    database.updateHistoryAt(replacement, replacement.id, 2);
                }
            }

            //move on to the next month
            startWeek.add(Calendar.MONTH, 1);
            endMonth.add(Calendar.MONTH, 1);
        }

    }

    /**
     * Backfills the weekly table (1) for the current Sunday-based week and the seven before it,
     * without storing raw samples.
     */
    private void aggregateWeeklyRecords(Calendar mobileStartTime, Calendar noSignalStartTime) {

        // we start at the first day of the week
        Calendar startWeek = Calendar.getInstance();
        int lastYearWeek = 7;
        startWeek.setFirstDayOfWeek(Calendar.SUNDAY);
        // With Sunday set as the first day of the week, DAY_OF_WEEK 1 (Calendar.SUNDAY) moves the
        // date back to this week's Sunday before the time is cleared.
        startWeek.set(Calendar.DAY_OF_WEEK, 1);
        startWeek.set(Calendar.HOUR_OF_DAY, 0);
        startWeek.set(Calendar.MINUTE, 0);
        startWeek.set(Calendar.SECOND, 0);
        startWeek.set(Calendar.MILLISECOND, 0);
        // Seven weeks back plus the current week gives eight weekly slices.
        startWeek.add(Calendar.WEEK_OF_YEAR, lastYearWeek * -1);

        // the weeks we want to iterate on
        Calendar firstWeek = (Calendar) startWeek.clone();
        Calendar endWeek = (Calendar) startWeek.clone();
        endWeek.add(Calendar.WEEK_OF_YEAR, 1);
        // Loops while each week's start is in the past; the current week is included even though
        // it has not ended.
        while (firstWeek.getTimeInMillis() < System.currentTimeMillis()) {

            // the records of this week
            ArrayList<SignalSample> dayRecords = new ArrayList<>();
            ArrayList<AggregatePoint> regionRecords = new ArrayList<>();

            // Same per-source start clipping as the daily and monthly backfills.
            if (endWeek.getTimeInMillis() > mobileStartTime.getTimeInMillis()) {
                long startTime = latestTime(firstWeek, mobileStartTime);
                // get the mobile signals
                ArrayList<MobileNetworkSignalInfo> mobileSignals = M2SdkInterface.getMobileSignalEntries(subscriptionId, startTime, endWeek.getTimeInMillis());
                if (mobileSignals.size() > 0) {
                    dayRecords.addAll(convertMobileSamples(mobileSignals));
                }
            }

            if (endWeek.getTimeInMillis() > noSignalStartTime.getTimeInMillis()) {
                long startTime = latestTime(firstWeek, noSignalStartTime);
                //get the no signal records
                ArrayList<NoNetworkSignalInfo> noSignalMonths = M2SdkInterface.getNoSignalEntries(subscriptionId, startTime, endWeek.getTimeInMillis());
                if (noSignalMonths.size() > 0) {
                    dayRecords.addAll(convertNoSignalSamples(noSignalMonths));
                }
            }

            for (SignalSample sample : dayRecords) {
                regionRecords.add(toHistoryBucket(sample));
            }

            //aggregate those entries
            if (regionRecords.size() > 0) {
                //then add them to the bucket (set to the middle of the week)
                Calendar timeOfRegion = (Calendar) firstWeek.clone();
                // Adding three days to Sunday gives Wednesday, a point well inside the week, used
                // to find a stored weekly record that spans it.
                timeOfRegion.add(Calendar.DAY_OF_WEEK, 3);
                AggregatePoint outRegion = database.getHistoryForTime(timeOfRegion, 1);
                if (outRegion == null) {
                    outRegion = mergeBuckets(new AggregatePoint(), regionRecords, firstWeek.getTimeInMillis(), endWeek.getTimeInMillis());
                    database.insertHistory(outRegion, 1);
                } else {
                    outRegion = mergeBuckets(outRegion, regionRecords, firstWeek.getTimeInMillis(), endWeek.getTimeInMillis());
                    database.updateHistoryAt(outRegion, outRegion.id, 1);
                }
            }
            //increase the start/end time to a week
            firstWeek.add(Calendar.WEEK_OF_YEAR, 1);
            endWeek.add(Calendar.WEEK_OF_YEAR, 1);
        }

    }

    /**
     * Monthly counterpart of updateDailyTable; a missing record means the walk starts at the first
     * day of the current month.
     */
    private void updateMonthlyTable(ArrayList<AggregatePoint> samples) {
        AggregatePoint history = database.getLatestHistory(2);
        // This test uses > 0, where the daily and weekly versions use != 0; for a missing record
        // startTime is zero, so both read the same.
        boolean didRetrieveRecord = history.startTime > 0;
        if (!didRetrieveRecord) {
            Calendar nextStartMonth = Calendar.getInstance();
            nextStartMonth.set(Calendar.DATE, 1);
            nextStartMonth.set(Calendar.HOUR_OF_DAY, 0);
            nextStartMonth.set(Calendar.MINUTE, 0);
            nextStartMonth.set(Calendar.SECOND, 0);
            nextStartMonth.set(Calendar.MILLISECOND, 0);
            history.startTime = (nextStartMonth.getTimeInMillis());
        }
        aggregateInto(history, 2, samples, Calendar.MONTH, didRetrieveRecord);
    }

    /**
     * Adds the buckets' signal totals and counts to region, unions provider names, and recomputes
     * accuracy, latitude and longitude as averages weighted by accuracyCount. The start time is
     * the earlier of startTime and the earliest bucket start, the end time is exactly endTime. It
     * mutates and returns the same region object. Each signalTotals and signalCounts list must
     * hold at least seven entries.
     */
    public static AggregatePoint mergeBuckets(AggregatePoint region, ArrayList<AggregatePoint> samples, long startTime, long endTime) {
        region.startTime = startTime;
        region.endTime = endTime;

        int rxb = 0;
        int signal0 = 0;
        int signal1 = 0;
        int signal2 = 0;
        int signal3 = 0;
        int signal4 = 0;
        int signal5 = 0;
        int signal6 = 0;
        int count0 = 0;
        int count1 = 0;
        int count2 = 0;
        int count3 = 0;
        int count4 = 0;
        int count5 = 0;
        int count6 = 0;
        double lat = 0;
        double lng = 0;

        // Per-bucket sums are gathered first and applied once after the loop, so the weighting
        // below uses the region's count from before this call.
        for (AggregatePoint sample : samples) {
            rxb += sample.accuracy;
            lat += sample.latitude;
            lng += sample.longitude;
            if (sample.startTime < region.startTime) {
                region.startTime = sample.startTime;
            }
            // Index i of signalTotals and signalCounts holds data for network generation i, as
            // assigned in toHistoryBucket.
            signal0 += sample.signalTotals.get(0).floatValue();
            signal1 += sample.signalTotals.get(1).floatValue();
            signal2 += sample.signalTotals.get(2).floatValue();
            signal3 += sample.signalTotals.get(3).floatValue();
            signal4 += sample.signalTotals.get(4).floatValue();
            signal5 += sample.signalTotals.get(5).floatValue();
            signal6 += sample.signalTotals.get(6).floatValue();

            count0 += sample.signalCounts.get(0);
            count1 += sample.signalCounts.get(1);
            count2 += sample.signalCounts.get(2);
            count3 += sample.signalCounts.get(3);
            count4 += sample.signalCounts.get(4);
            count5 += sample.signalCounts.get(5);
            count6 += sample.signalCounts.get(6);

            // Provider names are kept unique in insertion order; a linear contains check is used
            // for each name.
            for (String myString : sample.providers) {
                if (!region.providers.contains(myString)) {
                    region.providers.add(myString);
                }
            }
        }

        //update signals for this area
        region.signalTotals.set(0, region.signalTotals.get(0) + signal0);
        // Totals and counts are accumulated, not averaged, so a mean signal for slot i is
        // signalTotals[i] divided by signalCounts[i].
        region.signalTotals.set(1, region.signalTotals.get(1) + signal1);
        region.signalTotals.set(2, region.signalTotals.get(2) + signal2);
        region.signalTotals.set(3, region.signalTotals.get(3) + signal3);
        region.signalTotals.set(4, region.signalTotals.get(4) + signal4);
        region.signalTotals.set(5, region.signalTotals.get(5) + signal5);
        region.signalTotals.set(6, region.signalTotals.get(6) + signal6);

        region.signalCounts.set(0, region.signalCounts.get(0) + count0);
        region.signalCounts.set(1, region.signalCounts.get(1) + count1);
        region.signalCounts.set(2, region.signalCounts.get(2) + count2);
        region.signalCounts.set(3, region.signalCounts.get(3) + count3);
        region.signalCounts.set(4, region.signalCounts.get(4) + count4);
        region.signalCounts.set(5, region.signalCounts.get(5) + count5);
        region.signalCounts.set(6, region.signalCounts.get(6) + count6);

        // averages weighted by the number of samples already in the region
        if (samples.size() > 0) {
            // Example: a region with accuracy 10 over 2 samples, merged with two buckets of
            // accuracy 4 and 6, gives (10 × 2 + 10) / (2 + 2) = 7.5. Skipped for an empty list to
            // avoid dividing by the region's count alone.
            region.accuracy = (float) (((float) region.accuracy * region.accuracyCount) + rxb) / ((float) region.accuracyCount + samples.size());
            region.latitude = ((region.latitude * region.accuracyCount) + lat) / (region.accuracyCount + samples.size());
            region.longitude = ((region.longitude * region.accuracyCount) + lng) / (region.accuracyCount + samples.size());
        }
        // Each bucket adds one to the weight no matter how many samples it already stands for.
        region.accuracyCount += samples.size();
        return region;
    }


    /**
     * Merges one record into another through mergeBuckets, so the second record weighs as a single
     * sample in the averages while its totals and counts are added in full.
     */
    public static AggregatePoint mergeTwoBuckets(AggregatePoint region, AggregatePoint sample, long startTime, long endTime) {
        ArrayList<AggregatePoint> samples = new ArrayList<>(1);
        samples.add(sample);
        return mergeBuckets(region, samples, startTime, endTime);
    }


    /**
     * One SignalSample for each SDK entry, in the same order; an empty input gives an empty list.
     */
    private ArrayList<SignalSample> convertMobileSamples(ArrayList<MobileNetworkSignalInfo> infoSamples) {
        ArrayList<SignalSample> samples = new ArrayList<>();
        for (MobileNetworkSignalInfo signalInfo : infoSamples) {
            samples.add(toMobileSample(signalInfo));
        }
        return samples;
    }

    /**
     * Copies location, time and radio measurements from an SDK mobile entry into a SignalSample.
     * Nullable SDK fields are copied only when present, so absent values keep SignalSample's
     * defaults.
     */
    public static SignalSample toMobileSample(MobileNetworkSignalInfo signalInfo) {
        SignalSample sample = new SignalSample();
        sample.latitude = signalInfo.latitude;
        sample.longitude = signalInfo.longitude;
        sample.accuracy = signalInfo.accuracy;

        // RSRQ is bucketed into three tiers: above -5 gives 4, above -11 gives 3, anything lower
        // gives 2. Example: -8 is not above -5 but is above -11, so it gives 3. When lteRsrq is
        // null the quality is left unset.
        if (signalInfo.lteRsrq != null) {
            if (signalInfo.lteRsrq > -5) {
                //excellent
                sample.rsrqQuality = 4;
            } else if (signalInfo.lteRsrq > -11) {
                //good
                sample.rsrqQuality = 3;
            } else {
                sample.rsrqQuality = 2; //ok
            }
        }

        // This dbm is later overwritten by nrDbm when that value is present, so 5G readings take
        // priority in the dbm used for history totals.
        if (signalInfo.dbm != null)
            sample.dbm = signalInfo.dbm;
        sample.timeStamp = signalInfo.timeStamp;
        if (signalInfo.ecio != null)
            sample.ecio = signalInfo.ecio;
        sample.networkOperatorName = signalInfo.networkOperatorName;
        // For network type 18 the voice network type string is stored instead of the data network
        // type string.
        if(signalInfo.getNetworkType() != 18)
            sample.networkTypeString = signalInfo.getNetworkTypeString();
        else
            sample.networkTypeString = signalInfo.getVoiceNetworkTypeString();
        sample.timeZone = signalInfo.timeZone;

        if (signalInfo.rsrp != null)
            sample.rsrp = signalInfo.rsrp;
        if (signalInfo.rsrq != null)
            sample.rsrq = signalInfo.rsrq;
        if (signalInfo.lteRssnr != null)
            sample.snr = signalInfo.lteRssnr;
        if (signalInfo.bitErrorRate != null)
            sample.bitErrorRate = signalInfo.bitErrorRate;

        if (signalInfo.networkMnc != null)
            sample.networkMnc = signalInfo.networkMnc;

        if (signalInfo.networkMcc != null)
            sample.networkMcc = signalInfo.networkMcc;

        // Roaming is stored as an int flag: 1 for true, 0 for false, and left at the default when
        // unknown.
        if(signalInfo.roaming != null)
            sample.roaming = signalInfo.roaming ? 1 : 0;

        if (signalInfo.nrAsuLevel != null)
            sample.nrAsuLevel = signalInfo.nrAsuLevel;

        if (signalInfo.nrCsiRsrp != null)
            sample.nrCsiRsrp = signalInfo.nrCsiRsrp;

        if (signalInfo.nrCsiRsrq != null)
            sample.nrCsiRsrq = signalInfo.nrCsiRsrq;

        if (signalInfo.nrCsiSinr != null)
            sample.nrCsiSinr = signalInfo.nrCsiSinr;

        // The NR value is kept in its own field and also copied to dbm, where toHistoryBucket
        // picks it up.
        if (signalInfo.nrDbm != null) {
            sample.nrDbm = signalInfo.nrDbm;
            sample.dbm = (float) signalInfo.nrDbm;
        }

        if (signalInfo.nrLevel != null)
            sample.nrLevel = signalInfo.nrLevel;

        if (signalInfo.nrSsRsrp != null)
            sample.nrSsRsrp = signalInfo.nrSsRsrp;

        if (signalInfo.nrSsRsrq != null)
            sample.nrSsRsrq = signalInfo.nrSsRsrq;

        if (signalInfo.nrSsSinr != null)
            sample.nrSsSinr = signalInfo.nrSsSinr;

        if (signalInfo.is5GConnected != null)
            sample.is5GConnected = signalInfo.is5GConnected;

        if (signalInfo.isUsingCarrierAggregation != null)
            sample.isUsingCarrierAggregation = signalInfo.isUsingCarrierAggregation;
        return sample;
    }


    private ArrayList<SignalSample> convertNoSignalSamples(ArrayList<NoNetworkSignalInfo> infoSamples) {
        ArrayList<SignalSample> samples = new ArrayList<>();
        for (NoNetworkSignalInfo signalInfo : infoSamples) {
            samples.add(toNoSignalSample(signalInfo));
        }
        return samples;
    }

    /**
     * Builds a SignalSample for a place where no network was found; it carries no radio
     * measurements besides the fixed dbm.
     */
    public static SignalSample toNoSignalSample(NoNetworkSignalInfo signalInfo) {
        SignalSample sample = new SignalSample();
        sample.latitude = signalInfo.latitude;
        sample.longitude = signalInfo.longitude;
        sample.accuracy = signalInfo.accuracy;
        sample.timeStamp = signalInfo.timeStamp;
        sample.networkOperatorName = signalInfo.networkOperatorName;
        sample.networkTypeString = "no_signal";
        sample.dbm = -120; // equivalent to no signal
        sample.timeZone = signalInfo.timeZone;

        if (signalInfo.networkMnc != null)
            sample.networkMnc = signalInfo.networkMnc;

        if (signalInfo.networkMcc != null)
            sample.networkMcc = signalInfo.networkMcc;

        if(signalInfo.roaming != null)
            sample.roaming = signalInfo.roaming ? 1: 0;

        return sample;
    }


    /**
     * Wraps one sample as an AggregatePoint with weight 1 and a zero-length time span at the
     * sample's timestamp. Its dbm goes into exactly one signal slot chosen by getNetworkType. A
     * generation outside 0..6 leaves every slot empty, although location, accuracy and provider
     * still count in later averages.
     */
    public static AggregatePoint toHistoryBucket(SignalSample sample) {
        AggregatePoint region = new AggregatePoint();
        region.accuracy = sample.accuracy;
        region.accuracyCount = 1;
        region.startTime = region.endTime = sample.timeStamp;
        region.latitude = sample.latitude;
        region.longitude = sample.longitude;

        // Null or empty operator names are not added, so they never show up in merged provider
        // lists.
        if (sample.networkOperatorName != null && sample.networkOperatorName.length() > 0)
            region.providers.add(sample.networkOperatorName);

        // Example: a sample whose getNetworkType returns 4 with dbm -95 gives signalTotals[4] =
        // -95 and signalCounts[4] = 1; all other slots keep their defaults.
        int generation = sample.getNetworkType();
        if (generation == 3) {
            region.signalTotals.set(3, sample.dbm);
            region.signalCounts.set(3, 1);
        } else if (generation == 4) {
            region.signalTotals.set(4, sample.dbm);
            region.signalCounts.set(4, 1);
        } else if (generation == 5) {
            region.signalTotals.set(5, sample.dbm);
            region.signalCounts.set(5, 1);
        } else if (generation == 6) {
            region.signalTotals.set(6, sample.dbm);
            region.signalCounts.set(6, 1);
        } else if (generation == 1) {
            region.signalTotals.set(1, sample.dbm);
            region.signalCounts.set(1, 1);
        } else if (generation == 2) {
            region.signalTotals.set(2, sample.dbm);
            region.signalCounts.set(2, 1);
        } else if (generation == 0) {
            region.signalTotals.set(0, sample.dbm);
            region.signalCounts.set(0, 1);
        }
        return region;
    }

    /**
     * Maps record id to record for quick lookup by tile key. If two records share an id, the later
     * one wins, because SparseArray.append falls back to put for keys that are not increasing.
     */
    private SparseArray indexTilesById(ArrayList<SignalRecord> signalRecords) {
        SparseArray mySamples = new SparseArray();
        for (SignalRecord sample : signalRecords) {
            mySamples.append(sample.getId(), sample);
        }
        return mySamples;
    }

    /**
     * Adds samples to the tile aggregates of one zoom level. Each tile is keyed by the hash of its
     * southwest corner. Samples landing in tiles that already have a stored aggregate are merged
     * into it and updated; the rest are grouped per new tile, merged and saved. Every new tile is
     * saved before any updated tile.
     */
    public void clusterByTile(LatLngBounds bounds, float zoomLevel, ArrayList<SignalSample> samples) {
        if (tileGrid == null) {
            tileGrid = new TileGrid();
        }

        // widen the queried area by a third of a tile on each side
        double offset = (tileGrid.tileSizeAt(zoomLevel) / 3.0);
        // The bounds are snapped outward to whole tiles at both corners, then widened by a third
        // of a tile, so every existing tile the samples can touch is in the query result.
        LatLngBounds tileBounds1 = tileGrid.getTileBounds(bounds.northeast, zoomLevel);
        LatLng expandedNE = new LatLng(tileBounds1.northeast.latitude + offset, tileBounds1.northeast.longitude + offset);
        LatLngBounds tileBounds2 = tileGrid.getTileBounds(bounds.southwest, zoomLevel);
        LatLng expandedSW = new LatLng(tileBounds2.southwest.latitude - offset, tileBounds2.southwest.longitude - offset);

        // The returned records are later cast to AggregatePoint, so queryAggregates must return
        // AggregatePoint instances.
        ArrayList<SignalRecord> mapSamples = database.queryAggregates(expandedSW.latitude, expandedSW.longitude, expandedNE.latitude, expandedNE.longitude, zoomLevel);
        SparseArray mySamples = indexTilesById(mapSamples);

        // Both maps group the incoming buckets by tile key: changedIds for tiles that already have
        // a stored aggregate, insertTiles for tiles that do not.
        SparseArray changedIds = new SparseArray<ArrayList<AggregatePoint>>();
        SparseArray insertTiles = new SparseArray<ArrayList<AggregatePoint>>();
        for (SignalSample sample : samples) {
            LatLngBounds tile = tileGrid.getTileBounds(new LatLng(sample.getLatitude(), sample.getLongitude()), zoomLevel);
            AggregatePoint histSample = toHistoryBucket(sample);
            // Matching new samples to stored tiles relies on stored ids having been set the same
            // way, from the southwest corner's hashCode.
            histSample.id = tile.southwest.hashCode();
            SignalRecord history = (SignalRecord) mySamples.get(tile.southwest.hashCode());
            // The put after add only stores the same list object again; the list was already
            // changed in place.
            if (history != null) {
                ArrayList<AggregatePoint> historyEntries = (ArrayList<AggregatePoint>) changedIds.get(history.getId());
                if (historyEntries != null) {
                    historyEntries.add(histSample);
                    changedIds.put(history.getId(), historyEntries);
                } else {
                    historyEntries = new ArrayList<>();
                    historyEntries.add(histSample);
                    changedIds.append(history.getId(), historyEntries);
                }
            } else {
                ArrayList<AggregatePoint> historyEntries = (ArrayList<AggregatePoint>) insertTiles.get(tile.southwest.hashCode());
                if (historyEntries != null) {
                    historyEntries.add(histSample);
                    insertTiles.put(tile.southwest.hashCode(), historyEntries);
                } else {
                    historyEntries = new ArrayList<>();
                    historyEntries.add(histSample);
                    insertTiles.append(tile.southwest.hashCode(), historyEntries);
                }
            }
        }

        // A new tile's record takes its start from the first bucket and its end from the last
        // bucket in input order; mergeBuckets then lowers the start to the earliest bucket.
        ArrayList<AggregatePoint> aggregateHistory = new ArrayList<>();
        for (int i = 0; i < insertTiles.size(); i++) {
            ArrayList<AggregatePoint> historyList = (ArrayList<AggregatePoint>) insertTiles.get(insertTiles.keyAt(i));
            AggregatePoint myHistory = new AggregatePoint();
            myHistory.id = historyList.get(0).id;
            aggregateHistory.add(mergeBuckets(myHistory, historyList, historyList.get(0).startTime, historyList.get(historyList.size() - 1).endTime));
        }
        database.saveAggregates(aggregateHistory, zoomLevel);

        // Stored tiles keep their own start, lowered by mergeBuckets if an older sample arrives,
        // and take the end of the last bucket added.
        ArrayList<AggregatePoint> updateHistory = new ArrayList<>();
        for (int i = 0; i < changedIds.size(); i++) {
            int key = (int) changedIds.keyAt(i);
            ArrayList<AggregatePoint> historyList = (ArrayList<AggregatePoint>) changedIds.get(key);
            // The stored record object itself is mutated and sent back, so its id is kept for
            // updateAggregates.
            AggregatePoint myHistory = (AggregatePoint) mySamples.get(key);
            updateHistory.add(mergeBuckets(myHistory, historyList, myHistory.startTime, historyList.get(historyList.size() - 1).endTime));
        }
        database.updateAggregates(updateHistory, zoomLevel);

    }

    /**
     * Rebuilds one zoom level's aggregates from records taken from another level: each record is
     * cloned, keyed to its tile at zoomLevel, and merged per tile. The result is saved as new
     * rows, so the target level is expected to be empty (fixHistoryTables deletes it first).
     */
    public void clusterTiles(float zoomLevel, ArrayList<SignalRecord> dbRecords) {
        TileGrid grid = new TileGrid();
        SparseArray insertTiles = new SparseArray<ArrayList<AggregatePoint>>();
        for (SignalRecord sampleRecord : dbRecords) {
            LatLngBounds tile = grid.getTileBounds(new LatLng(sampleRecord.getLatitude(), sampleRecord.getLongitude()), zoomLevel);
            // Cloning keeps the source records unchanged, since mergeBuckets mutates only the new
            // per-tile record but the id is overwritten here.
            AggregatePoint histSample = ((AggregatePoint)sampleRecord).clone();
            histSample.id = tile.southwest.hashCode();
            ArrayList<AggregatePoint> historyEntries = (ArrayList<AggregatePoint>) insertTiles.get(tile.southwest.hashCode());
            if (historyEntries != null) {
                historyEntries.add(histSample);
                insertTiles.put(tile.southwest.hashCode(), historyEntries);
            } else {
                historyEntries = new ArrayList<>();
                historyEntries.add(histSample);
                insertTiles.append(tile.southwest.hashCode(), historyEntries);
            }
        }

        ArrayList<AggregatePoint> aggregateHistory = new ArrayList<>();
        for (int i = 0; i < insertTiles.size(); i++) {
            ArrayList<AggregatePoint> historyList = (ArrayList<AggregatePoint>) insertTiles.get(insertTiles.keyAt(i));
            AggregatePoint myHistory = new AggregatePoint();
            myHistory.id = historyList.get(0).id;
            aggregateHistory.add(mergeBuckets(myHistory, historyList, historyList.get(0).startTime, historyList.get(historyList.size() - 1).endTime));
        }
        database.saveAggregates(aggregateHistory, zoomLevel);
    }

    /**
     * Returns the smallest LatLngBounds covering every sample; LatLngBounds.Builder.build throws
     * when no point was included, so the list must not be empty.
     */
    public LatLngBounds boundsOf(ArrayList<SignalSample> samples) {
        LatLngBounds.Builder boundsTracker = new LatLngBounds.Builder();
        for (SignalSample sample : samples) {
            boundsTracker.include(new LatLng(sample.latitude, sample.longitude));
        }
        return boundsTracker.build();
    }

    /**
     * Adds each sample to a custom area as a single-sample bucket. firstPoint is set only when it
     * is still zero, taking the first sample's timestamp in list order; an empty list leaves the
     * area unchanged.
     */
    public CustomArea aggregateArea(CustomArea region, ArrayList<SignalSample> samples) {
        if (samples.size() > 0) {
            AggregatePoint firstSample = toHistoryBucket(samples.get(0));
            if (region.firstPoint == 0) {
                region.firstPoint = firstSample.startTime;
            }
            for (SignalSample sample : samples) {
                region.addSample(toHistoryBucket(sample));
            }
        }
        return region;
    }

    /**
     * Feeds samples into a custom area's recent-history aggregates, passing two cut-off times. The
     * cut-offs match the weekly and daily backfill windows: Sunday midnight seven weeks before the
     * reference week, and midnight six days before the reference day.
     */
    public CustomArea indexAreaAggregates(CustomArea region, ArrayList<SignalSample> samples) {
        long latestSample = 0;
        for (SignalSample sample : samples) {
            if (latestSample < sample.timeStamp) {
                latestSample = sample.timeStamp;
            }
        }

        // The reference time is the latest sample time, but never earlier than now.
        if (latestSample < System.currentTimeMillis()) {
            latestSample = System.currentTimeMillis();
        }

        // Example: with a reference time on a Wednesday, the week start moves back to that Sunday
        // at midnight and then seven more weeks, giving the start of an eight-week window.
        Calendar startOfWeek = Calendar.getInstance();
        startOfWeek.setTimeInMillis(latestSample);
        startOfWeek.setFirstDayOfWeek(Calendar.SUNDAY);
        startOfWeek.set(Calendar.DAY_OF_WEEK, 1);
        startOfWeek.set(Calendar.HOUR_OF_DAY, 0);
        startOfWeek.set(Calendar.MINUTE, 0);
        startOfWeek.set(Calendar.SECOND, 0);
        startOfWeek.set(Calendar.MILLISECOND, 0);
        startOfWeek.add(Calendar.WEEK_OF_YEAR, -7);

        long lastWeekTime = startOfWeek.getTimeInMillis();
        long lastDayTime = 0;

        // The same Calendar is reused for the daily cut-off: reset to the reference time,
        // truncated to midnight, and moved back six days, giving a seven-day window that ends with
        // the reference day.
        startOfWeek.setTimeInMillis(latestSample);
        startOfWeek.set(Calendar.HOUR_OF_DAY, 0);
        startOfWeek.set(Calendar.MINUTE, 0);
        startOfWeek.set(Calendar.SECOND, 0);
        startOfWeek.set(Calendar.MILLISECOND, 0);
        startOfWeek.add(Calendar.DAY_OF_YEAR, -6);
        lastDayTime = startOfWeek.getTimeInMillis();

        // Every sample is passed, whatever its age; addRecentSample receives both cut-offs.
        for (SignalSample sample : samples) {
            AggregatePoint history = toHistoryBucket(sample);
            region.addRecentSample(history, lastWeekTime, lastDayTime);
        }
        return region;
    }

    /**
     * Rebuilds one history table as one record per period, from the first surviving record up to
     * now. Records whose getCount(0, 3, 4, 5, 6) is zero are dropped first. If none survive,
     * the table is left untouched.
     */
    public void rebuildTable(int tableName, int dateField) {
        // Reads every record of the given table; the first record returned after filtering sets
        // where the rebuild begins.
        ArrayList<AggregatePoint> history = database.getHistory(tableName, false);
        Iterator<AggregatePoint> itr = history.iterator();
        while (itr.hasNext()) {
            AggregatePoint x = itr.next();
            int aggSignals = x.getCount(0, 3, 4, 5, 6);
            if (aggSignals == 0) {
                itr.remove();
            }
        }

        // An empty result after filtering returns before clearHistory, so the table keeps its old
        // contents.
        if (history.size() > 0) {
            Calendar firstTime = Calendar.getInstance();
            firstTime.setTimeInMillis(history.get(0).startTime); //get the first time of the record

            // Aligns the start to the period boundary: the first of the month for tables 2 and 3,
            // Sunday for table 1, and only midnight for any other table.
            if (tableName == 2 || tableName == 3) {
                firstTime.set(Calendar.DATE, 1);
            } else  if (tableName == 1){
                firstTime.setFirstDayOfWeek(Calendar.SUNDAY);
                firstTime.set(Calendar.DAY_OF_WEEK,1);
            }
            firstTime.set(Calendar.HOUR_OF_DAY, 0);
            firstTime.set(Calendar.MINUTE, 0);
            firstTime.set(Calendar.SECOND, 0);
            firstTime.set(Calendar.MILLISECOND, 0);

            Calendar startTime = (Calendar) firstTime.clone();
            Calendar endTime = (Calendar) firstTime.clone();
            endTime.add(dateField, 1);

            // The table is emptied only once a starting period exists; from here on it is refilled
            // one record per period.
            database.clearHistory(tableName);
            while (startTime.getTimeInMillis() < System.currentTimeMillis()) {
                Calendar outStartTime = (Calendar) startTime.clone();
                Calendar outEndTime = (Calendar) startTime.clone();

                // window in which an existing record belongs to this period
                if(tableName == 2 || tableName == 3) {
                    // A surviving record is reused for a period when its start lies strictly
                    // inside a window around the period start: ±15 days for monthly tables, ±4
                    // days for weekly, ±12 hours otherwise. A record starting exactly at the
                    // period start matches.
                    outStartTime.add(Calendar.DAY_OF_YEAR, -15);
                    outEndTime.add(Calendar.DAY_OF_YEAR, 15);
                } else if(tableName == 1) {
                    outStartTime.add(Calendar.DAY_OF_YEAR, -4);
                    outEndTime.add(Calendar.DAY_OF_YEAR, 4);
                } else {
                    outStartTime.add(Calendar.HOUR, -12);
                    outEndTime.add(Calendar.HOUR, 12);
                }

                // The first matching record in list order is taken; later matches for the same
                // window are dropped.
                AggregatePoint myRecord = null;
                for (AggregatePoint sampleRecord : history) {
                    if(outStartTime.getTimeInMillis() < sampleRecord.startTime && outEndTime.getTimeInMillis() > sampleRecord.startTime){
                        myRecord = sampleRecord;
                        break;
                    }

                }
                // Periods with no matching record are filled with an empty record, so the rebuilt
                // table has no gaps up to now. A reused record has its bounds rewritten to the
                // exact period.
                if (myRecord == null)
                    myRecord = new AggregatePoint();
                myRecord.startTime = startTime.getTimeInMillis();
                myRecord.endTime = endTime.getTimeInMillis();
                database.insertHistory(myRecord, tableName);
                startTime.add(dateField, 1);
                endTime.add(dateField, 1);
            }
        }
    }
    /**
     * Rebuilds the monthly, weekly and daily tables, in that order.
     */
    public void rebuildAllTables() {
        rebuildTable(2, Calendar.MONTH);
        rebuildTable(1, Calendar.WEEK_OF_YEAR);
        rebuildTable(0, Calendar.DAY_OF_YEAR);
    }

    /**
     * Clusters samples at one zoom level only; the samples must be non-empty because boundsOf is
     * called first.
     */
    public void clusterSamples(ArrayList<SignalSample> samples, int pads) {
        LatLngBounds bounds = boundsOf(samples);
        clusterByTile(bounds, pads, samples);
    }

    /**
     * Clusters the same samples into each zoom level from the database, reusing one bounding box
     * for all of them.
     */
    public void clusterAllSamples(ArrayList<SignalSample> samples) {
        LatLngBounds bounds = boundsOf(samples);
        ArrayList<Integer> zoomLevels = database.getZoomLevels();
        for(int zoom : zoomLevels) {
            clusterByTile(bounds, zoom, samples);
        }
    }

    /**
     * Imports newly recorded SDK entries into every store, then runs maintenance and records now
     * as the last insertion time for both sources. Both stored times being non-zero means an
     * earlier import has completed, so only newer entries are fetched. Otherwise a bounded
     * backfill is attempted instead.
     */
    public void updateHistory() {
        // Zero for either time is treated as 'never imported'; both must be non-zero to take the
        // incremental path.
        long startTime1 = prefs.getLong("last_db_insertion", 0);
        long startTime2 = prefs.getLong("last_no_signal_db_insertion", 0);
        subscriptionId = SignalMonitor.getInstance(context).getDefaultSimSlot();
        // check if signals were already imported before
        if (startTime1 != 0 && startTime2 != 0) {
            // update all important trackers (daily, weekly, monthly)
            ArrayList<MobileNetworkSignalInfo> mobileSignals = M2SdkInterface.getMobileSignalEntries(
                    subscriptionId,
                    prefs.getLong("last_db_insertion", 0),
                    System.currentTimeMillis()
            );

            // The no-signal query uses the same stored time as the mobile query.
            ArrayList<NoNetworkSignalInfo> noSignalMonths = M2SdkInterface.getNoSignalEntries(
                    subscriptionId,
                    prefs.getLong("last_db_insertion", 0),
                    System.currentTimeMillis()
            );
            // insertSignals stores the raw samples and updates the daily, weekly and monthly
            // tables and the tiles in one pass.
            insertSignals(mobileSignals, noSignalMonths);
        } else {
            // The attempt counter starts at 1 and is incremented before each backfill. A completed
            // run stores both insertion times, so the counter matters again only when an earlier
            // backfill stopped before that point.
            int dataTries = prefs.getInt("initial_Data_attempt", 1);
            // From the third attempt on, the backfill is abandoned: both times are set to now and
            // the method returns without aggregating or running maintenance.
            if(dataTries >= 3){
                prefsEditor.putLong(
                        "last_db_insertion",
                        System.currentTimeMillis()
                );

                prefsEditor.putLong(
                        "last_no_signal_db_insertion",
                        System.currentTimeMillis()
                );

                prefsEditor.commit();
                return;
            }

            // The attempt is committed before the backfill starts, so a crash inside it still
            // counts.
            prefsEditor.putInt("initial_Data_attempt", dataTries + 1);
            prefsEditor.commit();

            // Calendars built from the stored times; a time of zero makes every window start later
            // than it, so latestTime keeps each full window.
            Calendar startTimeCalendar = Calendar.getInstance();
            startTimeCalendar.setTimeInMillis(startTime1);
            Calendar noSignalStartTimeCalendar = Calendar.getInstance();
            noSignalStartTimeCalendar.setTimeInMillis(startTime2);
            // Monthly runs first because it alone stores raw samples and clusters tiles; the
            // weekly and daily passes only add to their history tables.
            aggregateMonthlyRecords(startTimeCalendar, noSignalStartTimeCalendar);
            aggregateWeeklyRecords(startTimeCalendar, noSignalStartTimeCalendar);
            aggregateDailyRecords(startTimeCalendar, noSignalStartTimeCalendar);
        }
        // Maintenance runs after either path, but not after an abandoned backfill.
        runMaintenance();
        prefsEditor.putLong("last_db_insertion", System.currentTimeMillis());
        prefsEditor.putLong("last_no_signal_db_insertion", System.currentTimeMillis());
        prefsEditor.commit();
    }

    /**
     * Converts both kinds of entries, stores them, adds them to the history tables, clusters them
     * at every zoom level and rebuilds custom areas. Both lists must be non-null. If no samples
     * result, nothing is written.
     */
    public void insertSignals(ArrayList<MobileNetworkSignalInfo> mobileSignals, ArrayList<NoNetworkSignalInfo> noSignalInfo) {
        ArrayList<SignalSample> samples = new ArrayList<>();
        samples.addAll(convertMobileSamples(mobileSignals));
        samples.addAll(convertNoSignalSamples(noSignalInfo));
        // Clustering needs a non-empty list for boundsOf, which this check also ensures.
        if (samples.size() > 0) {
            database.insertSignals(samples);
            processSamples(samples);
            clusterAllSamples(samples);

            // This aggregator is passed along so the database can use it while rebuilding custom
            // areas.
            database.rebuildCustomAreas(samples, this);
        }
    }

    /**
     * Walks period by period from history.startTime and writes one record per period up to the
     * period holding the newest bucket. Only the first period can update the existing record;
     * later periods always insert new rows, including empty ones. Records written here get now as
     * their end time. Buckets older than history.startTime are ignored.
     */
    public void aggregateInto(AggregatePoint history, int tableType, ArrayList<AggregatePoint> samples, int timeCalendar, boolean shouldUpdate) {

        // startTime holds the end of the period being filled; zeroDate holds its start.
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(history.startTime);
        startTime.add(timeCalendar, 1);
        long latestDate = 0;
        // If samples is empty, latestDate stays 0 and the loop does not run, since zeroDate is a
        // positive time.
        long zeroDate = history.startTime;
        for (AggregatePoint sample : samples) {
            if (sample.startTime > latestDate)
                latestDate = sample.startTime;
        }

        // walk period by period up to the latest sample
        ArrayList<AggregatePoint> dayRecords = new ArrayList<>();
        // Example: daily, starting at day D, newest bucket at D+2 10:00. The periods [D,D+1),
        // [D+1,D+2) and [D+2,D+3) are written, then zeroDate becomes D+3 and the loop stops.
        while (latestDate >= zeroDate) {
            for (AggregatePoint sample : samples) {
                if (sample.startTime >= zeroDate && sample.startTime < startTime.getTimeInMillis())
                    dayRecords.add(sample);
            }
            // When updating, an empty first period writes nothing, so the existing record stays as
            // it is.
            if (shouldUpdate) {
                if (dayRecords.size() > 0) {
                    history = mergeBuckets(history, dayRecords, history.startTime, System.currentTimeMillis());
                    database.updateHistory(history, tableType);
                }
            } else {
                // With no matching buckets, mergeBuckets still returns a record with zero totals,
                // and that record is inserted.
                history = mergeBuckets(new AggregatePoint(), dayRecords, zeroDate, System.currentTimeMillis());
                database.insertHistory(history, tableType);
            }
            // Every period after the first is inserted new, because shouldUpdate is cleared at the
            // end of each pass.
            zeroDate = startTime.getTimeInMillis();
            startTime.add(timeCalendar, 1);
            dayRecords.clear();
            shouldUpdate = false;
        }


    }

    /**
     * Weekly counterpart of updateDailyTable: continues the latest weekly record, or starts at
     * this week's Sunday midnight when table 1 is empty.
     */
    public void updateWeeklyTable(ArrayList<AggregatePoint> samples) {
        AggregatePoint history = database.getLatestHistory(1);
        // A zero startTime means the table returned no latest record.
        boolean didRetrieveRecord = history.startTime != 0;
        if (!didRetrieveRecord) {
            Calendar lastWeekEnd = Calendar.getInstance();
            lastWeekEnd.setFirstDayOfWeek(Calendar.SUNDAY);
            lastWeekEnd.set(Calendar.DAY_OF_WEEK, 1);
            lastWeekEnd.set(Calendar.HOUR_OF_DAY, 0);
            lastWeekEnd.set(Calendar.MINUTE, 0);
            lastWeekEnd.set(Calendar.SECOND, 0);
            lastWeekEnd.set(Calendar.MILLISECOND, 0);
            history.startTime = lastWeekEnd.getTimeInMillis();
        }
        aggregateInto(history, 1, samples, Calendar.WEEK_OF_YEAR, didRetrieveRecord);
    }

    /**
     * Runs the three merge passes in a fixed order; each reads one table and folds overlapping
     * consecutive records into the earlier one.
     */
    public void runMaintenance() {
        mergeWeeklyEntries();
        mergeDailyEntries();
        mergeMonthlyEntries();
    }

    /**
     * Reads table 0 and merges records into the most recent kept record while their [startTime,
     * endTime] span contains the point 12 hours after the kept record's start. Merged records are
     * deleted and the kept record is rewritten with its own bounds.
     */
    public void mergeMonthlyEntries() {
        ArrayList<AggregatePoint> samples = database.getHistory(0, false);
        AggregatePoint lastSample = null;
        Calendar myCalendar = Calendar.getInstance();
        Iterator<AggregatePoint> itr = samples.iterator();
        while (itr.hasNext()) {
            AggregatePoint sample = itr.next();
            // The check point stays fixed while records are being merged, so several following
            // records can fold into the same kept record.
            if (lastSample != null && (
                    myCalendar.getTimeInMillis() >= sample.startTime && myCalendar.getTimeInMillis() <= sample.endTime)) {
                lastSample = mergeTwoBuckets(lastSample, sample, lastSample.startTime, lastSample.endTime);
                database.updateHistoryAt(lastSample, lastSample.id, 0);
                database.deleteHistoryRecord(sample, 0);
            } else {
                // A record whose span misses the check point becomes the new kept record and moves
                // the check point.
                lastSample = sample;
                myCalendar.setTimeInMillis(lastSample.startTime);
                myCalendar.add(Calendar.HOUR_OF_DAY, 12);
            }
        }
    }


    /**
     * Reads table 3 and, when a record's span contains the point 15 days after the kept record's
     * start, merges it into the kept record. The update and delete calls both target table 2.
     */
    public void mergeWeeklyEntries() {
        ArrayList<AggregatePoint> samples = database.getHistory(3, false);
        AggregatePoint lastSample = null;
        Calendar myCalendar = Calendar.getInstance();
        for (AggregatePoint sample : samples) {
            // The first record, and each record whose span misses the check point, starts a new
            // group.
            if (lastSample == null || (
                    myCalendar.getTimeInMillis() < sample.startTime || myCalendar.getTimeInMillis() > sample.endTime)) {
                lastSample = sample;
                myCalendar.setTimeInMillis(lastSample.startTime);
                myCalendar.add(Calendar.DATE, 15);
            } else {
                lastSample = mergeTwoBuckets(lastSample, sample, lastSample.startTime, lastSample.endTime);
                database.updateHistoryAt(lastSample, lastSample.id, 2);
                database.deleteHistoryRecord(sample, 2);
            }
        }
    }

    /**
     * Reads table 1 and merges records whose span contains the point four days after the kept
     * record's start into that record, writing back to table 1.
     */
    public void mergeDailyEntries() {
        ArrayList<AggregatePoint> samples = database.getHistory(1, false);
        AggregatePoint lastSample = null;
        Calendar myCalendar = Calendar.getInstance();

        // Records are handled in the order getHistory returns them; only neighbours of the current
        // kept record can merge.
        for (AggregatePoint sample : samples) {
            if (lastSample == null || (
                    myCalendar.getTimeInMillis() < sample.startTime || myCalendar.getTimeInMillis() > sample.endTime)) {
                lastSample = sample;
                myCalendar.setTimeInMillis(lastSample.startTime);
                myCalendar.add(Calendar.DAY_OF_YEAR, 4);
            } else {
                // The merged record keeps its own start and end; mergeBuckets only adds the merged
                // record's totals, counts and providers.
                lastSample = mergeTwoBuckets(lastSample, sample, lastSample.startTime, lastSample.endTime);
                database.updateHistoryAt(lastSample, lastSample.id, 1);
                database.deleteHistoryRecord(sample, 1);
            }
        }
    }

    /**
     * One-time repair of custom areas, highest-zoom tiles and monthly history around a fixed
     * reference date, followed by rebuilding every other zoom level from the highest one. Each
     * sub-step has its own preference flag, set before the step runs, so a step that fails
     * part-way is not retried.
     */
    public void fixHistoryTables() {
        //get all of the zoom levels (and the highest zoom level)
        ArrayList<Integer> zoomLevels = database.getZoomLevels();
        Collections.reverse(zoomLevels);
        // After reversing, the last entry of getZoomLevels is used as the highest level; the list
        // must not be empty.
        int highestLevel = zoomLevels.get(0);

        // Calendar.set with year, month, day, hour and minute leaves seconds and milliseconds from
        // the current time, so they are cleared separately.
        Calendar problemDate = Calendar.getInstance();
        problemDate.set(2021, 11, 22, 0,  0); //12/22 at 12 AM
        problemDate.set(Calendar.SECOND, 0);
        problemDate.set(Calendar.MILLISECOND, 0);

        // Custom areas are repaired only once.
        if(!prefs.getBoolean("pref_correct_table_saved_area", false)) {
            prefsEditor.putBoolean("pref_correct_table_saved_area", true);
            prefsEditor.commit();
            ArrayList<CustomArea> customAreas = database.getCustomAreas();
            for (int i = 0; i < customAreas.size(); i++) {
                CustomArea customArea = customAreas.get(i);
                // Areas whose first and last points are both at or before the reference date are
                // recalculated and keep their aggregates; any other area is reset and its
                // aggregates deleted.
                if (!(customArea.lastPoint <= problemDate.getTimeInMillis() && customArea.firstPoint <= problemDate.getTimeInMillis())) {
                    customArea.reset();
                    database.updateCustomArea(customArea);
                    database.deleteCustomAggregates(customArea);
                } else {
                    customArea.recalculate();
                    database.updateCustomArea(customArea);
                    database.updateCustomAggregates(customArea);
                }
            }
        }

        //clear the highest zoom level records and the monthly history after the reference date
        database.deleteAggregatesAfter(highestLevel, problemDate);
        // These two deletions are not flag-guarded, but the constructor calls this method at most
        // once.
        database.deleteMonthHistoryFrom(problemDate);

        // Padding of the highest-level aggregate signals runs once.
        if(!prefs.getBoolean("pref_correct_table_map", false)) {
            prefsEditor.putBoolean("pref_correct_table_map", true);
            prefsEditor.commit();
            database.padAggregateSignals(highestLevel);
        }

        // Monthly records are corrected only once.
        if(!prefs.getBoolean("pref_correct_month_history", false)) {
            prefsEditor.putBoolean("pref_correct_month_history", true);
            prefsEditor.commit();
            // Every monthly record is written back below, whether or not its values were replaced.
            ArrayList<AggregatePoint> samples = database.getHistory(2, false);
            Calendar bigProblemDate = Calendar.getInstance();
            bigProblemDate.set(2021, Calendar.JANUARY, 15);
            Calendar jumperCalendar = Calendar.getInstance();
            jumperCalendar.set(2021, Calendar.OCTOBER, 15);
            for (AggregatePoint sample : samples) {
                //correct the samples between Jan 15 and Oct 15
                String[] myStrings = database.getHistorySignalStrings(sample.id);
                // Only records whose start lies strictly between the two fixed dates have their
                // totals and counts replaced from the stored strings, and only when the first
                // string splits into exactly eight comma-separated values.
                if(sample.startTime < jumperCalendar.getTimeInMillis() && sample.startTime > bigProblemDate.getTimeInMillis()) {
                    String[] origin1 = myStrings[0].split(",");
                    if(origin1.length == 8){
                        sample.signalTotals = database.parseFloatArray(origin1);
                        String[] origin2 = myStrings[1].split(",");
                        sample.signalCounts = database.parseIntArray(origin2);
                    }
                }
                // Unmatched records are written back with their current values.
                database.updateHistoryAt(sample, sample.id, 2);
            }
        }

        // Re-reads stored signals from the reference date onward into the monthly table and the
        // highest zoom level, replacing what was deleted above.
        rebuildMonthlyRegions(problemDate);
        // Queries the whole globe at the highest level so every lower level can be rebuilt from
        // it.
        ArrayList<SignalRecord> myRecords = database.queryAggregates(-90, -180,90, 180, highestLevel);

        //rebuild the lower zoom levels from the highest one
        for( int i = 1; i < zoomLevels.size(); i++) {
            // Starts at index 1 so the highest level, at index 0 after the reverse, is kept; each
            // other level is emptied and then refilled by clusterTiles.
            database.deleteAggregateTable(zoomLevels.get(i));
            clusterTiles(zoomLevels.get(i), myRecords);
        }
    }

    /**
     * Returns the later of the two times in milliseconds. When they are equal, it returns
     * startTime's value, which is the same number. Example: a slice starting on day 1 and a source
     * start on day 3 give day 3.
     */
    public long latestTime(Calendar startTime, Calendar endTime) {
        if (startTime.getTimeInMillis() < endTime.getTimeInMillis()) {
            return endTime.getTimeInMillis();
        } else {
            return startTime.getTimeInMillis();
        }
    }
}

/*
 * Exports selected local tables as CSV files into a temporary directory under the app's external
 * files dir, then zips them together with a metadata CSV and returns the zip. exportAll stores the
 * time window, builds ExportMetadata and calls exportTable for each table label. exportTable
 * dispatches to a per-table writer that emits a header from the table's column names followed by
 * one row per record. buildZipFile then adds the metadata CSV, moves every file from the temp
 * directory into the zip and deletes them. exportTable reads the startTime and endTime fields, so
 * exportAll must set them first.
 */
package app.stats.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.signal2.SdkController;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.WifiScanRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;

public class CsvExporter {
    private static final String TAG = CursorValues.class.toString();

    private M2SdkLogger logger;
    private AppSession database;
    private Context context;

    /**
     * Time window passed to every table query; set only by exportAll and zero until then.
     */
    private long startTime;
    private long endTime;

    /**
     * Built by exportAll to supply the zip name suffixes and the metadata row; when null,
     * buildZipName uses empty suffixes and writeMetadataCsv builds one from the current window.
     */
    private ExportMetadata metadata;

    /**
     * Captures the logger, application context and shared AppSession once; exportTable skips work
     * if the context is null.
     */
    public CsvExporter() {
        this.logger = M2SdkLogger.getLogger();
        this.context = SdkController.getAppContext();
        this.database = AppSession.getInstance();
    }

    /**
     * Resolves tmpExportDir/<fName>.csv under the external files directory and creates the
     * directory if needed; the file itself is not created here, so FileWriter later creates or
     * truncates it.
     */
    private File createCsvFile(String fName) {
        File tmpDir = new File(context.getExternalFilesDir(null) + File.separator + "tmpExportDir");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        // create our csv file
        return new File(tmpDir, fName + ".csv");
    }

    /**
     * Utility function for building CSV header
     *
     * @param columnArray Base header columnArray
     * @param ignoreArray Any entries to exclude
     * @param appendArray Any entries to append
     * @param prefix Prefix to be added w/ entries
     * @return Joined format string containing header value
     */
    private String joinColumns(String[] columnArray, String[] ignoreArray, String[] appendArray,
                               String prefix) {

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
        // reject remove and addAll.
        final List<String> list = new ArrayList<>(Arrays.asList(columnArray));
        // Remove ignored entries
        if (ignoreArray != null && ignoreArray.length > 0) {
            for (String val : ignoreArray) {
                // List.remove(Object) drops only the first equal entry; names not present are
                // ignored.
                list.remove(val);
            }
        }

        // Add any extra entries
        if (appendArray != null && appendArray.length > 0) {
            list.addAll(Arrays.asList(appendArray));
        }

        final String[] columns = list.toArray(new String[0]);

        if (prefix != null && !prefix.isEmpty()) {
            // Prepend w/ prefix
            for (int i = 0; i < columns.length; i++) {
                // The prefix applies to appended names too, e.g. columns {id, lat}, ignore {id},
                // append {lteLCID}, prefix MNSI_ gives "MNSI_lat,MNSI_lteLCID".
                columns[i] = prefix + columns[i];
            }
        }
        // No trailing separator is added; each caller appends the newline or comma it needs.
        return StringUtils.join(columns, ",");
    }

    /**
     * Produces a two-line CSV, the header names and the single row from buildRow, with no newline
     * after the row.
     */
    private void writeMetadataCsv(File outputFile) throws IOException {
        if (metadata == null)
            metadata = new ExportMetadata(startTime, endTime);
        Writer writer = new FileWriter(outputFile);
        writer.append(joinColumns(metadata.getHeaders(), null, null, null) + "\n");
        writer.append(joinColumns(metadata.buildRow(), null, null, null));
        writer.flush();
        writer.close();
    }

    /**
     * Writes a header of the table's columns, then one LocationEx.toCsvRow line per entry; a null
     * list leaves a header-only file. Like every writer here it is synchronized on this exporter,
     * so writes through one instance run one at a time.
     */
    private synchronized void writeLocationCsv(String tableName, String outputBase,
                                               List<LocationEx> locations) throws IOException {
        logger.v(TAG, "adding location entries to csv");
        File outputFile = createCsvFile(outputBase);
        Writer writer = new FileWriter(outputFile);

        // Write header
        writer.append(joinColumns(database.getColumnNames(tableName), null, null, null) + "\n");
        if (locations != null) {
            for (LocationEx locationEx : locations) {
                writer.append(locationEx.toCsvRow());
                writer.append("\n");
            }
        }
        writer.flush();
        writer.close();
    }

    private String getAppName() {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;

        try {
            info = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            logger.e(TAG, "PackageManager.NameNotFoundException: ", e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }

        // Falls back to "Unknown" when the package lookup fails; the exception is logged and
        // reported rather than thrown.
        return (String) ((info != null) ? pm.getApplicationLabel(info) : "Unknown");
    }

    // Export table as .csv file
    private synchronized void writeMnsiCsv(String tableName, String outputBase,
                                           List<MobileNetworkSignalInfo> mobileNetworkSignalInfos)
            throws IOException {

        // The header appends lteENodeB and lteLCID after the stored columns, the same two names
        // added to the MNSI_ block of the diagnostics header.
        logger.v(TAG, "adding mnsi entries to csv");
        File mnsiFile = createCsvFile(outputBase);
        Writer writer = new FileWriter(mnsiFile);

        // Write header
        writer.append(joinColumns(database.getColumnNames(tableName),
                null, new String[]{"lteENodeB", "lteLCID"}, null) + "\n");
        if (mobileNetworkSignalInfos != null) {
            for (MobileNetworkSignalInfo msi : mobileNetworkSignalInfos) {
                writer.append(MobileNetworkSignalInfo.toCsvString(msi));
                writer.append("\n");
            }
        }
        writer.flush();
        writer.close();
    }

    private byte[] readFileBytes(File inputFile) {
        byte[] data = null;
        // java.nio.file.Files is available only from API 26 (O), so older releases read through
        // RandomAccessFile with an array sized from File.length.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try (RandomAccessFile raf = new RandomAccessFile(inputFile, "r")) {
                data = new byte[(int) inputFile.length()];
                raf.readFully(data);
            } catch (FileNotFoundException e) {
                logger.e(TAG, "SDK < 26 readBytes FileNotFoundException", e);
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            } catch (IOException e) {
                logger.e(TAG, "SDK < 26 readBytes IOException", e);
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        } else {
            try {
                data = Files.readAllBytes(inputFile.toPath());
            } catch (IOException e) {
                logger.e(TAG, "readBytes IOException", e);
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }
        // Null when reading failed; buildZipFile then writes an empty entry for that file.
        return data;
    }

    private synchronized void writeNetworkDiagnosticsCsv(String tableName, String outputBase,
                                                         List<NetworkDiagnosticTestResults> netDiagResults) throws IOException {
        // One header spans three tables in this order: diagnostics columns minus mnsiID,
        // wifiNetworkInfoID and cellID, plus uploadAlgorithm and downloadAlgorithm; then mobile
        // signal columns plus lteENodeB and lteLCID, all prefixed MNSI_; then wifi columns
        // prefixed Wifi_. The commas after the first two blocks join them into one line.
        logger.v(TAG, "adding ndt entries to csv");
        File networkDiagnosticsFile = createCsvFile(outputBase);

        Writer writer = new FileWriter(networkDiagnosticsFile);

        // Write header
        final String[] nTableColumns = {"mnsiID", "wifiNetworkInfoID", "cellID"};
        final String[] nAppendColumns = {"uploadAlgorithm", "downloadAlgorithm"};
        writer.append(joinColumns(database.getColumnNames(tableName),
                nTableColumns, nAppendColumns, null) + ",");

        writer.append(joinColumns(database.getColumnNames("mobile_signal_info_tbl"),
                null, new String[]{"lteENodeB", "lteLCID"}, "MNSI_") + ",");

        writer.append(joinColumns(database.getColumnNames("wifi_info_tbl"),
                null, null, "Wifi_") + '\n');

        if (netDiagResults != null) {
            for (NetworkDiagnosticTestResults result : netDiagResults) {
                writer.append(result.toCsvString());
                writer.append("\n");
            }
        }

        writer.flush();
        writer.close();
    }

    private synchronized void writeNoSignalCsv(String tableName, String outputBase,
                                               List<NoNetworkSignalInfo> noNetworkSignalInfos) throws IOException {
        logger.v(TAG, "adding no_signal entries to csv");
        File noSignalFile = createCsvFile(outputBase);
        Writer writer = new FileWriter(noSignalFile);

        // Write header
        writer.append(joinColumns(database.getColumnNames(tableName),
                null, null, null) + '\n');
        // A null list still leaves a header-only file, so every table that reaches its writer gets
        // an entry in the zip.
        if (noNetworkSignalInfos != null) {
            for (NoNetworkSignalInfo msi : noNetworkSignalInfos) {
                writer.append(msi.toCsvString());
                writer.append("\n");
            }
        }
        writer.flush();
        writer.close();
    }

    // Export wifi table
    private synchronized void writeWifiCsv(String tableName, String outputBase,
                                           List<WifiScanRecord> wifiScanRecords) throws IOException {
        // Rows are rendered by the static WifiScanRecord.toCsv, one per line, below a header of
        // the table's column names.
        logger.v(TAG, "adding wifi entries to csv");
        File locationsFile = createCsvFile(outputBase);
        Writer writer = new FileWriter(locationsFile);

        // Write header
        writer.append(joinColumns(database.getColumnNames(tableName),
                null, null, null) + "\n");

        if (wifiScanRecords != null) {
            for (WifiScanRecord wifiInfo : wifiScanRecords) {
                writer.append(WifiScanRecord.toCsv(wifiInfo));
                writer.append("\n");
            }
        }
        writer.flush();
        writer.close();
    }

    /**
     * Spaces become underscores, e.g. "A B" gives "A_B"; returns an empty string when the SDK
     * model or its device is not available.
     */
    private String readDeviceModel() {

        String model = "";
        if (M2SDKModel.getInstance() != null && M2SDKModel.getInstance().device != null)
            model = M2SDKModel.getInstance().device.model.replace(" ", "_");
        return model;
    }

    private String getSdkVersion() {
        return "8.2.1.18";
    }

    /**
     * Shape is M2RawData_<start>_<end>.zip from the metadata suffixes; without metadata it is
     * "M2RawData__.zip".
     */
    private String buildZipName() {
        String start = "";
        String end = "";

        if (metadata != null) {
            start = metadata.startFileSuffix();
            end = metadata.endFileSuffix();
        }

        return "M2RawData_" + start + "_" + end + ".zip";
    }

    public File buildZipFile()
    {
        // Resolving the metadata path also creates tmpExportDir; the zip goes in that directory's
        // parent, so the archive is not among the files it enumerates.
        File metaFile = createCsvFile("metadata");
        File tmpDir = metaFile.getParentFile();
        File outputFile = new File(tmpDir.getParent(), buildZipName());

        try (FileOutputStream fos = new FileOutputStream(outputFile.getAbsolutePath());
             ZipOutputStream zipOut = new ZipOutputStream(fos)) {

            // write our metadata file and add our metadata CSV
            writeMetadataCsv(metaFile);

            // iterate through entries in the export directory adding file to zip output then deleting file
            for (File child : tmpDir.listFiles()) {
                // Each file, including the metadata.csv just written, becomes a top-level entry
                // named after the file.
                FileInputStream fis = new FileInputStream(child);
                ZipEntry zipEntry = new ZipEntry(child.getName());
                zipOut.putNextEntry(zipEntry);
                // The whole file is read into memory before being written to the entry.
                byte[] bytes = readFileBytes(child);
                if (bytes != null) {
                    zipOut.write(bytes, 0, bytes.length);
                }
                zipOut.closeEntry();
                fis.close();

                // Deleting each file after zipping empties the directory, which the tmpDir.delete
                // below needs because File.delete removes only empty directories.
                child.delete();
            }
            zipOut.close();
            tmpDir.delete();

        } catch (FileNotFoundException e) {
            logger.e(TAG, "createZipFile FileNotFoundException", e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        } catch (IOException e) {
            logger.e(TAG, "createZipFile IOException",  e);
            AnalyticsCrashReporter.getInstance().recordException(e, null);
        }
        // Returned even when zipping failed, so the file may be missing or partial; errors are
        // logged and reported, not thrown.
        return outputFile;
    }


    /*
     *  Export entire data as zip
     */
    public File exportAll(long startTime, long endTime, List<String> tableNames)
    {
        // quick out for table list errors
        if (tableNames == null || tableNames.size() <= 0)
            return null;

        // Kept in fields because exportTable reads the window from them rather than from
        // parameters.
        this.startTime = startTime;
        this.endTime = endTime;
        metadata = new ExportMetadata(startTime, endTime);

        for (String tName : tableNames) {
            // Labels map to table names for the dispatch, while the label itself becomes the CSV
            // file name.
            String tableName = TableColumns.TableName.getTableNameForLabel(tName);

            try {
                // A failure in one table is logged and reported, and the remaining tables and the
                // zip still go ahead; switching on a null table name throws NullPointerException,
                // which lands in the generic catch.
                exportTable(tableName, tName);
            } catch (IOException ioe) {
                logger.e(TAG, "IOException while exportDbToCsv w/ tableName: " + tableName, ioe);
                AnalyticsCrashReporter.getInstance().recordException(ioe, null);
            } catch (Exception e) {
                logger.e(TAG, "Exception occurred while exportDbToCsv w/ tableName: " + tableName, e);
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            }
        }
        // Zips every file currently in tmpExportDir.
        return buildZipFile();
    }

    /*
     * Export .csv based on selected table name
     */
    public synchronized void exportTable(String tableName, String outputBase)
        throws IOException {

        // Without a context no output directory can be resolved, so the export is skipped with
        // only a log line.
        if (null == context) {
            logger.e(TAG, "!!! CANNOT EXPORT...CONTEXT IS NULL!!!");
            return;
        }

        logger.d(TAG, "exporting db to CSV: " + outputBase);
        // Names not listed here write nothing and raise no error.
        switch (tableName) {
            case "wifi_info_tbl":
                writeWifiCsv(tableName, outputBase, database.getWifiRecords(startTime, endTime));
                break;
            case "location_tbl":
                writeLocationCsv(tableName, outputBase, new LocationStore(database).getLocationsBetween(startTime, endTime));
                break;
            case "network_diagnostics_tbl":
                writeNetworkDiagnosticsCsv(tableName, outputBase,
                        database.getNetworkDiagnosticTestResults(startTime, endTime, null, null, null));
                break;
            case "mobile_signal_info_tbl":
                writeMnsiCsv(tableName, outputBase, database.getMobileSignalEntries(null, startTime, endTime));
                break;
            case "no_signal_tbl":
                writeNoSignalCsv(tableName, outputBase, database.getNoSignalEntries(null, startTime, endTime));
                break;
        }
    }

    /**
     * @return List of table names that data can be exported from locally on the device
     */
    public static List<String> getTableNames() {
        // These are labels, which is what exportAll expects in its list.
        return TableColumns.TableName.getLabels();
    }


    /**
     * Inner, non-static class so buildRow can use the exporter's context and its app name and
     * device model helpers.
     */
    class ExportMetadata {
        private final String[] headers = {"App Name",
                "Device Type",
                "UUID",
                "SDK Version Name",
                "Start Date",
                "Start Epoch Time",
                "End Date",
                "End Epoch Time"};

        private final long start;
        private final long end;

        ExportMetadata(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public String[] buildRow() {
            // kk is hour 1-24, and Z appends the numeric zone offset after the literal GMT, in the
            // device's default time zone.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS 'GMT'Z");

            // Row indexes follow the headers array order, so the two must change together.
            String[] row = new String[headers.length];

            row[0] = getAppName();
            row[1] = readDeviceModel();
            row[2] = M2Sdk.getUuid(context);
            row[3] = getSdkVersion();
            row[4] = sdf.format(new Date(start));
            row[5] = Long.toString(start);
            row[6] = sdf.format(new Date(end));
            row[7] = Long.toString(end);

            return row;
        }

        public String[] getHeaders() {
            return headers;
        }

        /**
         * Hour-minute with zone offset, an underscore, then year-month-day, all in the default
         * time zone.
         */
        public String startFileSuffix() {
            return new SimpleDateFormat("HH-mmZ").format(new Date(start)) + "_" +
                    new SimpleDateFormat("yyyy-MM-dd").format(new Date(start));
        }

        public String endFileSuffix() {
            return new SimpleDateFormat("HH-mmZ").format(new Date(end)) + "_" +
                    new SimpleDateFormat("yyyy-MM-dd").format(new Date(end));
        }
    }

}

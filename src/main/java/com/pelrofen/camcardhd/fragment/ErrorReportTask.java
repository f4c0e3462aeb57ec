/*
 * Builds and sends a support report from SettingHelpFragment as an AsyncTask. onPreExecute shows a
 * non-cancelable spinner. doInBackground gathers device info and either appends a capped logcat
 * dump to the text or packs logs into a zip. onPostExecute opens an email chooser and dismisses
 * the spinner. reportContent is written in the background step and read afterwards in sendReport,
 * so createReportUri must run first.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelrofen.camcardhd.CamCardHDApplication;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.log.Log4aConfigurator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("rawtypes")
class ErrorReportTask extends AsyncTask
{
    final SettingHelpFragment fragment;
    
    /**
     * Device info, possibly followed by logcat text; written into the logcat zip entry and used as
     * the mail body.
     */
    private String reportContent = null;
    
    private final String supportEmail;
    
    private final String subject;
    
    String description;
    
    boolean attachLog;
    
    ProgressDialog progressDialog;
    
    /**
     * OldLogFilter deletes files starting with this prefix and ending in LOG_SUFFIX_ZIP or .gz.
     */
    static final String LOG_PREFIX = "log-";
    
    static final String LOGCAT_PREFIX = "logcat-";
    
    static final String LOG_SUFFIX_ZIP = ".zip";
    
    /**
     * Caps the logcat lines copied into the mail body; the zip path reads logcat without this cap.
     */
    static final int LOG_BUFFER_LINES = 1000;
    
    /**
     * Age at which old archives are deleted: 10 * 60 * 60 * 1000 = 36,000,000 ms, i.e. 10 hours.
     */
    static final long LOG_MAX_MILLIS = 10 * 60 * 60 * 1000l;
    
    public ErrorReportTask(SettingHelpFragment fr, String desc,
        boolean attachLog)
    {
        this.fragment = fr;
        this.description = desc;
        this.attachLog = attachLog;
        supportEmail = fr.getString(R.string.bcr_error_report_email);
        // The subject is the full or lite string depending on CamCardHDApplication.isFullVersionOf
        // for the fragment's activity.
        subject = fragment.getString(CamCardHDApplication.isFullVersionOf(fr.getActivity())
            ? R.string.bcr_error_report_full_subject
            : R.string.bcr_error_report_lite_subject);
    }
    
    @Override
    protected void onPreExecute()
    {
        progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setMessage(fragment.getString(R.string.get_report_log));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays up until sendReport dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    
    @Override
    protected Object doInBackground(final Object... params)
    {
        // Returns the archive Uri, or null when no log is attached; sendReport picks the mail form
        // from this.
        return createReportUri((ArrayList[])params);
    }
    
    @Override
    protected void onPostExecute(Object result)
    {
        Uri uri = (Uri)result;
        sendReport(uri);
    }
    
    protected Uri createReportUri(ArrayList... params)
    {
        reportContent = buildDeviceInfo();
        Uri uri = null;
        
        // Without attachLog the logcat text goes into the body, no file is made, and uri stays
        // null.
        if (!attachLog)
        {
            reportContent = reportContent + "\n\n" + readLogcat();
        }
        else
        {
            File logFileDir = new File(Log4aConfigurator.getLogDir());
            
            // Archives older than LOG_MAX_MILLIS are deleted before a new one is written;
            // listFiles returns null when the directory is absent or unreadable, hence the check.
            File[] fs = logFileDir.listFiles(new OldLogFilter(this));
            if (fs != null)
            {
                for (File f : fs)
                    f.delete();
            }
            
            // The millisecond timestamp names the archive, log-<date>.zip, and the entry inside
            // it.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");
            String date = format.format(new Date());
            File zip = new File(logFileDir, LOG_PREFIX + date + LOG_SUFFIX_ZIP);
            zip = zipAppLog(zip, date);
            // If zipping the app log fails, zipAppLog returns null and the same file name is
            // reused for a logcat archive.
            if (zip == null)
            {
                zip = new File(logFileDir, LOG_PREFIX + date
                    + LOG_SUFFIX_ZIP);
                zip = zipLogcat(zip, date);
            }
            uri = Uri.fromFile(zip);
        }
        
        return uri;
    }
    
    protected void sendReport(Uri uri)
    {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, description + "\n\n"
            + reportContent);
        
        // With an attachment the mail is ACTION_SEND with the archive as EXTRA_STREAM. Without one
        // it is ACTION_SENDTO with a mailto URI, which carries the recipient instead of
        // EXTRA_EMAIL.
        if (uri != null)
        {
            intent.putExtra(Intent.EXTRA_EMAIL,
                new String[] { supportEmail });
            intent.setType("application/x-gzip");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setAction(Intent.ACTION_SEND);
        }
        else
        {
            intent
                .setData(Uri.parse("mailto:" + supportEmail));
            intent.setAction(Intent.ACTION_SENDTO);
            
        }
        fragment.startActivity(Intent.createChooser(intent,
            fragment.getText(R.string.email_selector)));
        
        // Any exception from dismissing the spinner is ignored, so it does not propagate after the
        // chooser has started.
        try
        {
            progressDialog.dismiss();
        }
        catch (Exception localException)
        {
        }
    }
    
    /**
     * Builds one "Label: value" line per item; UserId prints as null when no Account_UID
     * preference is stored.
     */
    private String buildDeviceInfo()
    {
        int sdk = Build.VERSION.SDK_INT;
        String appVer = fragment.getString(R.string.app_version);
        String androidVer = Build.VERSION.RELEASE;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        SharedPreferences deSharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment
            .getActivity());
        String userId = deSharedPreferences.getString(
            "Account_UID", null);
        
        StringBuilder builder = new StringBuilder();
        builder.append("SDK code: ");
        builder.append(sdk);
        builder.append("\n");
        builder.append("Android Version: ");
        builder.append(androidVer);
        builder.append("\n");
        builder.append("Device: ");
        builder.append(device);
        builder.append("\n");
        builder.append("Model: ");
        builder.append(model);
        builder.append("\n");
        builder.append("App Version: ");
        builder.append(appVer);
        builder.append("\n");
        builder.append("UserId: ");
        builder.append(userId);
        builder.append("\n");
        
        return builder.toString();
    }
    
    /**
     * Runs logcat -d, which dumps the current buffer and exits, and keeps at most LOG_BUFFER_LINES
     * lines; with 1500 lines available, only the first 1000 are kept. An IOException leaves
     * whatever was read so far. The process is destroyed in finally either way.
     */
    private String readLogcat()
    {
        StringBuilder log = new StringBuilder();
        Process process = null;
        try
        {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            process = Runtime.getRuntime().exec(
                (String[])commandLine
                    .toArray(new String[commandLine.size()]));
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            
            String line;
            int p = 0;
            while ((line = reader.readLine()) != null)
            {
                log.append(line);
                log.append(SettingHelpFragment.lineSeparator);
                p++;
                if (p >= LOG_BUFFER_LINES)
                {
                    break;
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (process != null)
                process.destroy();
        }
        return log.toString();
    }
    
    /**
     * Closes the app logger so its file can be read, copies it into one entry named <date>.log,
     * then deletes it. The finally block reinitializes the logger whatever happened. Any exception
     * makes the result null, so the caller falls back to logcat.
     */
    private File zipAppLog(File zip, String date)
    {
        String path = Log4aConfigurator.getLogFilePath();
        Log4aConfigurator.closeLogger();
        
        ZipOutputStream o = null;
        try
        {
            // createNewFile leaves an existing file alone; the FileOutputStream opened next
            // truncates it anyway.
            zip.createNewFile();
            
            o = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zip)));
            
            File file = new File(path);
            FileInputStream in = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(in);
            
            byte[] data = new byte[4096];
            int count;
            
            o.putNextEntry(new ZipEntry(date + ".log"));
            while ((count = bis.read(data)) != -1)
            {
                o.write(data, 0, count);
            }
            bis.close();
            o.closeEntry();
            file.delete();
        }
        catch (Exception e)
        {
            zip = null;
            e.printStackTrace();
        }
        finally
        {
            if (o != null)
                try
                {
                    o.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            
            Log4aConfigurator.initLogger();
            CardUtils.logError("", "init logger after report log");
        }
        
        return zip;
    }
    
    /**
     * Writes one entry holding reportContent and a separator, then the full logcat dump with each
     * line followed by the separator, then the stat entry from appendStatFiles. On an IOException
     * the trace is printed and the same File is still returned.
     */
    private File zipLogcat(File zip, String date)
    {
        ZipOutputStream zos = null;
        Process process = null;
        byte[] LINE_SEPARATOR = new byte[]
        { 0x0D, 0x0A };// "\r\n"
        try
        {
            zip.createNewFile();
            
            zos = new ZipOutputStream(new FileOutputStream(zip));
            zos.putNextEntry(new ZipEntry(LOGCAT_PREFIX + date
                + ".log"));
            zos.write(reportContent.getBytes());
            zos.write(LINE_SEPARATOR);
            
            // read logcat
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            process = Runtime.getRuntime().exec(
                (String[])commandLine
                    .toArray(new String[commandLine.size()]));
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            
            String line = null;
            // Unlike readLogcat, no line cap applies here.
            while ((line = reader.readLine()) != null)
            {
                zos.write(line.getBytes());
                zos.write(LINE_SEPARATOR);
            }
            zos.closeEntry();
            
            appendStatFiles(zos);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (zos != null)
            {
                try
                {
                    zos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (process != null)
                process.destroy();
        }
        
        return zip;
    }
    
    /**
     * Adds an entry <userId>stat.log for the per-user directory under CardUtils.baseDir. It holds
     * the .stat file's bytes, a separator, then "files in dir" directly followed by each file name
     * with a separator. userId defaults to noaccount@default, and nothing is added if the
     * directory does not exist.
     */
    private void appendStatFiles(ZipOutputStream zos)
    {
        String userId = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getString(
            "Account_UID", "noaccount@default");
        String filePath = CardUtils.baseDir + userId + "/";
        
        File dir = new File(filePath);
        
        if (dir.exists())
        {
            ZipEntry ze = new ZipEntry(userId + "stat.log");
            FileInputStream in = null;
            try
            {
                zos.putNextEntry(ze);
                byte[] buf = new byte[1024];
                File statFile = new File(dir, ".stat");
                in = new FileInputStream(statFile);
                int len;
                while ((len = in.read(buf)) != -1)
                {
                    zos.write(buf, 0, len);
                }
                
                // write name
                byte[] LINE_SEPARATOR = new byte[]
                { 0x0D, 0x0A };
                zos.write(LINE_SEPARATOR);
                zos.write("files in dir".getBytes());
                String[] names = dir.list();
                if (names != null)
                {
                    for (String name : names)
                    {
                        zos.write(name.getBytes());
                        zos.write(LINE_SEPARATOR);
                    }
                }
                
                zos.closeEntry();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                CardUtils.closeQuietly(in);
            }
        }
    }
}

/*
 * Keeps process-wide configuration from the host app in static fields. The first init call stores
 * every value and creates the shared instance, later calls return that instance unchanged, and
 * getInstance returns null until init has run. The instance getters read the static fields, and
 * validToCompareCertificate combines the pin URL and expiration date to decide whether pinning
 * data is still in force.
 */
package com.zennorex.workspace.lib;

import com.zennorex.workspace.lib.utils.HttpLoggingInterceptor;
import com.zennorex.workspace.lib.utils.WorkspaceLogger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;

/**
 * Holds the configuration handed in by the calling application.
 * All state is kept in static fields and set once through {@link #init}.
 */
public class WorkspaceApplication
{
    private static String mPackageName;
    private static String mPinURL;
    private static String mHostName;
    private static String mExpirationDate;
    private static String[] mShaValues;
    private static HttpLoggingInterceptor.Level mLoggingLevel;
    private static Logger mLogger;
    private static WorkspaceApplication mWorkspaceApplication;

    public static WorkspaceApplication init( String packageName, String pinURL, String hostName,
                                             String expirationDate, String[] shaValues,
                                             Logger logger,
                                             HttpLoggingInterceptor.Level loggingLevel, File loggingDirectory)
    {
        // First call wins: later calls ignore every argument, including a different logger or
        // logging directory.
        if (mWorkspaceApplication == null)
        {
            mWorkspaceApplication = new WorkspaceApplication();
            mPackageName = packageName;
            mPinURL = pinURL;
            mHostName = hostName;
            mExpirationDate = expirationDate;
            mShaValues = shaValues;
            mLoggingLevel = loggingLevel;

            // The logging directory is configured only when a logger is supplied; with a null
            // logger, getLogger stays null.
            if( logger != null)
            {
                WorkspaceLogger.ConfigureLogger( loggingDirectory);
                mLogger = logger;
            }
        }

        return mWorkspaceApplication;
    }

    public static WorkspaceApplication getInstance()
    {
        return mWorkspaceApplication;
    }

    /**
     * Returns true only when both pin URL and expiration date are set, the date parses, and the
     * current moment is before it; a missing value or an unparseable date gives false.
     */
    public boolean validToCompareCertificate()
    {
        if (mPinURL != null && mExpirationDate != null)
        {
            // Expects an English month name, the day, a comma and a four-digit year; the parsed
            // date is the start of that day in the device's default time zone, so the result turns
            // false as that day begins.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMMM d, yyyy", Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            try
            {
                Date date = simpleDateFormat.parse(mExpirationDate);
                Calendar now = Calendar.getInstance();

                if(now.getTime().before(date))
                {
                    return true;
                }
            }
            catch (ParseException e)
            {}
        }

        return false;
    }

    public HttpLoggingInterceptor.Level getLoggingLevel() { return mLoggingLevel; }

    public String getCallingPackageName() {
        return mPackageName;
    }

    public Logger getLogger() { return mLogger; }

    public String getPinURL() { return mPinURL; }

    public String getHostName() { return mHostName; }

    public String getExpirationDate() { return mExpirationDate; }

    public String[] getShaValues() { return mShaValues; }
}

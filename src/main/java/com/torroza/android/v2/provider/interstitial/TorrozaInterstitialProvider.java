/*
 * Fetches interstitial ad markup over HTTP for a Task and sorts it into VAST or MRAID handling.
 * getAd sends the request and stores the status and response time on the task. It then fires
 * either the received or the failed event, and handleContent attaches a branching provider to the
 * task when the markup matches. display(Task) later hands the task to that provider, so getAd must
 * run first. The static display and dismiss look up tasks in s_TaskMap by position name and put
 * their view into, or clear it from, a TorrozaActivity.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.Ad;
import com.torroza.android.internal.MraidAdLayout;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.rules.AdTag;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;
import com.torroza.android.v2.provider.BranchingProvider;
import com.torroza.android.v2.provider.MacroSub;
import com.torroza.android.v2.provider.MraidBranchingProvider;
import com.torroza.android.v2.provider.VastBranchingProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TorrozaInterstitialProvider extends BaseProvider implements InterstitialProvider
{
    /**
     * Used as the log tag, and also as the prefix of the per-request tag built in getAd.
     */
    static final String TAG = "NexIntProv";

    // AdRequest timeout in msec
    public static final int AD_TIMEOUT = 7500;

    // keys are position names
    public static HashMap<String, Task> s_TaskMap = new HashMap<String, Task>();

    /**
     * handleContent overwrites this on every call and also stores the same object on the task;
     * display(Task) reads task.provider, not this field.
     */
    BranchingProvider provider;
    
    /**
     * Both patterns are compiled lazily on the first handleContent call and then shared by every
     * instance; the static initializer only sets them to null.
     */
    private static Pattern s_AdPattern;
    private static Pattern s_VastPattern;

    /**
     * Returns null without touching the activity when no task is stored for the position. View
     * tasks go in as interstitial content, while Video tasks replace the whole content view with
     * the ad's layout. Any other type shows nothing, but the task is still returned.
     */
    public static synchronized Task display(TorrozaActivity activity, String positionDefaultName)
    {
        Task task = s_TaskMap.get(positionDefaultName);
        if (task == null)
        {
            return null;
        }

        switch (task.m_Type)
        {
            case View:
                activity.setInterstitialContentView(task.m_View);
                break;

            case Video:
                // init is called with the same activity before getLayout, and the resulting view
                // becomes the activity's entire content.
                task.ad.init(activity);
                View content = task.ad.getLayout(activity).getView ();
                activity.setContentView(content);
                break;
        }

        return task;
    }

    public static synchronized void dismiss(String positionDefaultName)
    {
        TorrozaLog.d(TAG, "dismiss");
        Task task =  s_TaskMap.get(positionDefaultName);
        if (task != null)
        {

            // The dismissed event fires before any view cleanup. The task stays in s_TaskMap, so a
            // later display for the same position finds it again.
            fireAdDismissed(task);
            // Only View tasks whose view is an MraidAdLayout get their MRAID view cleared; Video
            // tasks get the event alone.
            if (task.m_Type == Task.InterstitialType.View && task.m_View != null)
            {
                if (task.m_View instanceof MraidAdLayout)
                {
                    TorrozaLog.i ("MraidView clear view");
                    ((MraidAdLayout)task.m_View).clearMraidView ();
                }
            }
        }
    }

    // thread safe
    public synchronized void getAd(Context context, Task task)
    {
        // Both stay 0 if the request never starts; endResponseTime is only set once a status code
        // has been read. Without it the response time is 0.
        long startRequestTime = 0L;
        long endResponseTime = 0L;

        // Returns early without firing any event and without changing the task's status.
        if (task == null || task.adTag == null)
        {
           TorrozaLog.w ("task or adTag is null, skipping getAd");
           return ;
        }
        // Example: tag name "top" and timestamp 1234567 give "NexIntProv top 4567", since 1234567
        // % 10000 = 4567.
        String subTag = TAG + " " + task.adTag.name + " " + (task.timestamp % 10000);

        TorrozaLog.d(subTag, "entering getAd");
        // This cast sits outside the try, so a context that is not an Activity throws instead of
        // ending as AD_ERROR.
        Activity ctx = (Activity) context;

        task.appActivity = ctx;
        AdTag tag = task.adTag;
        // Gives 32 hex characters. They replace the RID macro in the URL and are later stored on
        // the task's ad, so the request and the ad share one id.
        String aGuid = UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = null;
        InputStream in = null;
        boolean bReaderOpen = false;
        BufferedReader reader = null;

        // Starts as AD_ERROR, so a response other than 200 or 201 ends as an error, because
        // nothing below changes the status in that case.
        int status = Task.AD_ERROR;

        try
        {
            boolean isPost = false;
            
            // A POST needs more than one character of parameters; an empty or single-character
            // value sends a GET.
            if (tag.adPostParams.length() > 1)
            {
            		isPost = true;
            }
            String urlStr = task.adTag.adRequestUrl;

            TorrozaLog.d(subTag, "getAd " + urlStr);
            
            HashMap<String, String> macroSubs = new HashMap<String, String>();
            macroSubs.put("RID", aGuid);

            urlStr = MacroSub.macroSub(urlStr, macroSubs);
            
            // Values are milliseconds. Non-mediation uses 7500; mediation uses
            // 2000 on mobile, 4000 on wifi, and 7500 on other network types.
            int connectTimeout = AD_TIMEOUT;
            if (TorrozaAdManager.getIsMediation())
            {
            	if (TorrozaContext.getNetType() == ConnectivityManager.TYPE_MOBILE)
            	{
            		connectTimeout = 2000; // 2 seconds for mobile
            	}
            	else if (TorrozaContext.getNetType() == ConnectivityManager.TYPE_WIFI)
            	{
            		connectTimeout = 4000;  // 4 seconds for wifi
            	}
            }
            // Taken just before the connection opens, so the measured time covers connecting,
            // writing and waiting for the status code, but not reading the body.
            startRequestTime = ReportManager.getTimestamp();
            URL url = new URL(urlStr);
            // This setter is static and applies to every HttpURLConnection created afterwards in
            // the process, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            // Only the connect timeout changes in mediation mode; the read timeout is always 7500
            // ms.
            conn.setReadTimeout(AD_TIMEOUT);

            conn.setDoInput(true);
            conn.setRequestProperty("Connection", "close");

            if ((TorrozaContext.s_UserAgent != null) && (TorrozaContext.s_UserAgent.length() > 0))
            {
                conn.setRequestProperty("User-Agent", TorrozaContext.s_UserAgent);
            }

            if (isPost)
            {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                conn.setDoOutput(true);
                
                // The body is written as UTF-8 bytes; getResponseCode below completes the request
                // after this write.
                OutputStream out = conn.getOutputStream ();
                out.write (tag.adPostParams.getBytes("UTF-8"));
                TorrozaLog.d(subTag, "postParams: " + tag.adPostParams);
            }
            else
            {
                conn.setRequestMethod("GET");
            }

            // This blocks until the status line arrives, so a slow server surfaces here as a
            // SocketTimeoutException and ends as AD_TIMEOUT.
            int statuscode = conn.getResponseCode();
            endResponseTime = ReportManager.getTimestamp();
            TorrozaLog.d(subTag, "got response " + statuscode);

            if ((statuscode == HttpURLConnection.HTTP_OK) || (statuscode == HttpURLConnection.HTTP_CREATED))
            {
                in = conn.getInputStream();
                StringBuilder sb = new StringBuilder();
                // Each line gets the platform line separator appended, including the last one, so
                // the body "a\nb" becomes "a", separator, "b", separator.
                reader = new BufferedReader(new InputStreamReader(in), 4 * 1024);
                String line = null;
                try
                {
                    // A read error mid-body is printed and ends the request as a timeout or error
                    // below; a truncated body never goes to handleContent.
                    while ( (line = reader.readLine()) != null)
                    {
                        sb.append(line).append(System.getProperty("line.separator"));
                    }
                } catch (IOException ex)
                {
                    ex.printStackTrace();
                    throw ex;
                }
                
                // The final status comes from handleContent, which also sets task.provider.
                status = handleContent (sb.toString(), task);
            }

            
        } catch (SocketTimeoutException ex)
        {
            // Only a socket timeout maps to AD_TIMEOUT. Unknown host, other socket errors and any
            // other exception, including those thrown inside handleContent, all map to AD_ERROR.
            TorrozaLog.d(subTag, "caught " + ex);
            status = Task.AD_TIMEOUT;
        } catch (UnknownHostException ex)
        {
            TorrozaLog.d(subTag, "caught " + ex);
            status = Task.AD_ERROR;
        } catch (SocketException ex)
        {
            TorrozaLog.d(subTag, "caught " + ex);
            status = Task.AD_ERROR;
        } catch (Exception ex)
        {
            TorrozaLog.d(subTag, "caught " + ex);
            status = Task.AD_ERROR;
        } finally
        {
            // Each close has its own try, so a failure closing one resource does not skip the
            // rest; close errors are ignored.
            try
            {
                if (in != null)
                {
                	in.close();
                }
            } catch (Exception ex)
            { }

            try
            {
                if (bReaderOpen)
                {
                    reader.close();
                }
            } catch (Exception ex)
            { }

            try
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            } catch (Exception ex)
            { }

        }

        // This switch only logs. A status outside these four cases is not logged but is still
        // stored on the task.
        switch (status)
        {
            case Task.AD_TIMEOUT:
                TorrozaLog.d(subTag, "status AD_TIMEOUT");
                break;

            case Task.AD_ERROR:
                TorrozaLog.d(subTag, "status AD_ERROR");
                break;

            case Task.AD_FAILED:
                TorrozaLog.d(subTag, "status AD_FAILED");
                break;

            case Task.AD_RECEIVED:
                TorrozaLog.d(subTag, "status AD_RECEIVED");
                break;
        }

        // This overwrites any status handleContent set on the task with the value it returned.
        task.status = status;

        if (task.ad != null)
        {
            task.ad.setAGuid(aGuid);
        }

        // Example: start 1000 and end 1350 give 350.
        long responseTime = endResponseTime == 0L ? 0L : endResponseTime - startRequestTime;
        task.setResponseTime(responseTime);
        
        // Each request that passes the null check fires exactly one of the two events.
        if (status == Task.AD_RECEIVED)
        {
            fireAdReceived(task);
        } else
        {
            fireAdFailed(task);
        }
    }

    public void cancel()
    {
    }

    static
    {
        s_AdPattern = null;
        s_VastPattern = null;
    }
    
    @Override
    public void display (Task task)
    {
        TorrozaLog.i ("TorrozaInterstialProvider.display()");
        // task.provider is set by handleContent only for VAST or MRAID markup, so display works
        // only after such a getAd. displayed is set only when a provider exists.
        if (task.provider != null)
        {
            task.provider.display (task);
            task.displayed = true;
        }
        else
        {
            TorrozaLog.i ("task.provider is null, can't display");
        }
    }
    
    /**
     * Checks run in a fixed order: the tag's validate regex first, then VAST, then the HTML
     * markers with an MRAID test. The result is AD_FAILED unless a provider's prepare returns
     * something else.
     */
    protected int handleContent (String content, Task task)
    {
        int status = Task.AD_FAILED;
        TorrozaLog.i (TAG, "entering handleContent for branching" );
 
        Matcher m;
        if (s_VastPattern == null)
        {
            // DOTALL lets the reluctant .*? span line breaks, so the first "<VAST ...>" through
            // the nearest "</VAST>" matches even across the separators getAd added.
            s_VastPattern = Pattern.compile("<VAST(.*?)</VAST>", Pattern.DOTALL);
        }
        
        if (s_AdPattern == null)
        {
            s_AdPattern = Pattern.compile("(?i)<((a|ref)\\s+href|iframe|script|embed|object|link|img|http://)");
        }

        // A match here rejects the content. For example, regex "no_ad" against a body containing
        // "no_ad" returns AD_FAILED without touching task.provider. The regex is compiled again on
        // every call.
        String validateRegex = task.adTag.adValidateRegex;
        if ((validateRegex != null) && (validateRegex.length() > 0))
        {
            Pattern p = Pattern.compile(validateRegex);
            m = p.matcher(content);
            if (m.find())
            {
                return status;
            }
        }
        
        // The network id is only logged here.
        String id = task.adTag.networkId;
        TorrozaLog.i (TAG, "networkId " + id);
        
        // VAST is tested before the HTML markers, so VAST XML that contains, for example, a script
        // tag still goes to the VAST provider.
        m = s_VastPattern.matcher(content);
        if (m.find ())
        {
            TorrozaLog.i (TAG, "VAST branching");
            provider = new VastBranchingProvider ();
            status = provider.prepare (task, content);
            task.provider = provider;
        }
        else if (s_AdPattern.matcher(content).find())
        {
        	TorrozaLog.i (TAG, "HTML/script branching");
            if (Ad.isMraid(content))
            {
                TorrozaLog.i (TAG, "Mraid branching");
                provider = new MraidBranchingProvider ();
                status = provider.prepare (task, content);
            }
            else
            {
                // Only MRAID markup has a provider here: other markup fails, as unmatched
                // markup does.
                provider = null;
            }
            // For non-MRAID markup this stores null, which clears any earlier provider on the
            // task, and the status stays AD_FAILED.
            task.provider = provider;
        }
        else
        {
            status = Task.AD_FAILED;
            // getAd later writes the returned status to task.status again, so both values end up
            // equal.
            task.status = Task.AD_FAILED;
            TorrozaLog.i (TAG, "Setting ad status to Task.AD_FAILED");
            TorrozaLog.e(TAG, "No branching provider match for markup: " + content);
        }

        return status;
    }

    @Override
    public String getProviderId() {
        return "TORROZA";
    }
}

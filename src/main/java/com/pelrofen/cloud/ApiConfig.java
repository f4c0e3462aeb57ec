/*
 * Holds the session's endpoint choices and its login token. Each service has a static default URL
 * and an optional list of URLs added at run time, plus a selected index. A getter returns the list
 * entry at that index and falls back to the static default otherwise. setSandbox swaps the static
 * defaults for every instance, and the constructor calls it with false, so sandbox mode must be
 * chosen after an instance is created. reset empties the lists and indexes but keeps the token and
 * account id.
 */
package com.pelrofen.cloud;

import java.util.Vector;

public class ApiConfig
{
    /**
     * These static defaults are shared by all instances. setSandbox rewrites the first five, while
     * dpsUrl and bugReportUrl keep their values.
     */
    static String userUrl = "https://api.cloud.example/user";
    static String syncUrl = "https://api.cloud.example/sync";
    static String msgUrl = "https://api.cloud.example/msg";
    static String downloadUrl = "https://download.cloud.example/app";
    static String bcrUrl = "https://bcr1.cloud.example/BCRService";
    static String dpsUrl = "https://api.cloud.example/dps";
    static String bugReportUrl = "http://bug-report.cloud.example/";

    /**
     * Each list stays null until its first add call, which is why every getter checks for null
     * before indexing.
     */
    Vector userUrls;

    Vector syncUrls;

    Vector downloadUrls;

    Vector bcrUrls;

    Vector msgUrls;

    /**
     * An index may be negative or out of range. The getters treat a negative index as the first
     * entry and one at or past the list size as a signal to use the static default.
     */
    int userIndex = 0;

    int syncIndex = 0;

    int downloadIndex = 0;

    int bcrIndex = 0;

    int msgIndex = 0;

    private String apiVersion = "1.0";

    String accountId;
    String token;
    /**
     * The expiry is in epoch seconds; isTokenValid compares it with the current time in seconds.
     */
    long tokenExpires;

    Vector params = new Vector();

    private ClientInfo clientInfo;

    private RequestInfo requestInfo;

    String reportUrl = null;

    public ApiConfig()
    {
        setSandbox(false);
    }

    /**
     * Type codes 0 to 4 go through the list-aware getters, and 5 and 6 return the fixed dps and
     * bug-report URLs. Any other code returns url unchanged from its initial value.
     */
    public String getUrl(int type)
    {
        String url = "";
        switch (type)
        {
            case 0:
            {
                url = getUserUrl();
                break;
            }

            case 1:
            {
                url = getSyncUrl();
                break;
            }

            case 2:
            {
                url = getDownloadUrl();
                break;
            }

            case 3:
            {
                url = getBcrUrl();
                break;
            }

            case 4:
            {
                url = getMsgUrl();
                break;
            }
            
            case 5:
            {
                url = dpsUrl;
                break;
            }

            case 6:
            {
                url = bugReportUrl;
                break;
            }
        }

        return url;
    }

    /**
     * Because this method is static, it changes the defaults seen by every ApiConfig. URLs added
     * to the lists still take precedence over these defaults.
     */
    public static void setSandbox(boolean flag)
    {
        if (flag)
        {
            userUrl = "https://api-sandbox.cloud.example/user";
            syncUrl = "https://api-sandbox.cloud.example/sync";
            msgUrl = "https://api-sandbox.cloud.example/msg";
            downloadUrl = "https://download.cloud.example/app";
            bcrUrl = "https://bcr1.cloud.example/BCRService";
        }
        else
        {
            userUrl = "https://api.cloud.example/user";
            syncUrl = "https://api.cloud.example/sync";
            msgUrl = "https://api.cloud.example/msg";
            downloadUrl = "https://download.cloud.example/app";
            bcrUrl = "https://bcr1.cloud.example/BCRService";
        }
    }

    /**
     * After a reset the lists are empty but not null, so every list-aware getter falls back to its
     * static default until new URLs are added.
     */
    public void reset()
    {
        params.clear();

        if (userUrls != null)
        {
            userUrls.clear();
        }
        if (syncUrls != null)
        {
            syncUrls.clear();
        }
        if (downloadUrls != null)
        {
            downloadUrls.clear();
        }
        if (bcrUrls != null)
        {
            bcrUrls.clear();
        }
        if (msgUrls != null)
        {
            msgUrls.clear();
        }
        
        userIndex = 0;
        syncIndex = 0;
        downloadIndex = 0;
        bcrIndex = 0;
        msgIndex = 0;
    }

    public void addParam(RequestParam p)
    {
        params.add(p);
    }

    public void setClientInfo(ClientInfo c)
    {
        clientInfo = c;
    }

    public void setRequestInfo(RequestInfo r)
    {
        requestInfo = r;
    }

    /** The profile's vCard from the login reply; nothing here reads it back. */
    public void saveVcf(String v)
    {
    }

    public void setReportUrl(String url)
    {
        reportUrl = url;
    }

    public void setToken(String t, long e)
    {
        token = t;
        tokenExpires = e;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public void setAccountId(String id)
    {
        accountId = id;
    }

    public void setUserIndex(int index)
    {
        userIndex = index;
    }

    /**
     * @return the selected user url
     */
    public String getUserUrl()
    {
        // Example with two URLs: index 1 returns the second, index -1 returns the first, and index
        // 5 skips both branches and falls through to the default.
        if (userUrls != null)
        {
            if (userIndex >= 0 && userIndex < userUrls.size())
            {
                return (String) userUrls.get(userIndex);
            }

            if (userIndex < 0 && userUrls.size() > 0)
            {
                return (String) userUrls.get(0);
            }
        }

        // the system property cloud.userUrl, when set, replaces the user base URL
        return System.getProperty("cloud.userUrl", userUrl);
    }

    public void setSyncIndex(int index)
    {
        syncIndex = index;
    }

    /**
     * Creates the list lazily and ignores a URL already present (compared by equals), so repeated
     * replies do not grow it. Like addSyncUrl, and unlike the bcr, download and msg adders, it
     * also logs the URL.
     */
    public void addUserUrl(String url)
    {
        if (userUrls == null)
        {
            userUrls = new Vector();
        }

        if (!userUrls.contains(url))
        {
            userUrls.add(url);
        }

        EurekaClient.logDebug(url);
    }

    /**
     * @return the selected sync url
     */
    public String getSyncUrl()
    {
        if (syncUrls != null)
        {
            if (syncIndex >= 0 && syncIndex < syncUrls.size())
            {
                return (String) syncUrls.get(syncIndex);
            }

            if (syncIndex < 0 && syncUrls.size() > 0)
            {
                return (String) syncUrls.get(0);
            }
        }

        // Unlike getUserUrl, this getter applies no system property override.
        return syncUrl;
    }

    public void addSyncUrl(String url)
    {
        if (syncUrls == null)
        {
            syncUrls = new Vector();
        }

        if (!syncUrls.contains(url))
        {
            syncUrls.add(url);
        }

        EurekaClient.logDebug(url);
    }

    /**
     * @return the BCR url
     */
    public String getBcrUrl()
    {
        if (bcrUrls != null)
        {
            if (bcrIndex >= 0 && bcrIndex < bcrUrls.size())
            {
                return (String) bcrUrls.get(bcrIndex);
            }

            if (bcrIndex < 0 && bcrUrls.size() > 0)
            {
                return (String) bcrUrls.get(0);
            }
        }

        return bcrUrl;
    }

    public void addBcrUrl(String url)
    {
        if (bcrUrls == null)
        {
            bcrUrls = new Vector();
        }

        if (!bcrUrls.contains(url))
        {
            bcrUrls.add(url);
        }
    }

    /**
     * @return the download url
     */
    public String getDownloadUrl()
    {
        if (downloadUrls != null)
        {
            if (downloadIndex >= 0 && downloadIndex < downloadUrls.size())
            {
                return (String) downloadUrls.get(downloadIndex);
            }

            if (downloadIndex < 0 && downloadUrls.size() > 0)
            {
                return (String) downloadUrls.get(0);
            }
        }

        return downloadUrl;
    }

    public void addDownloadUrl(String url)
    {
        if (downloadUrls == null)
        {
            downloadUrls = new Vector();
        }

        if (!downloadUrls.contains(url))
        {
            downloadUrls.add(url);
        }
    }

    /**
     * @return the message url
     */
    public String getMsgUrl()
    {
        if (msgUrls != null)
        {
            if (msgIndex >= 0 && msgIndex < msgUrls.size())
            {
                return (String) msgUrls.get(msgIndex);
            }

            if (msgIndex < 0 && msgUrls.size() > 0)
            {
                return (String) msgUrls.get(0);
            }
        }

        return msgUrl;
    }

    public void addMsgUrl(String url)
    {
        if (msgUrls == null)
        {
            msgUrls = new Vector();
        }

        if (!msgUrls.contains(url))
        {
            msgUrls.add(url);
        }
    }

    public String getToken()
    {
        return token;
    }

    public boolean isTokenValid()
    {
        // Only the token's presence and the expiry are logged; the token text itself is masked.
        EurekaClient.logDebug("Token " + (token != null ? "***" : null) + "(" + tokenExpires + ")");

        // A null or empty token is never valid. Otherwise the token stays valid through the expiry
        // second itself: an expiry of 1000 is still valid when now is 1000 and invalid when now is
        // 1001.
        if (token != null && token.length() >= 1)
        {
            long now = System.currentTimeMillis() / 1000;
            if (tokenExpires >= now)
            {
                return true;
            }
        }

        return false;
    }
    
    public String toString()
    {
        return token;
    }
}

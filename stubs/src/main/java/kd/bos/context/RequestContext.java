// Stand-in for the platform's request context: the current user, org and language of this JVM
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * One instance serves all threads here, where the platform keeps a context per thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1000L;
    private long orgId = 100000L;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }
}

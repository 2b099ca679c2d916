// Stand-in for the outside SDK's bean (not served by any registry): holds what is set.
package com.bokecc.sskt.base.bean;

public class PicToken {

    private String accessid;
    private String callback;
    private String dir;
    private String expire;
    private String host;
    private String policy;
    private String signature;
    private String nMediaCDNUrl;

    public String getAccessid() {
        return accessid;
    }

    public void setAccessid(String accessid) {
        this.accessid = accessid;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getnMediaCDNUrl() {
        return nMediaCDNUrl;
    }

    public void setnMediaCDNUrl(String nMediaCDNUrl) {
        this.nMediaCDNUrl = nMediaCDNUrl;
    }
}

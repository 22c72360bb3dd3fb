/*
 * A mutable holder for one TL1 manager. The caller sets the IP, and
 * TicketControlService.getDeviceLoginInfo writes the user, password and maker into this same
 * object, which the sync then reads.
 */
package com.galsalin.nos.provision.entity;

/** The TL1 manager a sync runs against, with the login and maker read from the database. */
public class WorkOrder {

    private String tl1ServerIp;
    private String tl1User;
    private String tl1Password;
    /**
     * The sync compares this with the maker names it knows, and any other value stops the run
     * before device_did is touched.
     */
    private String deviceMaker;

    public String getTl1ServerIp() {
        return tl1ServerIp;
    }

    public void setTl1ServerIp(String tl1ServerIp) {
        this.tl1ServerIp = tl1ServerIp;
    }

    public String getTl1User() {
        return tl1User;
    }

    public void setTl1User(String tl1User) {
        this.tl1User = tl1User;
    }

    public String getTl1Password() {
        return tl1Password;
    }

    public void setTl1Password(String tl1Password) {
        this.tl1Password = tl1Password;
    }

    public String getDeviceMaker() {
        return deviceMaker;
    }

    public void setDeviceMaker(String deviceMaker) {
        this.deviceMaker = deviceMaker;
    }
}

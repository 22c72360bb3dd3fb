/*
 * Data access for one manager sync: the login details of a TL1 manager, and the device-IP-to-did
 * rows kept under that manager, all keyed by manager IP and area code.
 */
package com.galsalin.nos.provision.ticketControl.service;

import com.galsalin.nos.provision.entity.WorkOrder;
import com.galsalin.nos.provision.exception.ZtlException;

import java.util.List;
import java.util.Map;

public interface TicketControlService {

    /** Fills the TL1 user, password and maker of wo's tl1ServerIp in the area; throws when there is no such manager. */
    void getDeviceLoginInfo(WorkOrder wo, String areacode) throws ZtlException;

    /** The device IPs registered under the manager IP in the area. */
    List<String> getDeviceIpList(String adminIp, String areacode);

    /** Device IP to did for the manager IP in the area, in a map the caller may change. */
    Map<String, String> getDeviceDidMap(String tl1ServerIp, String areacode);

    /**
     * Adds the row for a device IP that was not registered under this manager and area.
     */
    void addDid(String tl1ServerIp, String areacode, String ip, String did, String remark);

    /**
     * Sets the did and remark of an existing device row; it adds no row when the IP is not there.
     */
    void updateDid(String tl1ServerIp, String areacode, String ip, String did, String remark);

    /**
     * Removes the row of one device IP under that manager and area.
     */
    void delDid(String tl1ServerIp, String areacode, String ip);
}

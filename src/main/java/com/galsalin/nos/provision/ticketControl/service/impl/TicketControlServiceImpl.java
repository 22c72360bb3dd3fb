/*
 * Runs each lookup and write against the tl1_server and device_did tables with Spring's
 * JdbcTemplate, one parameterized statement per method, always filtered by manager IP and area
 * code. Nothing is cached, so every call reads or writes the database.
 */
package com.galsalin.nos.provision.ticketControl.service.impl;

import com.galsalin.nos.provision.entity.WorkOrder;
import com.galsalin.nos.provision.exception.ZtlException;
import com.galsalin.nos.provision.ticketControl.service.TicketControlService;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/** TicketControlService over the tables of schema.sql. */
public class TicketControlServiceImpl implements TicketControlService {

    private final JdbcTemplate jdbc;

    public TicketControlServiceImpl(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    public void getDeviceLoginInfo(WorkOrder wo, String areacode) throws ZtlException {
        List<WorkOrder> found = jdbc.query(
                "SELECT tl1_user, tl1_password, device_maker FROM tl1_server WHERE tl1_server_ip = ? AND areacode = ?",
                (rs, rowNum) -> {
                    wo.setTl1User(rs.getString(1));
                    wo.setTl1Password(rs.getString(2));
                    wo.setDeviceMaker(rs.getString(3));
                    return wo;
                }, wo.getTl1ServerIp(), areacode);
        // An empty result leaves wo's user, password and maker as they were, so this exception is
        // the only sign that the manager is missing.
        if (found.isEmpty()) {
            throw new ZtlException("no tl1_server row for " + wo.getTl1ServerIp() + " in area " + areacode);
        }
    }

    public List<String> getDeviceIpList(String adminIp, String areacode) {
        return jdbc.queryForList("SELECT device_ip FROM device_did WHERE tl1_server_ip = ? AND areacode = ?",
                String.class, adminIp, areacode);
    }

    public Map<String, String> getDeviceDidMap(String tl1ServerIp, String areacode) {
        // Hashtable rejects null keys and values, so a NULL device_ip or did makes put throw and
        // the whole call fail.
        Map<String, String> map = new Hashtable<String, String>();
        jdbc.query("SELECT device_ip, did FROM device_did WHERE tl1_server_ip = ? AND areacode = ?",
                rs -> {
                    // A later row for the same device IP overwrites the earlier one.
                    map.put(rs.getString(1), rs.getString(2));
                }, tl1ServerIp, areacode);
        // Each call builds a new map, so callers may remove entries without affecting the table or
        // other calls.
        return map;
    }

    public void addDid(String tl1ServerIp, String areacode, String ip, String did, String remark) {
        jdbc.update("INSERT INTO device_did (tl1_server_ip, areacode, device_ip, did, remark) VALUES (?, ?, ?, ?, ?)",
                tl1ServerIp, areacode, ip, did, remark);
    }

    public void updateDid(String tl1ServerIp, String areacode, String ip, String did, String remark) {
        // When the device is not registered, this matches zero rows and changes nothing, with no
        // error.
        jdbc.update("UPDATE device_did SET did = ?, remark = ? WHERE tl1_server_ip = ? AND areacode = ? AND device_ip = ?",
                did, remark, tl1ServerIp, areacode, ip);
    }

    public void delDid(String tl1ServerIp, String areacode, String ip) {
        jdbc.update("DELETE FROM device_did WHERE tl1_server_ip = ? AND areacode = ? AND device_ip = ?",
                tl1ServerIp, areacode, ip);
    }
}

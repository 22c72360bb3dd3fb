/*
 * Brings the database's device-IP-to-did records for one TL1 server and area code into line with
 * what that server's device manager reports. main reads the arguments and builds the object, whose
 * constructor loads a Spring context to get the ticket-control service. tongbuDid then looks up
 * the login details and maker and fetches the live map: for one maker it parses a TL1 did listing,
 * and for the other it runs an SNMPv1 get against each device in the service's IP list. It
 * compares that map with the stored one, adds new entries, updates changed ones and, if deletion
 * is enabled, removes the rest. getAlcatelDids fills unreadIps, and tongbuDid reads it so that
 * unreadable devices are not deleted.
 */
package com.galsalin.nos.tongbu;

import com.galsalin.nos.provision.NosEnv;
import com.galsalin.nos.provision.entity.WorkOrder;
import com.galsalin.nos.provision.exception.ZtlException;
import com.galsalin.nos.provision.ticketControl.service.TicketControlService;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class TongbuMain {

    private static Logger log = LoggerFactory.getLogger(TongbuMain.class);

    private TicketControlService controlService;
    private String areacode = "";
    private String tl1ServerIp = "";
    /**
     * Deletion of database entries missing from the device manager happens only when this is true;
     * main sets it from a third argument of "del".
     */
    private boolean isDel = false;
    private String community = "";
    /**
     * Collects device IPs whose SNMP read came back blank in getAlcatelDids, so tongbuDid can
     * spare them from deletion; it is empty for the TL1 path.
     */
    private Set<String> unreadIps = new HashSet<String>();

    /**
     * Each construction loads ticketControlApplicationContext.xml from the classpath, and an error
     * there ends the run through main's catch.
     */
    public TongbuMain(String tl1ServerIp, String areacode, boolean isDel, String community) {

        this.tl1ServerIp = tl1ServerIp;
        this.areacode = areacode;
        this.isDel = isDel;
        this.community = community;

        ApplicationContext ticketControlContext = new ClassPathXmlApplicationContext("ticketControlApplicationContext.xml");
        this.controlService = (TicketControlService) ticketControlContext.getBean("ticketControlService");
    }

    /**
     * Returns IP to did pulled from the TL1 did listing; any session or parse failure yields a
     * partial or empty map, never an exception.
     */
    private Map<String, String> getHwDids(String tl1ServerIp, int tl1ServerPort, String tl1User, String tl1Password) {
        Map<String, String> smap = new Hashtable<String, String>();

        // The socket timeout is the configured TL1 value multiplied by 15.
        HuaweiTongbuTl1Session session = new HuaweiTongbuTl1Session(tl1ServerIp, tl1ServerPort, "", 0, tl1User, tl1Password, NosEnv.socket_timeout_tl1server * 15);
        try {
            session.open();
            String dids = session.exeHwCmdListDid();
            log.debug(dids);
            String[] lines = dids.split("\n");
            log.debug("row count:" + lines.length);
            if (lines.length < 1) {
                log.error("lines.length < 1");
                return smap;
            }
            // Only the first ten lines are logged, to keep debug output short.
            for (int i = 0; i < 10 && i < lines.length; i++) {
                log.debug(lines[i]);
            }

            log.debug(lines[lines.length - 1]);
            // The listing must end with a line that is exactly ";"; anything else, such as a
            // cut-off reply, returns an empty map and tongbuDid then stops without changing the
            // database.
            if (!";".equals(lines[lines.length - 1])) {
                log.error("[not find Terminator ;]" + lines[lines.length - 1]);
                return smap;
            }
            String[] vals;
            boolean isContext = false;
            String row = "";
            for (int i = 0; i < lines.length; i++) {
                row = lines[i];
                try {
                    // a "-----" line opens the data block (skipping the header rows) or closes it
                    if (row.indexOf("-----") > -1) {
                        if (!isContext) {
                            isContext = true;
                            // Moving i forward by two skips the dash line and the row after it, so
                            // lines[i] is the first candidate data row; if that passes the end,
                            // the per-row catch logs it.
                            i = i + 2;
                        } else {
                            isContext = false;
                        }
                    }
                    // only rows containing an IP address carry a did
                    if (lines[i] == null || (lines[i].lastIndexOf(".") - lines[i].indexOf(".")) <= 0)
                        continue;
                    row = lines[i];
                    vals = row.split("\t");
                    // Column 2 (the IP) becomes the key and column 0 the did, so a later row with
                    // the same IP overwrites an earlier one; a row with fewer than three
                    // tab-separated fields throws and is logged and skipped.
                    smap.put(vals[2].trim(), vals[0].trim());
                } catch (Exception e) {
                    log.error("parse ip did error:" + row);
                    log.error(e.toString(), e);
                }
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return smap;
    }

    /**
     * adminIp is the TL1 server IP; the device list comes from the service, and each device is
     * queried with the community given at construction.
     */
    private Map<String, String> getAlcatelDids(String adminIp) {
        String oid = ".1.3.6.1.4.1.637.61.1.9.3.0";
        String did = "";
        Map<String, String> smap = new Hashtable<String, String>();
        // The community is masked in the logs here and in the snmpget hint below.
        log.info("OID= " + oid + " community =" + "***");

        try {
            List<String> alcatelDeviceIpList = controlService.getDeviceIpList(adminIp, this.areacode);
            log.info("共获取需要取的alcatel设备 =" + alcatelDeviceIpList.size());
            for (String deviceip : alcatelDeviceIpList) {
                try {
                    did = this.getValueByOID(deviceip, this.community, oid);
                } catch (Exception e) {
                    log.error(e.toString(), e);
                }
                // A device whose did can't be read is left out of the map and kept in the database.
                if (StringUtils.isNotBlank(did)) {
                    smap.put(deviceip, did.trim());
                } else {
                    unreadIps.add(deviceip);
                    log.error("设备" + deviceip + "获取失败!");
                    log.error("命令：snmpget -v1 -c" + "***" + " " + deviceip + " " + oid);
                }
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        }

        return smap;
    }

    /**
     * Runs one full sync: login lookup, live fetch, diff against the database, then add, update
     * and optional delete, each write isolated in its own try.
     */
    public void tongbuDid() {

        int tl1ServerPort = 0;
        String tl1User = "";
        String tl1Password = "";
        String deviceMaker = "";

        WorkOrder wo = new WorkOrder();
        wo.setTl1ServerIp(tl1ServerIp);
        try {
            this.controlService.getDeviceLoginInfo(wo, this.areacode);
            // The port is fixed at 9819 whatever the lookup returned.
            tl1ServerPort = 9819;
            tl1User = wo.getTl1User();
            tl1Password = wo.getTl1Password();
            deviceMaker = wo.getDeviceMaker();
        } catch (ZtlException e) {
            log.error("没有找到tl1 server的登录信息");
            log.error(e.toString(), e);
            return;
        }

        Map<String, String> map = null;
        // Only these two maker strings are handled; any other maker is logged and the sync stops
        // before touching the database.
        if ("华为".equals(deviceMaker)) {
            log.info("---华为网管上取did---");
            map = getHwDids(tl1ServerIp, tl1ServerPort, tl1User, tl1Password);
        } else if ("Alcatel".equals(deviceMaker)) {
            log.info("---Alcatel网管上取did---");
            map = getAlcatelDids(tl1ServerIp);
        } else {
            log.error(tl1ServerIp + ", 未知的厂家:" + deviceMaker);
            return;
        }

        log.debug(tl1ServerIp + " 设备网管上取得笔数:" + map.size());

        // An empty live map stops the run, so a failed fetch can never delete every stored did.
        if (map.size() < 1) {
            log.error(tl1ServerIp + ", 未取得设备网管上的did。" + deviceMaker);
            return;
        }

        Map<String, String> dbmap = this.controlService.getDeviceDidMap(tl1ServerIp, this.areacode);

        log.debug(tl1ServerIp + " 数据库中取得笔数:" + dbmap.size());

        Map<String, String> addDevMap = new Hashtable<String, String>();
        Map<String, String> modDevMap = new Hashtable<String, String>();

        // entries left in dbmap afterwards no longer exist on the device manager
        for (Iterator<Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Entry<String, String> e = iterator.next();
            String _ip = e.getKey();
            String _did = e.getValue();
            // Removing matched IPs from dbmap leaves only IPs absent from the device manager.
            // Example: live {A=1, B=2} and db {A=1, B=3, C=4} give no adds, B updated to 2, and C
            // left as a deletion candidate.
            String _dbDid = dbmap.remove(_ip);
            if (_dbDid != null) {
                if (!_did.equals(_dbDid)) {
                    modDevMap.put(_ip, _did);
                }
            } else {
                addDevMap.put(_ip, _did);
            }
        }

        // Devices that were in the SNMP list but unreadable are dropped from the deletion
        // candidates.
        dbmap.keySet().removeAll(unreadIps);

        log.debug("新设备笔数:" + addDevMap.size());
        log.debug("有变化设备笔数:" + modDevMap.size());
        log.debug("删除设备笔数:" + dbmap.size());

        // Each add runs in its own try so one failed insert does not stop the rest; the last
        // argument is always an empty string.
        for (Iterator<Entry<String, String>> iterator = addDevMap.entrySet().iterator(); iterator.hasNext();) {
            try {
                Entry<String, String> e = iterator.next();
                this.controlService.addDid(tl1ServerIp, this.areacode, e.getKey(), e.getValue(), "");
            } catch (Exception e) {
                log.error(e.toString(), e);
            }
        }
        for (Iterator<Entry<String, String>> iterator = modDevMap.entrySet().iterator(); iterator.hasNext();) {
            try {
                Entry<String, String> e = iterator.next();
                this.controlService.updateDid(tl1ServerIp, this.areacode, e.getKey(), e.getValue(), "");
            } catch (Exception e) {
                log.error(e.toString(), e);
            }
        }

        if (isDel) {
            // dbmap now holds only stored IPs not reported by the device manager and not in
            // unreadIps.
            for (Iterator<Entry<String, String>> iterator = dbmap.entrySet().iterator(); iterator.hasNext();) {
                try {
                    Entry<String, String> e = iterator.next();
                    this.controlService.delDid(tl1ServerIp, this.areacode, e.getKey());
                } catch (Exception e) {
                    log.error(e.toString(), e);
                }
            }
        } else {
            log.info("由于参数设置，不从数据库里删除");
        }

    }

    /**
     * Performs a single SNMPv1 GET on UDP port 161 with no retries and a 5-second timeout; it
     * returns the value text, or "" on timeout, error status, blank value, noSuchObject or any
     * exception.
     */
    public String getValueByOID(String ip, String readCommunity, String oid) {
        String result = "";
        Snmp protocol = null;
        try {
            // A new UDP transport is opened on every call and closed in the finally block, so no
            // socket outlives the query.
            TransportMapping transport = new DefaultUdpTransportMapping();
            protocol = new Snmp(transport);
            transport.listen();
            CommunityTarget myTarget = new CommunityTarget();
            //-------------搜索端设备地址-------------------
            Address deviceAdd = GenericAddress.parse("udp:" + ip + "/161");// IP address and port number(udp)
            myTarget.setAddress(deviceAdd);
            //-------------搜索端设备communit---------------
            myTarget.setCommunity(new OctetString(readCommunity));
            myTarget.setRetries(0);
            myTarget.setTimeout(5 * 1000);
            //SNMPv1 snmp version 1
            myTarget.setVersion(SnmpConstants.version1);
            //-------------------------------------------

            //-------------搜索端设备需要搜寻的OID----------------------
            PDU pdu = new PDU();
            VariableBinding var = new VariableBinding(new OID(oid));
            pdu.add(var);
            pdu.setType(PDU.GET);
            //-------------执行搜寻--------------------------------
            ResponseEvent response = protocol.send(pdu, myTarget);
            // getResponse is null when the request timed out, which leads to the final else
            // branch.
            PDU pd = response.getResponse();

            if (pd != null && pd.getErrorStatus() != PDU.noError) {
                log.error(ip + "[Ip],error status " + pd.getErrorStatusText() + ";" + pd.getVariableBindings());
            } else if (pd != null) {
                // bindings print as "[oid = value]"; take the text after '=' without the closing bracket
                String variable = pd.getVariableBindings().toString();
                String value = "";
                if (variable.indexOf("=") > 0) {
                    // For example, "[1.3.6.1.4.1.637.61.1.9.3.0 = ABC12]" yields "ABC12"; the text
                    // starts after the first '=' and drops the last character.
                    value = variable.substring(variable.indexOf("=") + 1, variable.length() - 1).trim();
                    if (StringUtils.isBlank(value)) {
                        log.error(ip + "[Ip],is blank;" + variable);
                    } else {
                        // The check ignores case, so "noSuchObject" and "NOSUCHOBJECT" both give
                        // an empty result.
                        if (value.toLowerCase().equals("nosuchobject")) {
                            result = "";
                            log.error(ip + "[Ip],nosuchobject;" + variable);
                        } else {
                            result = value;
                        }
                    }
                } else {
                    log.error(ip + "[Ip],not found =;" + variable);
                }
            } else {
                log.error(ip + "[Ip],PUD is null, getResponse failed!");
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        } finally {
            if (protocol != null) {
                try {
                    protocol.close();
                } catch (IOException e) {
                    log.error(e.toString(), e);
                }
            }
        }

        return result;
    }

    /**
     * Accepts three or four arguments: server IP, area code, "del" to enable deletion (any other
     * word disables it), and an optional SNMP community that defaults to "public".
     */
    public static void main(String[] args) {

        String tl1serverIp = "";
        String areacode = "";
        boolean isDel = false;
        String community = "public";

        if (args.length == 3) {
            tl1serverIp = args[0];
            areacode = args[1];
            if ("del".equals(args[2])) {
                isDel = true;
            } else {
                isDel = false;
            }
            community = "public";
        } else if (args.length == 4) {
            tl1serverIp = args[0];
            areacode = args[1];
            if ("del".equals(args[2])) {
                isDel = true;
            } else {
                isDel = false;
            }
            community = args[3];
        } else {
            System.out.println("参数格式：[tl1serverIP] [areacode] [del|nodel]");
            System.out.println("或：[tl1serverIP] [areacode] [[del|nodel]] [阿卡同步用的口令字]");
            return;
        }

        System.out.println("DID tongbu start...[" + args[0] + "] " + args[1]);

        log.info("==start=========[" + args[0] + "] " + args[1]);

        TongbuMain tongbu;

        try {
            // Failures in the constructor or the sync are caught here, so the end-of-run log line
            // is still written.
            tongbu = new TongbuMain(tl1serverIp, areacode, isDel, community);
            tongbu.tongbuDid();
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
        log.info("==end=========同步完成=============");
    }
}

/*
 * Stand-in for Alcatel devices' SNMPv1 agents, for tests and tries: not a real device. It listens
 * on UDP 161 at each loopback IP it is given and answers an SNMPv1 GET of the did OID with the did
 * given for that IP, only under the community it is given. Like a real agent, it answers noSuchName
 * for any other OID and drops the rest.
 *
 * By hand (after mvn package): java -cp target/tongbu.jar stubs/com/galsalin/nos/stubs/AlcatelAgentStub.java public 127.0.0.2=did ...
 */
package com.galsalin.nos.stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class AlcatelAgentStub implements CommandResponder {

    static final OID DID_OID = new OID("1.3.6.1.4.1.637.61.1.9.3.0");

    private final String community;
    private final Map<String, String> dids;

    /** dids: device IP to did; one agent listens at each IP. */
    public AlcatelAgentStub(String community, Map<String, String> dids) throws IOException {
        this.community = community;
        this.dids = dids;
        for (String ip : dids.keySet()) {
            Snmp agent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(ip + "/161")));
            agent.addCommandResponder(this);
            agent.listen();
        }
    }

    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        // A real SNMPv1 agent also answers GETNEXT and GETs that name several OIDs. This stub
        // drops every request except a single-OID GET, so such requests get no response.
        if (event.getMessageProcessingModel() != MPv1.ID || request.getType() != PDU.GET
                || !community.equals(new String(event.getSecurityName())) || request.size() != 1) {
            return;
        }
        String ip = ((IpAddress) event.getTransportMapping().getListenAddress()).getInetAddress().getHostAddress();
        PDU response = new PDU(request);
        response.setType(PDU.RESPONSE);
        if (DID_OID.equals(request.get(0).getOid())) {
            response.set(0, new VariableBinding(DID_OID, new OctetString(dids.get(ip))));
        } else {
            response.setErrorStatus(PDU.noSuchName);
            response.setErrorIndex(1);
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception e) {
            System.err.println("SNMP stub: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> dids = Arrays.stream(args).skip(1).map(pair -> pair.split("="))
                .collect(Collectors.toMap(pair -> pair[0], pair -> pair[1]));
        new AlcatelAgentStub(args[0], dids);
        Thread.currentThread().join();
    }
}

package com.galsalin.nos.tongbu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsalin.nos.stubs.AlcatelAgentStub;
import com.galsalin.nos.stubs.Tl1ManagerStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs TongbuMain.main against PostgreSQL (database tongbu_test, made here) and the stand-ins in stubs/. */
class TongbuMainTest {

    /**
     * Server URL without a database name. Callers append postgres to create the test database and
     * tongbu_test for everything else.
     */
    static final String DB = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * The did OID the agents answer; as the last test shows, any other OID gives an empty string.
     */
    static final String DID_OID = ".1.3.6.1.4.1.637.61.1.9.3.0";

    @BeforeAll
    static void start() throws Exception {
        // CREATE DATABASE must run from another database, so this step connects to postgres. The
        // pg_database check skips creation on reruns, since the statement fails for a database
        // that already exists.
        try (Connection c = DriverManager.getConnection(DB + "postgres", "postgres", "");
                Statement st = c.createStatement()) {
            if (!st.executeQuery("SELECT 1 FROM pg_database WHERE datname = 'tongbu_test'").next()) {
                st.execute("CREATE DATABASE tongbu_test");
            }
        }
        // schema.sql runs as one multi-statement string through sql(), with no parameters bound.
        sql(new String(TongbuMainTest.class.getResourceAsStream("/schema.sql").readAllBytes(), UTF_8));
        System.setProperty("tongbu.db.url", DB + "tongbu_test");
        Thread tl1 = new Thread(new Tl1ManagerStub("127.0.0.1", "hwuser", "hwpass", List.of(
                new String[] {"D1", "olt-1", "10.1.1.1"}, new String[] {"D2", "olt-2", "10.1.1.2"},
                new String[] {"D3", "olt-3", "10.1.1.3"})));
        // The serve loop never ends, so the thread is a daemon and cannot keep the JVM alive after
        // the tests.
        tl1.setDaemon(true);
        tl1.start();
        new AlcatelAgentStub("public", Map.of("127.0.0.2", "A2", "127.0.0.3", "A3"));
    }

    @BeforeEach
    void clean() throws Exception {
        // Clears both tables before each test, so rows left by an earlier test cannot change the
        // expected maps.
        sql("DELETE FROM tl1_server; DELETE FROM device_did");
    }

    /**
     * Opens a fresh connection on every call and binds values as 1-based parameters in the order
     * given.
     */
    static void sql(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(DB + "tongbu_test", "postgres", "");
                PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.execute();
        }
    }

    /**
     * Maps each device IP to its did. assertEquals compares by Map equality, so the TreeMap's
     * order only sorts failure messages.
     */
    static Map<String, String> devices() throws Exception {
        Map<String, String> dids = new TreeMap<>();
        try (Connection c = DriverManager.getConnection(DB + "tongbu_test", "postgres", "");
                ResultSet rs = c.createStatement().executeQuery("SELECT device_ip, did FROM device_did")) {
            while (rs.next()) {
                dids.put(rs.getString(1), rs.getString(2));
            }
        }
        return dids;
    }

    /** Runs main and returns what it printed and logged. */
    static String run(String... args) {
        // Both streams go into one buffer, and the finally block restores them even if main
        // throws. Such an exception would fail the test, so expected failures are checked through
        // what main prints.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(printed, true, UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            TongbuMain.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString(UTF_8);
    }

    static void manager(String area, String password, String maker) throws Exception {
        // The user is always hwuser, so any password other than hwpass makes the TL1 manager
        // refuse the login.
        sql("INSERT INTO tl1_server VALUES ('127.0.0.1', ?, 'hwuser', ?, ?)", area, password, maker);
    }

    static void device(String area, String ip, String did) throws Exception {
        sql("INSERT INTO device_did (tl1_server_ip, areacode, device_ip, did) VALUES ('127.0.0.1', ?, ?, ?)", area, ip, did);
    }

    /** A 华为 manager row with the password given, and three devices: one changed, one the same, one not listed. */
    void huaweiDevices(String password) throws Exception {
        manager("0571", password, "华为");
        device("0571", "10.1.1.2", "OLD");
        device("0571", "10.1.1.3", "D3");
        device("0571", "10.1.1.4", "D4");
    }

    /** An Alcatel manager row, and three devices: one changed, one the same, one that no agent answers (kept). */
    void alcatelDevices() throws Exception {
        manager("0572", "", "Alcatel");
        device("0572", "127.0.0.2", "OLD");
        device("0572", "127.0.0.3", "A3");
        device("0572", "127.0.0.4", "A4");
    }

    @Test
    void usageWithTwoArguments() {
        // Two arguments are too few, so main prints both usage lines instead of syncing.
        String printed = run("127.0.0.1", "0571");
        assertTrue(printed.contains("参数格式：[tl1serverIP] [areacode] [del|nodel]"), printed);
        assertTrue(printed.contains("或：[tl1serverIP] [areacode] [[del|nodel]] [阿卡同步用的口令字]"), printed);
    }

    @Test
    void noLoginRowStops() throws Exception {
        device("0571", "10.1.1.4", "D4");
        // With no tl1_server row, the login lookup fails and the existing device row survives even
        // under del.
        assertTrue(run("127.0.0.1", "0571", "del").contains("没有找到tl1 server的登录信息"));
        assertEquals(Map.of("10.1.1.4", "D4"), devices());
    }

    @Test
    void unknownMakerStops() throws Exception {
        manager("0571", "hwpass", "Other");
        device("0571", "10.1.1.4", "D4");
        // Maker Other matches no sync path, so main stops before it touches device_did.
        assertTrue(run("127.0.0.1", "0571", "del").contains("未知的厂家:Other"));
        assertEquals(Map.of("10.1.1.4", "D4"), devices());
    }

    @Test
    void huaweiSyncAddsUpdatesAndDeletes() throws Exception {
        huaweiDevices("hwpass");
        // The listing gives .1 D1, .2 D2 and .3 D3. So .1 is added, .2 changes from OLD to D2, .3
        // already holds D3, and .4 is missing from the listing and is deleted under del.
        run("127.0.0.1", "0571", "del");
        assertEquals(Map.of("10.1.1.1", "D1", "10.1.1.2", "D2", "10.1.1.3", "D3"), devices());
    }

    @Test
    void huaweiNodelKeepsMissingDevices() throws Exception {
        huaweiDevices("hwpass");
        // nodel skips only the delete: .1 is still added and .2 updated, while .4 keeps D4.
        assertTrue(run("127.0.0.1", "0571", "nodel").contains("由于参数设置，不从数据库里删除"));
        assertEquals(Map.of("10.1.1.1", "D1", "10.1.1.2", "D2", "10.1.1.3", "D3", "10.1.1.4", "D4"), devices());
    }

    @Test
    void huaweiRefusedLoginLeavesDatabase() throws Exception {
        huaweiDevices("wrong");
        // The manager answers DENY and open throws. device_did stays untouched, even .4 under del.
        assertTrue(run("127.0.0.1", "0571", "del").contains("TL1 login refused"));
        assertEquals(Map.of("10.1.1.2", "OLD", "10.1.1.3", "D3", "10.1.1.4", "D4"), devices());
    }

    @Test
    void alcatelSyncWithDefaultCommunity() throws Exception {
        alcatelDevices();
        // With only three arguments, the community defaults to public. So .2 becomes A2, .3 stays
        // A3, and .4, which no agent answers, keeps A4 even under del.
        run("127.0.0.1", "0572", "del");
        assertEquals(Map.of("127.0.0.2", "A2", "127.0.0.3", "A3", "127.0.0.4", "A4"), devices());
    }

    @Test
    void alcatelWrongCommunityReadsNothing() throws Exception {
        alcatelDevices();
        // Under community private every GET is dropped, so no did is read, main reports this, and
        // .2 keeps OLD.
        assertTrue(run("127.0.0.1", "0572", "del", "private").contains("未取得设备网管上的did"));
        assertEquals(Map.of("127.0.0.2", "OLD", "127.0.0.3", "A3", "127.0.0.4", "A4"), devices());
    }

    @Test
    void getValueByOidAnswersOnlyTheCommunity() {
        // getValueByOID is called directly here: the right community and OID give A2, while a
        // wrong community or another OID both give an empty string.
        TongbuMain tongbu = new TongbuMain("127.0.0.1", "0572", false, "public");
        assertEquals("A2", tongbu.getValueByOID("127.0.0.2", "public", DID_OID));
        assertEquals("", tongbu.getValueByOID("127.0.0.2", "private", DID_OID));
        assertEquals("", tongbu.getValueByOID("127.0.0.2", "public", ".1.3.6.1.2.1.1.5.0"));
    }
}

package com.galsalin.nos.tongbu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs TongbuMain.main against PostgreSQL (database tongbu_test, made here). */
class TongbuMainTest {

    static final String DB = "jdbc:postgresql://127.0.0.1:5432/";

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection(DB + "postgres", "postgres", "");
                Statement st = c.createStatement()) {
            if (!st.executeQuery("SELECT 1 FROM pg_database WHERE datname = 'tongbu_test'").next()) {
                st.execute("CREATE DATABASE tongbu_test");
            }
        }
        sql(new String(TongbuMainTest.class.getResourceAsStream("/schema.sql").readAllBytes(), UTF_8));
        System.setProperty("tongbu.db.url", DB + "tongbu_test");
    }

    @BeforeEach
    void clean() throws Exception {
        sql("DELETE FROM tl1_server; DELETE FROM device_did");
    }

    static void sql(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(DB + "tongbu_test", "postgres", "");
                Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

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
        sql("INSERT INTO tl1_server VALUES ('127.0.0.1', '" + area + "', 'hwuser', '" + password + "', '" + maker + "')");
    }

    static void device(String area, String ip, String did) throws Exception {
        sql("INSERT INTO device_did (tl1_server_ip, areacode, device_ip, did) VALUES ('127.0.0.1', '" + area + "', '" + ip + "', '" + did + "')");
    }

    @Test
    void usageWithTwoArguments() {
        String printed = run("127.0.0.1", "0571");
        assertTrue(printed.contains("参数格式：[tl1serverIP] [areacode] [del|nodel]"), printed);
        assertTrue(printed.contains("或：[tl1serverIP] [areacode] [[del|nodel]] [阿卡同步用的口令字]"), printed);
    }

    @Test
    void noLoginRowStops() throws Exception {
        device("0571", "10.1.1.4", "D4");
        assertTrue(run("127.0.0.1", "0571", "del").contains("没有找到tl1 server的登录信息"));
        assertEquals(Map.of("10.1.1.4", "D4"), devices());
    }

    @Test
    void unknownMakerStops() throws Exception {
        manager("0571", "hwpass", "Other");
        device("0571", "10.1.1.4", "D4");
        assertTrue(run("127.0.0.1", "0571", "del").contains("未知的厂家:Other"));
        assertEquals(Map.of("10.1.1.4", "D4"), devices());
    }
}

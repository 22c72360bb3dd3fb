/*
 * Stand-in for a Huawei TL1 network manager, for tests and tries: not the real manager. It listens
 * on port 9819 at the IP it is given, checks LOGIN against the user and password it is given,
 * answers LST-DEV with the device rows it is given (did, name, IP) and answers LOGOUT.
 *
 * By hand: java stubs/com/galsalin/nos/stubs/Tl1ManagerStub.java 127.0.0.1 user password did,name,ip ...
 */
package com.galsalin.nos.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class Tl1ManagerStub implements Runnable {

    private final ServerSocket server;
    private final String user;
    private final String password;
    private final List<String[]> rows;

    public Tl1ManagerStub(String ip, String user, String password, List<String[]> rows) throws IOException {
        this.server = new ServerSocket(9819, 50, InetAddress.getByName(ip));
        this.user = user;
        this.password = password;
        this.rows = rows;
    }

    /** Serves one session after another. */
    public void run() {
        while (true) {
            try (Socket socket = server.accept()) {
                serve(socket);
            } catch (IOException e) {
                System.err.println("TL1 stub: " + e);
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        boolean loggedIn = false;
        StringBuilder cmd = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c != ';') {
                cmd.append((char) c);
                continue;
            }
            String command = cmd.toString().trim();
            cmd.setLength(0);
            String verb = command.split(":")[0].toUpperCase();
            if (verb.equals("LOGIN")) {
                loggedIn = command.endsWith("UN=" + user + ",PWD=" + password);
                out.write(loggedIn ? reply("COMPLD", "") : reply("DENY", "   EN=1   ENDESC=Wrong user name or password\r\n"));
            } else if (!loggedIn) {
                out.write(reply("DENY", "   EN=2   ENDESC=Not logged in\r\n"));
            } else if (verb.equals("LST-DEV")) {
                StringBuilder body = new StringBuilder("   totalrecord=" + rows.size() + "\r\n");
                body.append("   ------------------------------------------------\r\n");
                body.append("   DID\tDEVNAME\tDEVIP\r\n");
                for (String[] row : rows) {
                    body.append("   ").append(String.join("\t", row)).append("\r\n");
                }
                body.append("   ------------------------------------------------\r\n");
                out.write(reply("COMPLD", body.toString()));
            } else if (verb.equals("LOGOUT")) {
                out.write(reply("COMPLD", ""));
                out.flush();
                return;
            } else {
                out.write(reply("DENY", "   EN=3   ENDESC=Unknown command\r\n"));
            }
            out.flush();
        }
    }

    private static String reply(String status, String body) {
        // Real TL1 responses start with a header line giving the system id, date and time before
        // the M line. This stub leaves that line out, so only the session's COMPLD search and ';'
        // end check are exercised.
        return "M  CTAG " + status + "\r\n" + body + ";\r\n";
    }

    public static void main(String[] args) throws IOException {
        List<String[]> rows = Arrays.stream(args).skip(3).map(row -> row.split(",")).toList();
        new Tl1ManagerStub(args[0], args[1], args[2], rows).run();
    }
}

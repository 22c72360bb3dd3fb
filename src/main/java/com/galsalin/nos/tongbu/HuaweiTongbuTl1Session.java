/*
 * Keeps one TCP connection to a TL1 manager and speaks its line protocol. open connects and logs
 * in, exeHwCmdListDid fetches the device listing as raw text, and close logs out and releases the
 * socket. Each command goes out as one CRLF-terminated line, and its response is read line by line
 * up to a line that is just ";". Calls must come in that order, because socket, in and out stay
 * null until open runs.
 */
package com.galsalin.nos.tongbu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/** A TL1 session with a Huawei network manager over TCP: login, the device did listing, logout. */
public class HuaweiTongbuTl1Session {

    private final String ip;
    private final int port;
    private final String user;
    private final String password;
    private final int timeout;

    private Socket socket;
    private BufferedReader in;
    private Writer out;

    /** tid and ctag are taken as the caller gives them ("" and 0); the commands send neither. */
    public HuaweiTongbuTl1Session(String ip, int port, String tid, int ctag, String user, String password, int timeout) {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
        this.timeout = timeout;
    }

    /** Connects and logs in; throws when the manager does not answer COMPLD. */
    public void open() throws IOException {
        socket = new Socket();
        // One timeout bounds the connect and, through setSoTimeout, every read. A manager that
        // stays silent makes readLine throw SocketTimeoutException after timeout milliseconds.
        socket.connect(new InetSocketAddress(ip, port), timeout);
        socket.setSoTimeout(timeout);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        String response = command("LOGIN:::CTAG::UN=" + user + ",PWD=" + password + ";");
        // Login succeeds if COMPLD appears anywhere in the response. Otherwise the whole response
        // goes into the exception message.
        if (response.indexOf("COMPLD") < 0) {
            throw new IOException("TL1 login refused: " + response);
        }
    }

    /** The device listing, up to and including its terminator line ";". */
    public String exeHwCmdListDid() throws IOException {
        return command("LST-DEV:::CTAG::;");
    }

    /** Logs out and closes the socket. */
    public void close() throws IOException {
        try {
            // The finally block closes the socket even when logout fails or times out.
            command("LOGOUT:::CTAG::;");
        } finally {
            socket.close();
        }
    }

    /** Sends one command and reads its response up to the line ";" or the end of the stream. */
    private String command(String cmd) throws IOException {
        out.write(cmd + "\r\n");
        out.flush();
        StringJoiner response = new StringJoiner("\n");
        String line;
        while ((line = in.readLine()) != null) {
            response.add(line);
            // readLine strips the CRLF, so a reply ending in ";\r\n" stops the loop here. A ';'
            // that shares its line with other text does not stop it.
            if (";".equals(line)) {
                break;
            }
        }
        return response.toString();
    }
}

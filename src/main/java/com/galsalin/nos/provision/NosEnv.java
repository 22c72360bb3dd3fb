/*
 * Holds one static, writable setting that the whole program shares.
 */
package com.galsalin.nos.provision;

public class NosEnv {

    /** Base TL1 socket timeout in milliseconds; getHwDids waits 15 times this (30 seconds). */
    public static int socket_timeout_tl1server = 2000;
}

/*
 * Runs dnsmasq as a child process for the tests and hands its address to dnsjava through the
 * dns.server system property. That property is also the marker that the server is already running.
 */
package com.landaza.generic.manager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the DNS stand-in (Debian's dnsmasq serving stubs/url-config.conf) once for the JVM,
 * on a free loopback port, points dnsjava at it, and stops it when the JVM exits.
 */
class DnsStandIn {

    static synchronized void start() throws Exception {
        // The property is set only once dnsmasq answers, and the method is synchronized, so
        // concurrent callers never start a second server.
        if (System.getProperty("dns.server") != null) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        // Port 0 asks the OS for a free port, and the socket is closed right away so dnsmasq can
        // bind to that port.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            port = socket.getLocalPort();
        }
        Process dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--pid-file",
                "--conf-file=stubs/url-config.conf", "--port=" + port).inheritIO().start();
        // Without this hook, dnsmasq would outlive the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(dnsmasq::destroy));
        // Wait until it answers on TCP
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket(loopback, port)) {
                break;
            } catch (Exception e) {
                // It tries 101 times, 50 ms apart, which is about five seconds, and gives up early
                // if the process has already exited.
                if (i == 100 || !dnsmasq.isAlive()) {
                    throw new IllegalStateException("dnsmasq did not start", e);
                }
                Thread.sleep(50);
            }
        }
        // The host:port form is what dnsjava reads from dns.server when it builds its default
        // resolver.
        System.setProperty("dns.server", loopback.getHostAddress() + ":" + port);
    }
}

/*
 * Drives dhcp under Robolectric and checks the files under target/device, which hold the device's
 * state and a log of shell commands. Each test empties that tree first and last, creates and
 * starts the service, and joins the threads dhcp creates before reading anything back. Only an
 * Intent with flags 1 starts dnsmasq, and at most once across service instances.
 */
package com.pelledor.lib.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Readying the device and starting dnsmasq through {@link dhcp} as Robolectric creates and starts it,
 * against the device stand-in stubs/su.
 */
@RunWith(RobolectricTestRunner.class)
public class DhcpTest {
    /**
     * Root of the device's files on the host; every path the tests read or delete is resolved
     * against it.
     */
    static final Path DEVICE = Paths.get("target", "device");
    static final Path PID_FILE = DEVICE.resolve("data/dnsmasq/dnsmasq.pid");

    /**
     * Runs before and after each test so that no state or dnsmasq process carries over: the
     * process named in the pid file is destroyed first, then the tree is deleted.
     */
    @Before
    @After
    public void emptyDevice() throws IOException {
        if (Files.exists(PID_FILE)) {
            ProcessHandle.of(pid()).ifPresent(ProcessHandle::destroy);
        }
        if (Files.exists(DEVICE)) {
            try (Stream<Path> s = Files.walk(DEVICE)) {
                // Reverse order visits children before their directory, since File.delete fails on
                // a non-empty directory.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    static String device(String file) throws IOException {
        return Files.readString(DEVICE.resolve(file)).trim();
    }

    static long pid() throws IOException {
        return Long.parseLong(Files.readString(PID_FILE).trim());
    }

    /** Starts the service with an Intent of these flags and waits for its threads. */
    static void start(ServiceController<dhcp> service, int flags) throws InterruptedException {
        service.withIntent(new Intent().setFlags(flags)).startCommand(0, 1);
        waitForThreads();
    }

    /**
     * Joins every thread whose class is declared inside dhcp, so the service's background work is
     * finished before files are read; other threads are not waited for.
     */
    static void waitForThreads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getEnclosingClass() == dhcp.class) {
                t.join();
            }
        }
    }

    /**
     * Counts log lines that, once trimmed, start with "dnsmasq "; the tests take this as the
     * number of dnsmasq launches.
     */
    static long dnsmasqStarts() throws IOException {
        return Files.readAllLines(DEVICE.resolve("log")).stream().filter(l -> l.trim().startsWith("dnsmasq ")).count();
    }

    @Test
    public void creationReadiesDeviceSetsAddressAndAdbOverTcp() throws Exception {
        Robolectric.buildService(dhcp.class).create();
        // Checked before joining: create must return while the setup thread still has adbd to
        // start.
        assertFalse("onCreate waited for the root shell", Files.exists(DEVICE.resolve("services/adbd")));
        waitForThreads();

        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"),
                Files.readAllLines(DEVICE.resolve("grants/com.pelledor.lib.chargingpole")));
        assertEquals("0", device("settings/secure/user_setup_complete"));
        assertEquals("immersive.full=*", device("settings/global/policy_control"));
        assertEquals("192.168.5.1", device("eth0"));
        assertEquals("5555", device("props/service.adb.tcp.port"));
        assertEquals("running", device("services/adbd"));
        List<String> log = Files.readAllLines(DEVICE.resolve("log"));
        // The TCP port is set before adbd is stopped, and adbd is stopped before it is started
        // again.
        assertTrue(log.indexOf("setprop service.adb.tcp.port 5555") < log.indexOf("stop adbd"));
        assertTrue(log.indexOf("stop adbd") < log.indexOf("start adbd"));
    }

    @Test
    public void flagsOneStartDnsmasqOnceAndOtherFlagsNone() throws Exception {
        ServiceController<dhcp> service = Robolectric.buildService(dhcp.class).create();
        // Flags 0, and a restart with a null Intent and start id 2, must leave no pid file, so
        // neither of them starts dnsmasq.
        start(service, 0);
        service.get().onStartCommand(null, 0, 2);   // restarted after it was killed
        waitForThreads();
        assertFalse(Files.exists(PID_FILE));

        start(service, 1);
        assertEquals("192.168.5.100,192.168.5.110,72", device("dhcp-range"));
        assertTrue(Files.exists(DEVICE.resolve("data/dnsmasq/dnsmasq.leases")));
        long pid = pid();
        assertTrue(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
        assertEquals(1, dnsmasqStarts());

        // A second service instance started with flags 1 finds dnsmasq running: there is no new
        // launch and the pid stays the same.
        start(Robolectric.buildService(dhcp.class).create(), 1);
        assertEquals(1, dnsmasqStarts());
        assertEquals(pid, pid());
    }
}

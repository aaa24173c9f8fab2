/*
 * Starts the node once for the class with a security configuration named trustedHosts whose
 * TrustedHosts class lists localhost, then checks that trusted display prints a heading line
 * followed by one row for that host. The configuration file is written to the working directory
 * before the start and deleted after all tests.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import static com.tibco.ep.dtm.administration.localrealmsecurity.LocalRealmSecurityMessageBundle.*;
import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrustedDTMCommandTargetTest {
    private static String file;

    @BeforeAll
    static void start() throws Exception {
        file = TestNode.configuration("trustedHosts", "1", "TrustedHosts = { hosts = [ \"localhost\" ] }");
        TestNode.start(file);
    }

    @AfterAll
    static void delete() {
        new File(file).delete();
    }

    @Test
    void displayShowsEachTrustedHostWithItsAddressNameAndSource() throws Exception {
        // The address is resolved here rather than written out, so the test holds wherever
        // localhost maps. The source cell is the configuration's name, trustedHosts, which the
        // loader hands to the trusted hosts manager along with the host list.
        assertEquals(String.join(" | ", SECURITY_COMMAND_HEADING_NETWORK_ADDRESS, SECURITY_COMMAND_HEADING_HOST_NAME, SECURITY_COMMAND_HEADING_SOURCE)
                + "\n" + InetAddress.getByName("localhost").getHostAddress() + " | localhost | trustedHosts\n", ok("trusted display"));
    }
}

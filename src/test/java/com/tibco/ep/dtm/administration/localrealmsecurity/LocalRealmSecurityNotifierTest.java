/*
 * Starts a node with no configuration and checks that each of the nine command targets answers its
 * command; after NodeMain.stop, each answers "no such target".
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import static com.tibco.ep.dtm.administration.localrealmsecurity.TestNode.fails;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.component.NodeMain;

import org.junit.jupiter.api.Test;

class LocalRealmSecurityNotifierTest {
    /**
     * One command per target; only registration is checked, so the commands may fail for other
     * reasons.
     */
    private static final String[] COMMANDS = { "user display", "password validate username=x password=y",
        "realm getadmin", "security audit", "trusted display", "secret install data=", "authentication display",
        "authorizenodecommand start", "coordinator reset" };

    @Test
    void startRegistersTheNineTargetsAndTerminateUnregistersThem() throws Exception {
        TestNode.start();
        assertEquals("System::administration", System.getProperty("com.kabira.platform.engine.name"));
        for (String command : COMMANDS) {
            // run is used because a command may fail on its own; only a "no such target" reply
            // counts against registration.
            assertFalse(TestNode.run(command).startsWith("no such target"), command);
        }

        NodeMain.stop();
        for (String command : COMMANDS) {
            assertTrue(fails(command).startsWith("no such target"), command);
        }
    }
}

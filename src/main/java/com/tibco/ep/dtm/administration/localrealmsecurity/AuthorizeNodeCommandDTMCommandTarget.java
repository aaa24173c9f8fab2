/*
 * Exposes four hidden management commands whose bodies only report completion, so invoking one
 * changes no node state beyond what the management framework itself does around the call.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.kabira.platform.management.Command;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Target;

/**
 * <code>AuthorizeNodeCommandDTMCommandTarget</code> contains stub methods for start-node, stop-node, restore-node, and upgrade-node commands
 * to test if the current user has sufficient permission to run any of the commands.
 */
@ManagementTarget(
        name = AuthorizeNodeCommandDTMCommandTarget.TARGET_NAME,
        description = "Internal node command access control verification.",
        visible = false)
public class AuthorizeNodeCommandDTMCommandTarget extends Target {
    /**
     * The annotation's name attribute reads this constant, so changing it changes the target name
     * that callers must use.
     */
    static final String TARGET_NAME = "authorizenodecommand";

    @Command(
            description = "Stub command to authorize the start-node command.",
            visible = false)
    public void start() {
        // No node is started here; the body only marks the command complete.
        commandComplete();
    }

    @Command(
            description = "Stub command to authorize the stop-node command.",
            visible = false)
    public void stop() {
        // Nothing is stopped; the command completes at once.
        commandComplete();
    }

    @Command(
            description = "Stub command to authorize the restore-node command.",
            visible = false)
    public void restore() {
        // No restore happens; it only reports completion.
        commandComplete();
    }

    @Command(
            description = "Stub command to authorize the upgrade-node command.",
            visible = false)
    public void upgrade() {
        // No upgrade is performed; completion is the whole effect.
        commandComplete();
    }
}

// Stand-in for the node runtime that hosts the component: the start. It sets up the
// administration engine and its default realm, runs the notifier's phases around applying the
// configuration files named on its command line, then runs the command lines read from standard
// input, TARGET COMMAND name=value ..., and at their end terminates the component.
package com.kabira.platform.component;

import com.kabira.platform.management.Target;
import com.kabira.platform.switchadmin.Configuration;
import com.tibco.ep.dtm.administration.localrealmsecurity.LocalRealmSecurityNotifier;
import com.tibco.ep.dtm.configuration.security.AuthenticationRealmRegistry;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;
import com.tibco.ep.security.dtm.realm.local.LocalRealm;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class NodeMain {
    private static Notifier notifier;

    public static void main(String[] args) throws Exception {
        try {
            start(args);
        } catch (Exception e) {
            System.out.println(e.getMessage() + ((e.getCause() != null) ? ": " + e.getCause().getMessage() : ""));
            System.exit(1);
        }
        boolean ok = true;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!skipped(line)) {
                System.out.println("> " + line.trim());
            }
            ok &= execute(line, System.out);
        }
        stop();
        System.exit(ok ? 0 : 1);
    }

    public static void start(String... configurationFiles) throws Exception {
        System.setProperty("com.kabira.platform.engine.name", "System::administration");
        if (System.getProperty("com.kabira.platform.node.name") == null) {
            System.setProperty("com.kabira.platform.node.name", "node");
        }
        if (System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory") == null) {
            System.setProperty("com.tibco.ep.dtm.nodeInstallDirectory", Paths.get("").toAbsolutePath().toString());
        }
        Files.createDirectories(Paths.get("system", "administration-file-cache"));

        ShiroRealmRegistry.getInstance().registerRealm(new LocalRealm("default-realm"));
        DTMAdminAuthenticator.getOrCreate().setRealmName("default-realm");
        AuthenticationRealmRegistry.getInstance().addReferenceFrom("node administration", "default-realm");

        notifier = new LocalRealmSecurityNotifier();
        notifier.preConfigurationInitialize();
        for (String file : configurationFiles) {
            Configuration.load(file, Files.readString(Paths.get(file)), null, null, false).activate();
        }
        notifier.postConfigurationInitialize();
    }

    /** Runs one command line; blank lines and lines starting with # are skipped. */
    public static boolean execute(String line, PrintStream out) {
        return skipped(line) || Target.dispatch(line, out);
    }

    private static boolean skipped(String line) {
        return line.isBlank() || line.trim().startsWith("#");
    }

    public static void stop() {
        notifier.preConfigurationTerminate();
    }
}

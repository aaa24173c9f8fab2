package com.tibco.ep.dtm.administration.localrealmsecurity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.component.NodeMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * Drives the node as its start does: each test class runs in a JVM of its own, so it starts the
 * node once and sends it command lines.
 */
final class TestNode {
    private TestNode() {
    }

    /** A security configuration file in the working directory, holding the one class given. */
    static String configuration(String name, String version, String classBody) throws IOException {
        Path file = Paths.get(name + "-" + version + ".conf");
        Files.writeString(file, configurationText(name, version, classBody));
        return file.toString();
    }

    static String configurationText(String name, String version, String classBody) {
        return "name = \"" + name + "\"\nversion = \"" + version + "\"\ntype = \"com.tibco.ep.dtm.configuration.security\"\n"
                + "configuration = {\n" + classBody + "\n}\n";
    }

    static void start(String... configurationFiles) throws Exception {
        NodeMain.start(configurationFiles);
    }

    private static boolean completed;

    /** Runs the command line and returns what it printed. */
    static String run(String line) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        completed = NodeMain.execute(line, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs the command line, which must complete, and returns what it printed. */
    static String ok(String line) {
        String printed = run(line);
        assertTrue(completed, line + " failed: " + printed);
        return printed;
    }

    /** Runs the command line, which must fail, and returns what it printed. */
    static String fails(String line) {
        String printed = run(line);
        assertFalse(completed, line + " completed: " + printed);
        return printed;
    }

    /** Runs the command line, which must fail with the text formatted from the arguments. */
    static void refused(String line, String text, Object... arguments) {
        String printed = fails(line);
        assertTrue(printed.contains(MessageFormat.format(text, arguments)), printed);
    }
}

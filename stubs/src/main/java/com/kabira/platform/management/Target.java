// Stand-in for the node runtime's management target: the targets registered by name, the
// dispatch of a command line to one of them, and the results a command reports, printed as
// status lines, column headings, rows and failure texts.
package com.kabira.platform.management;

import com.tibco.ep.dtm.management.ColumnType;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class Target {
    private static final Map<String, Class<? extends Target>> TARGETS = new TreeMap<>();

    private PrintStream out;
    private boolean failed;

    public static synchronized void register(Class<? extends Target> targetClass) throws TargetError {
        ManagementTarget target = targetClass.getAnnotation(ManagementTarget.class);
        if (target == null) {
            throw new TargetError(targetClass.getName() + " is not a management target");
        }
        if (TARGETS.putIfAbsent(target.name(), targetClass) != null) {
            throw new TargetError("target " + target.name() + " is already registered");
        }
    }

    public static synchronized void unregister(String name) {
        TARGETS.remove(name);
    }

    protected void setColumns(List<String> names, List<ColumnType> types) {
        out.println(String.join(" | ", names));
    }

    protected void setColumns(List<ColumnInfo> columns) {
        List<String> names = new ArrayList<>();
        for (ColumnInfo column : columns) {
            names.add(column.name);
        }
        out.println(String.join(" | ", names));
    }

    protected void addRow(String... values) {
        out.println(String.join(" | ", values));
    }

    protected void status(String message) {
        out.println(message);
    }

    protected void commandComplete() {
        failed = false;
    }

    protected void commandFailed(String message) {
        failed = true;
        out.println(message);
    }

    /**
     * Runs one command line, {@code TARGET COMMAND name=value ...}, where a value may be in double
     * quotes, printing what the command reports to {@code out}.
     *
     * @return false when the line could not be run or the command failed
     */
    public static boolean dispatch(String line, PrintStream out) {
        List<String> words = split(line);
        Class<? extends Target> targetClass;
        synchronized (Target.class) {
            targetClass = TARGETS.get(words.get(0));
        }
        if (targetClass == null) {
            out.println("no such target: " + words.get(0));
            return false;
        }
        Method command = null;
        for (Method method : targetClass.getMethods()) {
            if (method.isAnnotationPresent(Command.class) && words.size() > 1 && method.getName().equals(words.get(1))) {
                command = method;
            }
        }
        if (command == null) {
            out.println("no such command for target " + words.get(0) + ": " + (words.size() > 1 ? words.get(1) : ""));
            return false;
        }
        List<Closeable> files = new ArrayList<>();
        try {
            Map<String, String> given = new LinkedHashMap<>();
            for (String word : words.subList(2, words.size())) {
                int equals = word.indexOf('=');
                if (equals < 1) {
                    throw new IllegalArgumentException("parameter not given as name=value: " + word);
                }
                given.put(word.substring(0, equals), word.substring(equals + 1));
            }
            java.lang.reflect.Parameter[] parameters = command.getParameters();
            Object[] arguments = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Parameter parameter = parameters[i].getAnnotation(Parameter.class);
                String value = given.remove(parameter.name());
                if (value == null && !parameter.defaultValue().value().isEmpty()) {
                    value = parameter.defaultValue().value();
                }
                if (value == null && parameter.required()) {
                    throw new IllegalArgumentException("missing required parameter: " + parameter.name());
                }
                arguments[i] = (value == null) ? null : convert(parameters[i].getType(), parameter.name(), value, files);
            }
            if (!given.isEmpty()) {
                throw new IllegalArgumentException("unknown parameter: " + String.join(", ", given.keySet()));
            }
            Target target = targetClass.getDeclaredConstructor().newInstance();
            target.out = out;
            try {
                command.invoke(target, arguments);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                target.commandFailed((cause.getMessage() != null) ? cause.getMessage() : cause.toString());
            }
            return !target.failed;
        } catch (IllegalArgumentException | IOException | ReflectiveOperationException e) {
            out.println(e.getMessage());
            return false;
        } finally {
            for (Closeable file : files) {
                try {
                    file.close();
                } catch (IOException e) {
                    out.println(e.getMessage());
                }
            }
        }
    }

    private static Object convert(Class<?> type, String name, String value, List<Closeable> files) throws IOException {
        if (type == String.class) {
            return value;
        }
        if (type == Integer.class) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("parameter " + name + " is not an integer: " + value);
            }
        }
        if (type == Boolean.class) {
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("parameter " + name + " is not true or false: " + value);
            }
            return Boolean.valueOf(value);
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("parameter " + name + " has no value " + value);
        }
        if (type == OutputData.class) {
            OutputData output = new OutputData(value);
            files.add(output::close);
            return output;
        }
        if (type == InputStream.class) {
            InputStream input = new FileInputStream(value);
            files.add(input);
            return input;
        }
        throw new IllegalArgumentException("parameter " + name + " has an unsupported type " + type.getName());
    }

    /** Splits a command line on spaces outside double quotes, dropping the quotes. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        words.add(word.toString());
        return words;
    }
}

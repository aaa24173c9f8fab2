// Stand-in for the node runtime's message bundle: fills a bundle class's static String fields
// from the .properties file of the same name beside it.
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class MessageBundle {
    /**
     * @throws IllegalStateException when the file or a field's text is missing
     */
    public static void initializeMessages(Class<?> bundle) {
        String resource = bundle.getSimpleName() + ".properties";
        Properties messages = new Properties();
        try (InputStream in = bundle.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("message bundle " + resource + " not found");
            }
            messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (Field field : bundle.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    String text = messages.getProperty(field.getName());
                    if (text == null) {
                        throw new IllegalStateException("message bundle " + resource + " has no " + field.getName());
                    }
                    field.set(null, text);
                }
            }
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException("message bundle " + resource + ": " + e.getMessage(), e);
        }
    }
}

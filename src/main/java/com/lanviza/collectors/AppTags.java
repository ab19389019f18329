/*
 * Checks, for each entry of a fixed table, whether one marker class can be found, and returns the
 * short names of the libraries that are present, in table order.
 */
package com.lanviza.collectors;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the libraries the app is built with, as found on its class path.
 */
public class AppTags {

    private static final String[][] LIBRARIES = {
            {"androidx", "androidx.core.content.ContextCompat"},
            {"gson", "com.google.gson.Gson"},
            {"apache-http", "org.apache.http.impl.client.DefaultHttpClient"},
            {"log4j", "org.apache.log4j.Logger"},
    };

    public List getTags() {
        List tags = new ArrayList();
        for (String[] library : LIBRARIES) {
            try {
                // Passing false finds the class without initializing it, so no static code of the
                // library runs.
                Class.forName(library[1], false, AppTags.class.getClassLoader());
                tags.add(library[0]);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return tags;
    }
}

/*
 * Scans all Java sources under src/main/java and the plug-in descriptor with regular expressions
 * for i18n keys and Velocity template paths. Each key is checked against the properties bundle and
 * each template against the class path. The paths are relative, so the test must run from the
 * project root. Missing entries are collected first, so one failing assertion lists them all.
 */
package com.alnodex.jira.git;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Every i18n key and template the code and the descriptor name is shipped with the plug-in. */
class ResourcesTest {

    /**
     * Captures the literal key of getText("key") or of a two-argument call whose first argument is
     * a plain expression, e.g. getText(user.getLocale(), "git.title") yields git.title.
     */
    private static final Pattern KEY = Pattern.compile("getText\\(\\s*(?:[\\w.()]+,\\s*)?\"([\\w.-]+)\"");
    private static final Pattern TEMPLATE = Pattern.compile("\"/?(templates/[\\w./-]+\\.vm)\"");
    /**
     * A template in a location attribute or as the body of a view element, with or without a
     * leading slash.
     */
    private static final Pattern DESCRIPTOR_TEMPLATE = Pattern.compile("(?:location=\"|<view name=\"\\w+\">)/?(templates/[\\w./-]+\\.vm)");
    /**
     * Label keys and i18n-name-key attributes of the descriptor, checked against the bundle with
     * no exemptions.
     */
    private static final Pattern LABEL = Pattern.compile("(?:<label key|i18n-name-key)=\"([\\w.-]+)\"");

    @Test
    void keysAndTemplatesNamedInTheCodeExist() throws IOException {
        Properties bundle = new Properties();
        try (InputStream in = resource("i18n/git-plugin.properties")) {
            bundle.load(in);
        }
        List<String> missing = new ArrayList<>();
        StringBuilder code = new StringBuilder();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                code.append(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        }
        String descriptor = new String(Files.readAllBytes(Paths.get("src/main/resources/atlassian-plugin.xml")), StandardCharsets.UTF_8);
        for (String key : all(KEY, code)) {
            // A key ending in a dot is a prefix completed at run time; "jira." keys are the host's.
            if (!key.endsWith(".") && !key.startsWith("jira.") && !bundle.containsKey(key)) {
                missing.add(key);
            }
        }
        for (String key : all(LABEL, descriptor)) {
            if (!bundle.containsKey(key)) {
                missing.add(key);
            }
        }
        List<String> templates = all(TEMPLATE, code);
        templates.addAll(all(DESCRIPTOR_TEMPLATE, descriptor));
        for (String template : templates) {
            try (InputStream in = resource(template)) {
                // A null stream means the template is not on the test class path.
                if (in == null) {
                    missing.add(template);
                }
            }
        }
        assertEquals(List.of(), missing);
    }

    private static List<String> all(Pattern pattern, CharSequence text) {
        List<String> found = new ArrayList<>();
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    private static InputStream resource(String name) {
        return ResourcesTest.class.getClassLoader().getResourceAsStream(name);
    }
}

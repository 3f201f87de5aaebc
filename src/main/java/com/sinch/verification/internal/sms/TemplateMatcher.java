package com.sinch.verification.internal.sms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The expected text of a verification SMS, with {{CODE}} where the code (digits) goes, for example
 * "Your code is {{CODE}}". Other template text must appear as written, except that any run of
 * whitespace matches any other run, and whitespace around the whole message is ignored.
 */
final class TemplateMatcher {

    static final String CODE = "{{CODE}}";

    private final Pattern pattern;

    TemplateMatcher(String template) {
        int at = template.indexOf(CODE);
        if (at < 0) {
            throw new IllegalArgumentException("Template has no " + CODE + ": " + template);
        }
        pattern = Pattern.compile("\\s*" + literal(template.substring(0, at)) + "(\\d+)"
                + literal(template.substring(at + CODE.length())) + "\\s*");
    }

    private static String literal(String text) {
        StringBuilder regex = new StringBuilder();
        for (String word : text.split("\\s+", -1)) {
            if (regex.length() > 0) {
                regex.append("\\s+");
            }
            regex.append(Pattern.quote(word));
        }
        return regex.toString();
    }

    /**
     * Returns the code when the whole body matches the template, otherwise (or for a null body)
     * null.
     */
    String extractCode(String body) {
        if (body == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(body);
        return matcher.matches() ? matcher.group(1) : null;
    }
}

package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidOriginException extends GitPluginException {

    private final String origin;

    public InvalidOriginException(String origin) {
        this.origin = origin;
    }

    /**
     * This constructor keeps the underlying failure as the cause; the message text is the same
     * with either constructor.
     */
    public InvalidOriginException(String origin, Exception e) {
        super(e);
        this.origin = origin;
    }

    @Override
    public String getMessage() {
        return getText("git.error.invalid.origin", escapeHtml(origin));
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.invalid.origin.advice";
    }

}

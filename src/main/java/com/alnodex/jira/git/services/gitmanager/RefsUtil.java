/*
 * Maps Git ref names to short display names and assembles the JGit fetch refspecs for a
 * repository. getRefShortName strips the standard heads, notes, tags or remotes/origin prefix. It
 * keeps change refs and refs matching custom patterns under their full name, and rejects the rest
 * with null. getRefSpecs starts from a heads spec chosen by whether the repository is bare, adds
 * tags, then optional notes and changes specs, then any comma-separated custom specs. getAllRefs
 * copies every ref of a repository into a caller's map.
 */
package com.alnodex.jira.git.services.gitmanager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RefSpec;

public class RefsUtil {

    private static final Pattern VALID_REF_REGEX = Pattern.compile("refs/(?:heads|notes|tags|remotes/origin)/(.+)");
    private static final Pattern VALID_CHANGES_REF_REGEX = Pattern.compile("refs/(changes/.+)");

    public static final String TAG_SPEC = "+refs/tags/*:refs/tags/*";
    public static final String NOTES_SPEC = "refs/notes/*:refs/notes/*";
    public static final String CHANGES_SPEC = "+refs/changes/*:refs/changes/*";
    public static final String REF_SPEC = "+refs/heads/*:refs/remotes/origin/*";
    public static final String REF_SPEC_BARE = "+refs/heads/*:refs/heads/*";

    /**
     * The checks run in order, and the changes pattern wins only when isRefsChanges is set. So
     * refs/changes/12/34/1 comes back whole when the flag is set; otherwise it falls through to
     * the custom patterns, because the standard pattern has no changes alternative.
     * refs/remotes/origin/feature/x yields feature/x. Custom patterns must match the whole name,
     * not just part of it.
     */
    static String getRefShortName(String refName, boolean isRefsChanges, Collection<Pattern> customRefSpecPatterns) {
        Matcher matcher = VALID_CHANGES_REF_REGEX.matcher(refName);
        if (isRefsChanges && matcher.matches()) {
            return refName;
        }

        matcher = VALID_REF_REGEX.matcher(refName);
        if (matcher.matches()) {
            return matcher.group(1);
        }

        for (Pattern customRefSpecPattern : customRefSpecPatterns) {
            matcher = customRefSpecPattern.matcher(refName);
            if (matcher.matches()) {
                return refName;
            }
        }

        return null;
    }

    static void getAllRefs(@Nonnull Map<String, Ref> map, @Nonnull Repository repository) {
        try {
            // An empty prefix selects every ref, and a ref whose name is already a key replaces
            // the earlier value.
            for (Ref ref : repository.getRefDatabase().getRefsByPrefix("")) {
                map.put(ref.getName(), ref);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<RefSpec> getRefSpecs(Boolean isBare, Boolean isRefSpecHeads, Boolean isRefSpecTags, Boolean isRefSpecNotes, Boolean isRefSpecChanges, String refSpecCustom) {
        List<RefSpec> result = new ArrayList<>();

        if (Boolean.TRUE.equals(isBare)) {
            result.add(new RefSpec(REF_SPEC_BARE));
        } else {
            result.add(new RefSpec(REF_SPEC));
        }

        result.add(new RefSpec(TAG_SPEC));

        // A null flag counts as false, so no notes spec is added.
        if (isRefSpecNotes != null && isRefSpecNotes) {
            result.add(new RefSpec(NOTES_SPEC));
        }

        if (isRefSpecChanges != null && isRefSpecChanges) {
            result.add(new RefSpec(CHANGES_SPEC));
        }

        result.addAll(getRefSpecs(refSpecCustom));

        return result;
    }

    private static List<RefSpec> getRefSpecs(String refSpecCustom) {
        List<RefSpec> result = new ArrayList<>();
        if (StringUtils.isNotBlank(refSpecCustom)) {
            // Each comma-separated entry is trimmed, so "a, b" yields two specs; blank or null
            // input yields an empty list.
            String[] refSpecs = refSpecCustom.split(",");
            for (String refSpec : refSpecs) {
                result.add(new RefSpec(refSpec.trim()));
            }
        }
        return result;
    }
}

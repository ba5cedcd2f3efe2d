/*
 * Chooses and configures a CodeDiffBuilder for one JGit DiffEntry. The diff algorithm is read once
 * from the repository config in the constructor. buildCodeDiffBuilder then picks a builder from
 * the entry's file modes and change type, and gives each add, modify or delete builder the same
 * comparator, algorithm and object-backed content source.
 */
package com.alnodex.common.git.diff;

import com.alnodex.common.git.diff.builder.AddBuilder;
import com.alnodex.common.git.diff.builder.CodeDiffBuilder;
import com.alnodex.common.git.diff.builder.DeleteBuilder;
import com.alnodex.common.git.diff.builder.ModifyBuilder;
import com.alnodex.common.git.diff.builder.SubModuleBuilder;
import com.alnodex.common.i18n.I18nHelper;

import org.eclipse.jgit.diff.ContentSource;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;

public class DiffBuilderFactory {

    private Repository repository;

    private DiffAlgorithm diffAlgorithm;

    private final String fromEncoding;

    /**
     * Never reassigned in this class, so every builder gets JGit's default line comparator.
     */
    private RawTextComparator comparator = RawTextComparator.DEFAULT;

    private final I18nHelper i18nHelper;

    /**
     * Handed unchanged to every add, modify and delete builder; its meaning lies in those
     * builders.
     */
    private final int diffSizeThreshold;

    DiffBuilderFactory(Repository repository, I18nHelper i18nHelper, int diffSizeThreshold, String fromEncoding) throws Exception {
        this.repository = repository;
        this.i18nHelper = i18nHelper;
        this.diffSizeThreshold = diffSizeThreshold;
        // Reads diff.algorithm with no subsection; when the key is unset, histogram is used.
        this.diffAlgorithm = DiffAlgorithm.getAlgorithm(repository.getConfig()
                .getEnum(ConfigConstants.CONFIG_DIFF_SECTION,
                        null,
                        ConfigConstants.CONFIG_KEY_ALGORITHM,
                        DiffAlgorithm.SupportedAlgorithm.HISTOGRAM));
        this.fromEncoding = fromEncoding;
    }

    CodeDiffBuilder buildCodeDiffBuilder(DiffEntry diff) {
        CodeDiffBuilder builder;
        try (ObjectReader reader = repository.newObjectReader()) {
            // One reader per call backs both sides of the pair, so old and new content are read
            // through the same reader.
            ContentSource cs = ContentSource.create(reader);
            ContentSource.Pair source = new ContentSource.Pair(cs, cs);

            // Checked before the change type, so any entry touching a submodule link gets a
            // SubModuleBuilder, which returns early and skips the setters below.
            if (diff.getNewMode() == FileMode.GITLINK || diff.getOldMode() == FileMode.GITLINK)
                return new SubModuleBuilder(i18nHelper);
            switch (diff.getChangeType()) {
                case ADD:
                    builder = new AddBuilder(i18nHelper, diffSizeThreshold, fromEncoding);
                    break;
                case MODIFY:
                    builder = new ModifyBuilder(i18nHelper, diffSizeThreshold, fromEncoding);
                    break;
                case DELETE:
                    builder = new DeleteBuilder(i18nHelper, diffSizeThreshold, fromEncoding);
                    break;
                case RENAME:
                case COPY:
                default:
                    // Entries produced with rename or copy detection end here, so callers must
                    // pass only add, modify or delete entries.
                    throw new UnsupportedOperationException("Change type not supported");
            }
            // Every non-submodule builder receives the same four settings in this order before it
            // is returned.
            builder.setComparator(comparator);
            builder.setDiff(diff);
            builder.setDiffAlgorithm(diffAlgorithm);
            builder.setSource(source);

            return builder;
        }
    }

}

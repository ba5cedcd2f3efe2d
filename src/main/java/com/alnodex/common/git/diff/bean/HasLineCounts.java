/*
 * Contract for beans with boxed added, changed and deleted line counts. Jackson auto-detects its
 * accessors and skips unknown JSON properties.
 */
package com.alnodex.common.git.diff.bean;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public interface HasLineCounts
{
    Long getLinesAdded();
    void setLinesAdded(Long linesAdded);
    
    Long getLinesChanged();
    void setLinesChanged(Long linesChanged);
    
    Long getLinesDeleted();
    void setLinesDeleted(Long linesDeleted);
}

/*
 * Records which jobs and caches must be rescheduled or reset after a configuration change, as ten
 * boolean flags. In JSON the flags are not written one by one. They are packed into a single
 * bitmask and sent with the serial version number, and the JSON constructor checks that number
 * before it unpacks them. The class is also Java-serializable, and equality covers only the flags.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
  getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
  setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
public class ConfigurationEventData implements Serializable {

  /**
   * Sent in JSON by getSerialVersionUID and compared by the JSON constructor, so sender and
   * receiver must carry the same value.
   */
  public static final long serialVersionUID = 4338515078477249677L;

  /**
   * Each flag is hidden from JSON and travels only as one bit of the bitmask property.
   */
  @JsonIgnore
  public boolean rescheduleRevisionIndexJob;
  @JsonIgnore
  public boolean rescheduleGarbageCollectorJob;
  @JsonIgnore
  public boolean rescheduleFlushIndexedRevisionsCacheJob;
  @JsonIgnore
  public boolean setupJGitWindowCache;
  @JsonIgnore
  public boolean resetRevisionCache;
  @JsonIgnore
  public boolean resetBranchCache;
  @JsonIgnore
  public boolean resetTagCache;
  @JsonIgnore
  public boolean resetPermissionCache;
  @JsonIgnore
  public boolean resetPermissionCacheInvPrcnt;
  @JsonIgnore
  public boolean indexingNodesChanged;

  /**
   * Leaves every flag false, which gives a bitmask of 0.
   */
  public ConfigurationEventData() {
  }

  /**
   * Rejects a payload whose serial differs before any flag is set; InvalidClassException is an
   * IOException, so it surfaces as a failed Jackson read.
   */
  @JsonCreator
  public ConfigurationEventData(
      @JsonProperty("bitmask") long bitmask,
      @JsonProperty("serialVersionUID") long serialVersionUID) throws InvalidClassException {
    if (serialVersionUID != ConfigurationEventData.serialVersionUID) {
      throw new InvalidClassException(ConfigurationEventData.class.getName(),
              String.format("Expected serial %s but found %s", ConfigurationEventData.serialVersionUID, serialVersionUID));
    }
    setBitmask(bitmask);
  }

  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConfigurationEventData that = (ConfigurationEventData) o;
    // Compares only the flags, consistent with hashCode and getBitmask, so two objects are equal
    // exactly when their bitmasks are equal.
    return rescheduleRevisionIndexJob == that.rescheduleRevisionIndexJob &&
      rescheduleGarbageCollectorJob == that.rescheduleGarbageCollectorJob &&
      rescheduleFlushIndexedRevisionsCacheJob == that.rescheduleFlushIndexedRevisionsCacheJob &&
      setupJGitWindowCache == that.setupJGitWindowCache &&
      resetRevisionCache == that.resetRevisionCache &&
      resetBranchCache == that.resetBranchCache &&
      resetTagCache == that.resetTagCache &&
      resetPermissionCache == that.resetPermissionCache &&
      resetPermissionCacheInvPrcnt == that.resetPermissionCacheInvPrcnt &&
      indexingNodesChanged == that.indexingNodesChanged;
  }

  @Override public int hashCode() {
    return Objects.hash(rescheduleRevisionIndexJob, rescheduleGarbageCollectorJob, rescheduleFlushIndexedRevisionsCacheJob,
      setupJGitWindowCache,
      resetRevisionCache, resetBranchCache, resetTagCache, resetPermissionCache, resetPermissionCacheInvPrcnt,
      indexingNodesChanged);
  }

  @JsonProperty("bitmask")
  public long getBitmask() {
    // Packs the flags into bits 0 to 9 in declaration order, so the result stays below 1024. For
    // example, rescheduleRevisionIndexJob with resetRevisionCache gives 1 | 16 = 17.
    long res = 0;
    res |= (rescheduleRevisionIndexJob ? 1 : 0);
    res |= (rescheduleGarbageCollectorJob ? 1 << 1 : 0);
    res |= (rescheduleFlushIndexedRevisionsCacheJob ? 1 << 2 : 0);
    res |= (setupJGitWindowCache ? 1 << 3 : 0);
    res |= (resetRevisionCache ? 1 << 4 : 0);
    res |= (resetBranchCache ? 1 << 5 : 0);
    res |= (resetTagCache ? 1 << 6 : 0);
    res |= (resetPermissionCache ? 1 << 7 : 0);
    res |= (resetPermissionCacheInvPrcnt ? 1 << 8 : 0);
    res |= (indexingNodesChanged ? 1 << 9 : 0);
    return res;
  }

  /**
   * Inverse of getBitmask: each flag is read from the same bit, and bits above 9 are ignored. For
   * example, 17 sets rescheduleRevisionIndexJob and resetRevisionCache and clears the other eight.
   */
  public void setBitmask(long bitmask) {
    rescheduleRevisionIndexJob = ((bitmask & 1)       != 0);
    rescheduleGarbageCollectorJob = ((bitmask & 1<<1) != 0);
    rescheduleFlushIndexedRevisionsCacheJob = ((bitmask & 1<<2) != 0);
    setupJGitWindowCache = ((bitmask & 1<<3) != 0);
    resetRevisionCache = ((bitmask & 1<<4) != 0);
    resetBranchCache = ((bitmask & 1<<5) != 0);
    resetTagCache = ((bitmask & 1<<6) != 0);
    resetPermissionCache = ((bitmask & 1<<7) != 0);
    resetPermissionCacheInvPrcnt = ((bitmask & 1<<8) != 0);
    indexingNodesChanged = ((bitmask & 1<<9) != 0);
  }

  /**
   * Exposes the static serial as a JSON property so that the receiving constructor can compare it.
   */
  @JsonProperty("serialVersionUID")
  public long getSerialVersionUID() {
    return ConfigurationEventData.serialVersionUID;
  }


}

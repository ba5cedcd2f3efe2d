/*
 * Describes one cluster message as a type plus a map of named parameters, built through static
 * factories that fill in the keys each type needs. Jackson writes the type and the map as they are
 * and leaves out nulls. Reading uses the nested deserializer, which rebuilds the map case by case,
 * so numbers, booleans and configuration data come back as the expected Java types. A factory and
 * its deserializer case must use the same keys: a key that is written but not read back is dropped
 * on the receiving node.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.deser.std.StdDeserializer;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonDeserialize(using = Event.EventDeserializer.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

  public static final String PARAM_REPO_ID = "repoId";
  public static final String PARAM_CONFIGURATION_DATA = "data";
  public static final String PARAM_OPERATION_FLAGS = "operationFlags";
  public static final String PARAM_IS_TAGS_MD5_CHANGED = "tagsChanged";
  public static final String PARAM_REINDEX_ID = "reindexId";
  public static final String PARAM_IS_OPERATION_OPTIONAL = "isOptional";
  public static final String PARAM_TYPE = "type";
  public static final String PARAM_NODE_ID = "nodeId";
  /**
   * Node ids longer than this are cut to their first 150 characters before sending.
   */
  private static final int MAX_NODE_NAME_LENGTH = 150;

  public enum Type {
    REINDEX_TRIGGERED, REPOSITORY_REMOVED, REPOSITORY_CREATED, REPOSITORY_UPDATED, CONFIG_UPDATED, RESET_CACHES, INITIALIZATION_LOOP, REINDEX_QUEUE_UPDATED, TAGS_UPDATED,
  }

  /**
   * Used by the deserializer to read the configuration payload back into ConfigurationEventData.
   */
  public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * Same as update(repoId, false): the update is not marked optional.
   */
  public static Event update(Integer repoId) {
    return update(repoId, false);
  }

  public static Event update(Integer repoId, boolean isUpdateOptional) {
    Event event = new Event(Type.REPOSITORY_UPDATED);
    event.putParam(PARAM_REPO_ID, repoId);
    event.putParam(PARAM_IS_OPERATION_OPTIONAL, isUpdateOptional);
    return event;
  }

  public static Event create(Integer repoId) {
    Event event = new Event(Type.REPOSITORY_CREATED);
    event.putParam(PARAM_REPO_ID, repoId);
    return event;
  }

  public static Event reindex(String reindexId, Integer repoId, int operationFlags, boolean tagsChanged,
      boolean isReindexOptional) {
    Event event = new Event(Type.REINDEX_TRIGGERED);
    event.putParam(PARAM_REPO_ID, repoId);
    event.putParam(PARAM_OPERATION_FLAGS, operationFlags);
    event.putParam(PARAM_IS_TAGS_MD5_CHANGED, tagsChanged);
    event.putParam(PARAM_REINDEX_ID, reindexId);
    event.putParam(PARAM_IS_OPERATION_OPTIONAL, isReindexOptional);
    return event;
  }

  public static Event delete(Integer repoId) {
    Event event = new Event(Type.REPOSITORY_REMOVED);
    event.putParam(PARAM_REPO_ID, repoId);
    return event;
  }

  public static Event configuration(ConfigurationEventData configurationEventData) {
    Event event = new Event(Type.CONFIG_UPDATED);
    event.putParam(PARAM_CONFIGURATION_DATA, configurationEventData);
    return event;
  }

  public static Event resetCaches() {
    return new Event(Type.RESET_CACHES);
  }

  public static Event initializationMessage(String type, String nodeId) {
    Event event = new Event(Type.INITIALIZATION_LOOP);
    event.putParam(PARAM_TYPE, type);
    // A 200-character id is sent as its first 150 characters; a null nodeId throws a
    // NullPointerException here.
    event.putParam(PARAM_NODE_ID, nodeId.length() > MAX_NODE_NAME_LENGTH ? nodeId.substring(0, MAX_NODE_NAME_LENGTH) : nodeId);
    return event;
  }

  public static Event reindexQueueUpdated() {
    return new Event(Type.REINDEX_QUEUE_UPDATED);
  }

  public static Event tagsUpdated(Integer repoId) {
    Event event = new Event(Type.TAGS_UPDATED);
    event.putParam(PARAM_REPO_ID, repoId);
    return event;
  }

  @JsonProperty private final Type event;
  /**
   * getParams returns this map itself, so callers can add or change parameters after an event is
   * built.
   */
  @JsonProperty private final Map<String, Object> params = new HashMap<String, Object>();

  /**
   * Private, so events come only from the factories and the deserializer.
   */
  private Event(Type event) {
    this.event = event;
  }

  public Type getEvent() {
    return event;
  }

  public void putParam(String key, Object value) {
    params.put(key, value);
  }

  public Map<String, Object> getParams() {
    return params;
  }

  @Override public String toString() {
    return "Event{" + "event=" + event + ", params=" + params + '}';
  }

  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Event event1 = (Event) o;
    return event == event1.event && Objects.equals(params, event1.params);
  }

  @Override public int hashCode() {
    return Objects.hash(event, params);
  }

  public static class EventDeserializer extends StdDeserializer<Event> {

    public EventDeserializer() {
      this(null);
    }

    public EventDeserializer(Class<?> vc) {
      super(vc);
    }

    @Override public Event deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
      // Reads the whole object as a tree first, so the parameters can be picked per type once the
      // type is known.
      JsonNode fullTree = jp.getCodec().readTree(jp);
      // Type.valueOf throws IllegalArgumentException for a name outside the enum; a missing
      // "event" field fails even earlier with a NullPointerException.
      Event event = new Event(Type.valueOf(fullTree.get("event").asText()));
      JsonNode params = fullTree.get("params");
      // Each case reads exactly the keys its factory writes; a missing key yields a null node and
      // a NullPointerException. The asInt and asBoolean calls restore plain Integer and Boolean
      // values.
      switch (event.getEvent()) {
        case REINDEX_TRIGGERED:
          event.putParam(PARAM_REPO_ID, params.get(PARAM_REPO_ID).asInt());
          event.putParam(PARAM_OPERATION_FLAGS, params.get(PARAM_OPERATION_FLAGS).asInt());
          event.putParam(PARAM_IS_TAGS_MD5_CHANGED, params.get(PARAM_IS_TAGS_MD5_CHANGED).asBoolean());
          event.putParam(PARAM_REINDEX_ID, params.get(PARAM_REINDEX_ID).asText());
          event.putParam(PARAM_IS_OPERATION_OPTIONAL, params.get(PARAM_IS_OPERATION_OPTIONAL).asBoolean());
          break;
        case REPOSITORY_CREATED:
        case REPOSITORY_REMOVED:
        case TAGS_UPDATED:
          event.putParam(PARAM_REPO_ID, params.get(PARAM_REPO_ID).asInt());
          break;
        case REPOSITORY_UPDATED:
          event.putParam(PARAM_REPO_ID, params.get(PARAM_REPO_ID).asInt());
          event.putParam(PARAM_IS_OPERATION_OPTIONAL, params.get(PARAM_IS_OPERATION_OPTIONAL).asBoolean());
          break;
        case RESET_CACHES:
        case REINDEX_QUEUE_UPDATED:
          // These types carry no parameters.
          break;
        case INITIALIZATION_LOOP:
          event.putParam(PARAM_TYPE, params.get(PARAM_TYPE).asText());
          event.putParam(PARAM_NODE_ID, params.get(PARAM_NODE_ID).asText());
          break;
        case CONFIG_UPDATED:
          // The data node is turned back into text and read again so that the
          // ConfigurationEventData constructor runs, serial check included. For example,
          // {"bitmask":17, ...} with a matching serial sets bits 0 and 4.
          String paramsStr = params.get(PARAM_CONFIGURATION_DATA).toString();
          ConfigurationEventData paramsEvent = OBJECT_MAPPER.readValue(paramsStr.getBytes(), ConfigurationEventData.class);
          event.putParam(PARAM_CONFIGURATION_DATA, paramsEvent);
          break;
        default:
          // Every current enum constant has a case, so this is reached only if a type is added
          // without matching deserialization.
          throw new IOException("Non-implemeted type '" + event.getEvent().name() + "'");
      }
      return event;
    }
  }
}

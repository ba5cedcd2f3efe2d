/*
 * Splits a large sequence of values into batches of at most PARTITION_SIZE and runs a
 * caller-supplied SQL operation once per batch with a matching field IN (?,...,?) clause. The
 * public overloads all funnel into the package-private one taking an explicit size. deleteByIDs
 * applies this to delete entities by their ID column, and empty input triggers no operation.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;

import net.java.ao.Entity;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is for utility methods, that are useful for handling large lists in dao code.
 */
public class DaoUtils {
  public static final int PARTITION_SIZE = 1000;

  public static void partitionLargeINStatements(Iterable<? extends Number> fullList, String fieldName, SQLOperation operation) {
    partitionLargeINStatements(fullList.iterator(), fieldName, operation);
  }

  public static void partitionLargeINStatements(Iterator<?> fullList, String fieldName, SQLOperation operation) {
    partitionLargeINStatements(fullList, PARTITION_SIZE, fieldName, operation);
  }

  @VisibleForTesting
  static void partitionLargeINStatements(Iterator<?> fullList, int partitionSize, String fieldName, SQLOperation operation) {
    Iterators.partition(fullList, partitionSize).forEachRemaining((sublist) -> {
      // Repeats "?," size-1 times and adds a final "?", so a 3-element batch gives ID IN (?,?,?);
      // Iterators.partition never yields an empty batch.
      String whereString = fieldName + " IN (" + StringUtils.repeat("?,", sublist.size() - 1) + "?)";
      operation.doSQLOperation(whereString, sublist);
    });
  }

  public static void deleteByIDs(ActiveObjects ao, Class<? extends RawEntity<Integer>> entityClass, Collection<? extends Entity> entities) {
    partitionLargeINStatements(entities.stream().map(Entity::getID).iterator(), "ID", (whereString, ids) ->
        ao.deleteWithSQL(entityClass, whereString, ids.toArray())
    );
  }

  public interface SQLOperation {
    void doSQLOperation(String whereClause, Collection<?> sublist);
  }
}

/*
 * AspectJ around advice that changes how JGit treats objects that BinaryFileManager reports as
 * removed, mostly gated by the shared static active flag. While active, a missing loose-object
 * file that is marked removed is swapped for a common empty blob file under baseDir, a failing
 * binary delta yields empty bytes, and pack object-collision checks are skipped. Object opening
 * and size queries on WindowCursor go through interceptFor, which serves an EmptyObjectLoader for
 * removed objects. The message templates and baseDir are static volatile values set through the
 * setters and shared by every thread.
 */
package com.alnodex.common.git.blobmanagement;

import com.google.common.base.Function;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectLoader;

@SuppressWarnings({"ThrowableResultOfMethodCallIgnored", "unchecked", "ConstantConditions", "Duplicates"})
@Aspect
public class JGitAspects {

  // Read at the start of each advice, so flipping it takes effect on the next intercepted JGit
  // call; nothing in this class changes it.
  public static final AtomicBoolean active = new AtomicBoolean(false);

  // Message given to EmptyObjectLoader with the object id when a removed object is served before
  // JGit has tried to load it.
  private static volatile String emptyContentTemplateMessage = "File content $objectId";

  // Message given to EmptyObjectLoader when JGit already threw MissingObjectException for a
  // removed object, which can happen even while inactive.
  private static volatile String contentLoadErrorTemplateMessage
            = "Failed to load file content $objectId. Possible cause: it was deleted by recently activated 'Discard cloned files' feature";

  // Only read by intercept1, when a removed object's file is redirected to the empty blob file.
  private static volatile String baseDir;

  // Used for WindowCursor.open, which returns an ObjectLoader, so the empty loader is returned as
  // is.
  private static final Function<ObjectLoader, ObjectLoader> SELF = new Function<ObjectLoader, ObjectLoader>() {
    @Override
    public ObjectLoader apply(ObjectLoader objectLoader) {
      return objectLoader;
    }
  };

  // Used for WindowCursor.getObjectSize, which returns a size, so only the empty loader's size is
  // returned.
  private static final Function<ObjectLoader, Long> SIZE = new Function<ObjectLoader, Long>() {
    @Override
    public Long apply(ObjectLoader objectLoader) {
      return objectLoader.getSize();
    }
  };

  public static void setBaseDir(String baseDir) {
    JGitAspects.baseDir = baseDir;
  }

  public static void setContentLoadErrorTemplateMessage(String contentLoadErrorTemplateMessage) {
    JGitAspects.contentLoadErrorTemplateMessage = contentLoadErrorTemplateMessage;
  }

  public static void setEmptyContentTemplateMessage(String emptyContentTemplateMessage) {
    JGitAspects.emptyContentTemplateMessage = emptyContentTemplateMessage;
  }

  @SuppressWarnings("SameReturnValue")
  @Around("aop1()")
  public Object intercept1(ProceedingJoinPoint joinPoint) throws IOException, Throwable {
    // The real path is always computed first; the advice only decides whether to swap the returned
    // file.
    File file = (File) joinPoint.proceed();

    //Nothing to change while the feature is inactive
    if (!active.get()) {
      return file;
    }

    //We do not modify original method call in case when file exists
    if (file.exists()) {
      return file;
    }

    //An object marked as removed is served by the common empty blob file
    if (BinaryFileManager.objectIsRemoved(file)) {
      return BinaryFileManager.getOrCreateEmptyBlobFile(baseDir);
    }

    // Missing and not marked removed: the original path is kept so JGit handles the absent file as
    // usual.
    return file;
  }

  @SuppressWarnings("SameReturnValue")
  @Around("aop2()")
  public Object intercept2(ProceedingJoinPoint joinPoint) throws Throwable {
    //While active, an IllegalArgumentException from a corrupt delta is treated as empty content
    if (!active.get()) {
      return joinPoint.proceed();
    }

    try {
      return joinPoint.proceed();
    } catch (IllegalArgumentException e) {
      return new byte[0];
    }
  }

  @SuppressWarnings("SameReturnValue")
  @Around("aop3()")
  public Object intercept3(ProceedingJoinPoint joinPoint) throws Throwable {
    //Object collision checks are disabled while active
    if (!active.get()) {
      return joinPoint.proceed();
    }
    // The original method is not run at all while active.
    return false;
  }

  @SuppressWarnings("SameReturnValue")
  @Around("aop4()")
  public Object intercept4(ProceedingJoinPoint joinPoint) throws Throwable {
    return interceptFor(joinPoint, SELF);
  }

  @SuppressWarnings("SameReturnValue")
  @Around("aop5()")
  public Object intercept5(ProceedingJoinPoint joinPoint) throws Throwable {
    return interceptFor(joinPoint, SIZE);
  }

  // Works in two stages: while active, a removed object is answered up front without calling JGit;
  // otherwise JGit runs and only a MissingObjectException triggers the removed check, whatever the
  // flag. Example: inactive, removed object, open throws MissingObjectException, and an
  // EmptyObjectLoader with the load-error message is returned instead.
  private Object interceptFor(ProceedingJoinPoint joinPoint, Function extractData) throws Throwable {

    EmptyObjectLoader objectLoader = getEmptyObjectReaderIfNeeded(joinPoint);

    if (objectLoader == null) {
      try {

        return joinPoint.proceed();

      } catch (MissingObjectException ex) {
        //If the object is marked as removed, fall back to an empty object.
        //Otherwise propagate the initial exception.
        objectLoader = getEmptyObjectReader(joinPoint, contentLoadErrorTemplateMessage);
        if (objectLoader == null) {
          throw ex;
        }

        return extractData.apply(objectLoader);
      }
    }

    return extractData.apply(objectLoader);
  }

  // Returns null, meaning no substitution, unless the call has exactly two arguments, the target
  // yields an object directory, and the object at args[0] is marked removed.
  private static EmptyObjectLoader getEmptyObjectReader(ProceedingJoinPoint joinPoint, String templateMessage) throws Throwable {
    Object[] args = joinPoint.getArgs();

    //sanity signature check
    if (args == null || args.length != 2) {
      return null;
    }

    //Should be compliant with org.eclipse.jgit.internal.storage.file.WindowCursor.open()
    File directory = FileFromWindowCursor.getDirectoryFromWindowCursor(joinPoint.getTarget());

    if (directory == null) {
      return null;
    }

    AnyObjectId objectId = (AnyObjectId) args[0];

    if (BinaryFileManager.objectIsRemoved(fileFor(directory, objectId))) {
      return new EmptyObjectLoader(templateMessage, objectId);
    }

    return null;
  }

  private static EmptyObjectLoader getEmptyObjectReaderIfNeeded(ProceedingJoinPoint joinPoint) throws Throwable {
    if (!active.get()) {
      return null;
    }

    return getEmptyObjectReader(joinPoint, emptyContentTemplateMessage);

  }

  // Builds the loose-object path: the first two characters of the id's name form the subdirectory
  // and the rest the file name, so a 40-character name gives dir/xx/ followed by 38 characters.
  private static File fileFor(File directory, AnyObjectId objectId) {
    String n = objectId.name();
    String d = n.substring(0, 2);
    String f = n.substring(2);
    return new File(new File(directory, d), f);
  }

  @SuppressWarnings("EmptyMethod")
  @Pointcut("execution(* org.eclipse.jgit.internal.storage.file.ObjectDirectory.fileFor(..))")
  public void aop1() {
  }

  @SuppressWarnings("EmptyMethod")
  @Pointcut("execution(* org.eclipse.jgit.internal.storage.pack.BinaryDelta.apply(..))")
  public void aop2() {
  }

  @SuppressWarnings("EmptyMethod")
  @Pointcut("execution(* org.eclipse.jgit.transport.PackParser.isCheckObjectCollisions(..))")
  public void aop3() {
  }

  @SuppressWarnings("EmptyMethod")
  @Pointcut("execution(* org.eclipse.jgit.internal.storage.file.WindowCursor.open(..))")
  public void aop4() {
  }

  @SuppressWarnings("EmptyMethod")
  @Pointcut("execution(* org.eclipse.jgit.internal.storage.file.WindowCursor.getObjectSize(..))")
  public void aop5() {
  }
}

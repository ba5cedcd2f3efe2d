/*
 * Returns a file's bytes at a given repository revision after a read-permission check. The whole
 * file is read into memory, then a media type is guessed from the file name, with a fallback for a
 * few video extensions. That guess is kept only when a custom request header marks the call as
 * coming from the repository browser; otherwise the response is sent as a generic binary download.
 */
package com.alnodex.jira.git.rest.browser;

import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

@Path("/files")
public class GitFileResource
{

    /**
     * Case-insensitive, so an extension such as MP4 matches; the fallback type keeps the
     * extension's original case, giving video/MP4.
     */
    private static final Set<String> VIDEO_EXTS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static
    {
        VIDEO_EXTS.addAll(Arrays.asList("mp4", "ogg", "webm"));
    }
    
    public static final String BBB_HEADER___RETURN_FILE_CONTENT_AS_IS = "X-BBB-file-content";

    private final GitPluginPermissionManager gitPluginPermissionManager;


    public GitFileResource(final GitPluginPermissionManager gitPluginPermissionManager)
    {
        this.gitPluginPermissionManager = gitPluginPermissionManager;
    }


    /**
     * @return the equivalent to "{@code git show <revision>:<path>}" content of the file.
     */
    @GET
    @Path("/{repoId}/{revision}/{path: .+}")
    public Response getFileContent(@PathParam("repoId") int repoId, @PathParam("revision") String revision,
        @PathParam("path") String path, @HeaderParam(BBB_HEADER___RETURN_FILE_CONTENT_AS_IS) String isRequestFromRepositoryBrowser)
            throws Exception
    {
        // Permission is resolved before any read, and the manager it returns is the one used to
        // load the content.
        SingleGitManager singleGitManager = gitPluginPermissionManager.checkReadPermissions(repoId);

        InputStream is = singleGitManager.getBinaryFileContent(path, revision);
        if (is == null)
        {
            throw new OperationException(String.format("Can't load a binary content for path = %s and revision = %s", path,
                revision));
        }
        byte[] bytes;
        // The stream is closed in the finally block even when reading it fails.
        try
        {
            bytes = IOUtils.toByteArray(is);
        }
        finally
        {
            is.close();
        }
        Response.ResponseBuilder builder = Response.ok(bytes);

        // Only the last path segment is used for guessing, so docs/img/logo.png is judged by
        // logo.png.
        String filename = FilenameUtils.getName(path);
        String contentType = URLConnection.guessContentTypeFromName(filename);
        if (contentType != null)
        {
            builder.type(contentType);
        }
        else
        {
            // Reached only when the name-based guess is null; for clip.webm the type becomes
            // video/webm, while other unknown extensions leave the type unset.
            String extension = FilenameUtils.getExtension(filename);
            if (VIDEO_EXTS.contains(extension))
            {
                builder.type("video/" + extension);
            }
        }
        
        // Only the repository browser gets the guessed type; everyone else gets a plain binary download
        if (!"true".equals(isRequestFromRepositoryBrowser))
        {
            builder.type("application/octet-stream");
        }
        return builder.build();
    }
}

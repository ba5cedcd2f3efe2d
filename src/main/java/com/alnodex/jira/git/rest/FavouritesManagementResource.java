/*
 * REST endpoints under /favourites let the current user list, check, add and remove favourite
 * repositories by numeric id. Every handler follows the same path: it asks
 * GitPluginPermissionManager for the current user, passes the call to FavouritesRepoManager, and
 * wraps the outcome in a DefaultRestResponse subtype with success set to true. When there is no
 * current user, every handler throws NullUserException instead of returning a body. The class
 * holds no state between calls apart from its two injected collaborators.
 */
package com.alnodex.jira.git.rest;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.exceptions.NullUserException;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitviewer.management.FavouritesRepoManager;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Path("/favourites")
public class FavouritesManagementResource {
    /**
     * Response body for the list call; field-level access means the repositories field itself is
     * written to JSON or XML, not the getter.
     */
    @XmlRootElement(name = "FavouritesRepositoriesResult")
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FavouritesRepositoriesResult extends DefaultRestResponse {
        /**
         * Ids of the user's favourite repositories, in the order the favourites manager returned
         * them.
         */
        @XmlElement
        private Collection<Integer> repositories;

        public Collection<Integer> getRepositories() {
            return repositories;
        }

        public void setRepositories(Collection<Integer> repositories) {
            this.repositories = repositories;
        }
    }

    /**
     * Response body for the single-repository check, echoing the requested id together with
     * whether it is a favourite.
     */
    @XmlRootElement(name = "FavouriteRepositoryResult")
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FavouriteRepositoryResult extends DefaultRestResponse {
        @XmlElement
        private int repoId;
        @XmlElement
        private boolean isFavourite;

        public long getRepoId() {
            return repoId;
        }

        public void setRepoId(int repoId) {
            this.repoId = repoId;
        }

        public boolean isFavourite() {
            return isFavourite;
        }

        public void setFavourite(boolean isFavourite) {
            this.isFavourite = isFavourite;
        }
    }

    /**
     * Stores and queries favourites per user; every handler passes the current user to it.
     */
    private final FavouritesRepoManager favouritesRepoManager;
    /**
     * Only used here to resolve the current user.
     */
    private final GitPluginPermissionManager gitPluginPermissionManager;

    public FavouritesManagementResource(FavouritesRepoManager favouritesRepoManager,
                                        GitPluginPermissionManager gitPluginPermissionManager) {
        this.favouritesRepoManager = favouritesRepoManager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
    }

    /**
     * Turns each favourite GitManager into its id through GitManager::getId, so the client
     * receives plain numbers rather than repository objects.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getRepositories() {
        FavouritesRepositoriesResult result = new FavouritesRepositoriesResult();
        ApplicationUser user = gitPluginPermissionManager.getCurrentUser();
        if (user != null) {
            result.setRepositories(favouritesRepoManager.getFavouriteRepositories(user).stream()
                    .map(GitManager::getId)
                    .collect(Collectors.toList()));
            result.setSuccess(true);
            return Response.ok(result).build();
        }
        // The success flag is only ever set to true; a missing user ends the request with this
        // exception rather than a false-success body.
        throw new NullUserException();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}")
    public Response getRepository(@PathParam("repoId") int repoId) {
        FavouriteRepositoryResult result = new FavouriteRepositoryResult();
        ApplicationUser user = gitPluginPermissionManager.getCurrentUser();

        if (user != null) {
            // The repoId is echoed back so the client can match the answer to its request.
            result.setFavourite(favouritesRepoManager.isFavouriteRepo(repoId, user));
            result.setRepoId(repoId);
            result.setSuccess(true);

            return Response.ok(result).build();
        }
        throw new NullUserException();
    }


    /**
     * Adds the path's repository to the current user's favourites; the body carries only the
     * success flag.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}")
    public Response addRepository(@PathParam("repoId") int repoId) {
        DefaultRestResponse result = new DefaultRestResponse();
        ApplicationUser user = gitPluginPermissionManager.getCurrentUser();

        if (user != null) {
            favouritesRepoManager.addRepoToFavourites(repoId, user);
            result.setSuccess(true);
            return Response.ok(result).build();
        }
        throw new NullUserException();
    }


    /**
     * Removes the path's repository from the current user's favourites; the body carries only the
     * success flag.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoId}")
    public Response deleteRepository(@PathParam("repoId") int repoId) {
        DefaultRestResponse result = new DefaultRestResponse();
        ApplicationUser user = gitPluginPermissionManager.getCurrentUser();

        if (user != null) {
            favouritesRepoManager.removeRepoFromFavourites(repoId, user);
            result.setSuccess(true);
            return Response.ok(result).build();
        }
        throw new NullUserException();

    }
}

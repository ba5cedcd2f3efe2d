package com.alnodex.jira.git.services.integration;

/**
 * Used Integration types
 */
public enum IntegrationType {

    /**
     * Every constant except FILESPACE overrides isExternal to return true. Grouping keys are
     * MERGE_REQUESTS_GROUP for the three GitLab types and null for FILESPACE and GERRIT. All other
     * types use PULL_REQUESTS_GROUP.
     */
    GITLAB {
        @Override
        public boolean isExternal() {
            return true;
        }
        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.MERGE_REQUESTS_GROUP;
        }
    },
    GITLAB_SERVER {
        @Override
        public boolean isExternal() {
            return true;
        }
        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.MERGE_REQUESTS_GROUP;
        }
    },
    GITLAB_SERVER_LEGACY {
        @Override
        public boolean isExternal() {
            return true;
        }
        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.MERGE_REQUESTS_GROUP;
        }
    },
    /**
     * The only non-external type and the only one reporting no branch creation API. It also has no
     * merge request group.
     */
    FILESPACE {
        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return null;
        }

        @Override
        public boolean isBranchCreationApiSupported() {
            return false;
        }
    },
    GITHUB {
        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.PULL_REQUESTS_GROUP;
        }
    },
    GITHUB_APP {
        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.PULL_REQUESTS_GROUP;
        }
    },
    GITHUB_SERVER {
        @Override
        public boolean isExternal() {
            return true;
        }
        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.PULL_REQUESTS_GROUP;
        }
    },
    GITHUB_APP_SERVER {
        @Override
        public boolean isExternal() {
            return true;
        }
        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.PULL_REQUESTS_GROUP;
        }
    },
    TFS_SERVER {
        @Override
        public boolean isExternal() {
            return true;
        }
        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.PULL_REQUESTS_GROUP;
        }
    },
    AZURE_DEVOPS {
      @Override
      public boolean isExternal() {
          return true;
      }
      @Override
      public MergeRequestGroupingKey transformToGroupingKey() {
          return MergeRequestGroupingKey.PULL_REQUESTS_GROUP;
      }
    },
    VSTS {
        @Override
        public boolean isExternal() {
            return true;
        }
        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.PULL_REQUESTS_GROUP;
        }
    },
    AZURE {
        @Override
        public boolean isExternal() {
            return true;
        }
        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.PULL_REQUESTS_GROUP;
        }
    },
    AWS {
        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return MergeRequestGroupingKey.PULL_REQUESTS_GROUP;
        }
    },
    /**
     * External, yet it has no merge request group, so callers of transformToGroupingKey get null
     * here, as for FILESPACE.
     */
    GERRIT {
        @Override
        public boolean isExternal() {
            return true;
        }

        @Override
        public MergeRequestGroupingKey transformToGroupingKey() {
            return null;
        }
    };

    /** Keys of the grouping element of merge request / pull request properties */
    public enum MergeRequestGroupingKey {
        /**
         * Used only by the three GitLab types.
         */
        MERGE_REQUESTS_GROUP,
        PULL_REQUESTS_GROUP;
    }

    /**
     * Gets key to the grouping element of the map of merge request / pull request properties
     * @return key to the grouping element or {@code null} if no group is available in this integration
     */
    public abstract MergeRequestGroupingKey transformToGroupingKey();

    /**
     * Default for types that don't override it. Only FILESPACE relies on it.
     */
    public boolean isExternal() {
        return false;
    }

    /**
     * Only FILESPACE overrides this, returning false.
     */
    public boolean isBranchCreationApiSupported() {
        return true;
    }


    /**
     * Checks that there is any integration
     *
     * @param type integration type to test
     * @return {@code true} if there is any integration , {@code false} otherwise
     */
    public static boolean isAnyIntegration(IntegrationType type) {
        // True for every constant; only null counts as no integration.
        return type != null;
    }

    /**
     * Checks that there is GitLab integration
     *
     * @param type integration type to test
     * @return {@code true} if there is GitLab integration in this project, {@code false} otherwise
     */
    public static boolean isGitLab(IntegrationType type) {
        // Calling equals on the constant means a null argument yields false instead of throwing.
        // The same holds for every helper below.
        return GITLAB.equals(type) || GITLAB_SERVER.equals(type) || GITLAB_SERVER_LEGACY.equals(type);
    }

    /**
     * Checks that there is GitLab integration for private server
     *
     * @param type integration type to test
     * @return {@code true} if there is GitLab integration for private server, {@code false} otherwise
     */
    public static boolean isPrivateGitLab(IntegrationType type) {
        // Same set as isGitLab without GITLAB itself.
        return GITLAB_SERVER.equals(type) || GITLAB_SERVER_LEGACY.equals(type);
    }

    /**
     * Checks that there is GitHub integration
     *
     * @param type integration type to test
     * @return {@code true} if there is GitHub integration, {@code false} otherwise
     */
    public static boolean isGitHub(IntegrationType type) {
        // GITHUB_APP and GITHUB_APP_SERVER are not included; isGitHubApp covers them.
        return GITHUB.equals(type) || GITHUB_SERVER.equals(type);
    }

    /**
     * Checks that there is GitHub App integration
     *
     * @param type integration type to test
     * @return {@code true} if there is GitHub App integration, {@code false} otherwise
     */
    public static boolean isGitHubApp(IntegrationType type) {
        return GITHUB_APP.equals(type) || GITHUB_APP_SERVER.equals(type);
    }

    /**
     * Checks that there is any integration with VSTS, TFS or Azure
     *
     * @param type integration type to test
     * @return {@code true} if there is any integration with any of the mentioned services, {@code false} otherwise
     */
    public static boolean isMicrosoft(IntegrationType type) {
        // AWS is not counted as Microsoft; isAws covers it.
        return TFS_SERVER.equals(type) || VSTS.equals(type) || AZURE.equals(type) || AZURE_DEVOPS.equals(type);
    }

    /**
     * Checks that there is an integration with AWS
     *
     * @param type integration type to test
     * @return {@code true} if there is an integration with AWS, {@code false} otherwise
     */
    public static boolean isAws(IntegrationType type) {
        return AWS.equals(type);
    }

    /**
     * Checks that there is Gerrit integration
     *
     * @param type integration type to test
     * @return {@code true} if there is Gerrit integration, {@code false} otherwise
     */
    public static boolean isGerrit(IntegrationType type) {
        return GERRIT.equals(type);
    }
}

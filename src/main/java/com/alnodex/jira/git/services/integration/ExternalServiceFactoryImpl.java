/*
 * Builds an ExternalApiService for each IntegrationType, and the WebLink that turns a repository's
 * URL into changeset, file, merge-request, branch and view links. buildApi picks a service class
 * from the properties' integration type, and for GitLab and GitHub kinds it fills in the
 * configured endpoint when no origin is set. buildWebLinking picks which repository URL serves as
 * the base. autoGenerateWebLinking then loads the type's template and puts that base in place of
 * the type's path mask. In both builders, types outside the handled cases raise
 * UnsupportedOperationException.
 */
package com.alnodex.jira.git.services.integration;

import com.atlassian.cache.CacheManager;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.exceptions.repository.InvalidTrackedFolderPath;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.integration.aws.AwsApiService;
import com.alnodex.jira.git.services.integration.filespace.FilespaceApiService;
import com.alnodex.jira.git.services.integration.gerrit.GerritApiService;
import com.alnodex.jira.git.services.integration.github.GitHubApiService;
import com.alnodex.jira.git.services.integration.github.GitHubAppApiService;
import com.alnodex.common.integration.GitLabApiPool;
import com.alnodex.jira.git.services.integration.gitlab.GitLabApiService;
import com.alnodex.jira.git.services.integration.microsoft.MicrosoftApiService;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplate;
import com.alnodex.jira.git.services.weblinks.WebLinkTemplateManager;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.JGitUtils;
import com.alnodex.jira.git.utils.ValidationUtil;

import java.security.Security;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ExternalServiceFactoryImpl implements ExternalServiceFactory {
  /**
   * Upper bound for the single GitLabApiPool made in the constructor; every GitLab-kind service
   * this factory builds is handed that same pool.
   */
  private static final int DEFAULT_MAX_POOL_SIZE = 10;

  private final WebLinkTemplateManager webLinkTemplateManager;
  private final IntegrationPropertiesHolder integrationPropertiesHolder;
  private final GlobalSettingsManager globalSettingsManager;
  private final ValidationUtil validationUtil;
  private final CacheManager cacheFactory;
  private final I18nHelper i18nHelper;
  private final GitLabApiPool gitLabApiPool;

  public ExternalServiceFactoryImpl(WebLinkTemplateManager webLinkTemplateManager,
                                    IntegrationPropertiesHolderImpl integrationPropertiesHolder,
                                    GlobalSettingsManager globalSettingsManager,
                                    ValidationUtil validationUtil,
                                    CacheManager cacheFactory,
                                    I18nHelper i18nHelper) {

    this.webLinkTemplateManager = webLinkTemplateManager;
    this.integrationPropertiesHolder = integrationPropertiesHolder;
    this.globalSettingsManager = globalSettingsManager;
    this.validationUtil = validationUtil;
    this.cacheFactory = cacheFactory;
    this.i18nHelper = i18nHelper;
    // One pool per factory instance, so GitLab services built by different factories do not share
    // it.
    this.gitLabApiPool = new GitLabApiPool(DEFAULT_MAX_POOL_SIZE);

    // Registers Bouncy Castle as a JCE provider at the lowest preference. Security.addProvider
    // changes nothing and returns -1 when a provider of that name is already installed, so
    // building several factories adds it only once.
    Security.addProvider(new BouncyCastleProvider());
  }

 /**
  * Creates a new service object on every call; nothing is cached here. props may be changed: for
  * GitLab and GitHub token kinds, a null origin is replaced with the configured endpoint before
  * the service receives props.
  */
 public ExternalApiService buildApi(ExternalServiceProperties props) {
    switch (props.getIntegrationType()) {
      case FILESPACE:
        // A null, empty or whitespace-only origin is rejected for filespace, and the exception
        // carries the raw value, which may be null.
        if (StringUtils.isBlank(props.getOrigin())) {
          throw new InvalidTrackedFolderPath(props.getOrigin());
        }
        return new FilespaceApiService(props.getOrigin(), props.getFolderDepth(), props.getApiFilter(), validationUtil, i18nHelper);

      case GITLAB:
      case GITLAB_SERVER:
      case GITLAB_SERVER_LEGACY:
        // Only null triggers the default endpoint; an empty or blank origin is passed on
        // unchanged.
        if (null == props.getOrigin()) {
          props.setOrigin(getEndpoint(props.getIntegrationType()));
        }
        return new GitLabApiService(props, EncryptedString.NULL, validationUtil, gitLabApiPool, globalSettingsManager);

      case GITHUB:
      case GITHUB_SERVER:
        if (props.getOrigin() == null) {
          props.setOrigin(getEndpoint(props.getIntegrationType()));
        }
        return new GitHubApiService(props, EncryptedString.NULL, cacheFactory, globalSettingsManager, validationUtil, null);

      case GITHUB_APP:
      case GITHUB_APP_SERVER:
        // Passes props through without touching origin, unlike the GitHub token kinds above.
        return new GitHubAppApiService(props.getIntegrationType(), props, cacheFactory);

      case VSTS:
      case AZURE:
      case AZURE_DEVOPS:
      case TFS_SERVER:
        return new MicrosoftApiService(props, validationUtil);

      case AWS:
        return new AwsApiService(props);

      case GERRIT:
        return new GerritApiService(props);

      default:
        throw new UnsupportedOperationException("External service is not supported yet");
    }
  }

  /**
   * Uses this factory's own properties holder and template manager; the static overload below lets
   * callers without a factory instance supply their own.
   */
  public WebLink buildWebLinking(final IntegrationType type,
                                 final ExternalRepository externalRepositoryProps) {
    return buildWebLinking(type, externalRepositoryProps, integrationPropertiesHolder, webLinkTemplateManager);
  }

  /**
   * Chooses the base URL by type. GitLab and GitHub kinds use the clone URI minus its .git suffix,
   * Microsoft kinds use the URI as is, and AWS and Gerrit use the web URL. Filespace yields null,
   * so callers must handle a missing WebLink.
   */
  static public WebLink buildWebLinking(final IntegrationType type,
                                        final ExternalRepository externalRepositoryProps,
                                        final IntegrationPropertiesHolder integrationPropertiesHolder,
                                        final WebLinkTemplateManager webLinkTemplateManager) {
    final String origin = externalRepositoryProps.getUri();
    final String theWebLinkBaseUrl = externalRepositoryProps.getWebUrl();
    switch (type) {
      case FILESPACE:
        // Filespace repositories get no web links; this is the only case that returns null.
        return null;

      case GITLAB:
      case GITLAB_SERVER:
      case GITLAB_SERVER_LEGACY:
      case GITHUB:
      case GITHUB_SERVER:
      case GITHUB_APP:
      case GITHUB_APP_SERVER:
        // cuts ".git" from the API repo url, so it will calculate page url
        return autoGenerateWebLinking(type, JGitUtils.cutGitSuffix(origin), integrationPropertiesHolder, webLinkTemplateManager);

      case VSTS:
      case AZURE:
      case AZURE_DEVOPS:
      case TFS_SERVER:
        // The URI is used unchanged here, with no suffix trimming.
        return autoGenerateWebLinking(type, origin, integrationPropertiesHolder, webLinkTemplateManager);

      case AWS:
        return autoGenerateWebLinking(type, theWebLinkBaseUrl, integrationPropertiesHolder, webLinkTemplateManager);

      case GERRIT:
        WebLink webLink = autoGenerateWebLinking(type, theWebLinkBaseUrl, integrationPropertiesHolder, webLinkTemplateManager);
        // Gerrit branch links also need the project, so the <project> placeholder in the branch
        // format is replaced by the repository's external id. The other formats are not touched,
        // and a null external id leaves the branch format as it was.
        webLink.setBranchLinkFormat(StringUtils.replace(webLink.getBranchLinkFormat(), "<project>", externalRepositoryProps.getExternalId()));
        return webLink;

      default:
        throw new UnsupportedOperationException("External service is not supported yet");
    }
  }

  private static WebLink autoGenerateWebLinking(final IntegrationType type,
                                                final String baseUrl,
                                                final IntegrationPropertiesHolder integrationPropertiesHolder,
                                                final WebLinkTemplateManager webLinkTemplateManager) {
    final String theWebLinkTypeKey = integrationPropertiesHolder.getWebLinkType(type);
    final String pathMask = integrationPropertiesHolder.getWebLinkBaseUrl(type);
    final WebLinkTemplate webLinkTemplate = webLinkTemplateManager.getByType(theWebLinkTypeKey);
    // A missing template cannot be filled, so it is reported with the type key that was looked up.
    if (webLinkTemplate == null)
      throw new OperationException("Can not find a web-link template for type key = " + theWebLinkTypeKey);

    return new WebLink(
            webLinkTemplate.getType(),
            StringUtils.replace(webLinkTemplate.getChangesetFormatHtml(), pathMask, baseUrl),
            StringUtils.replace(webLinkTemplate.getFileAddedFormatHtml(), pathMask, baseUrl),
            StringUtils.replace(webLinkTemplate.getFileModifiedFormatHtml(), pathMask, baseUrl),
            StringUtils.replace(webLinkTemplate.getFileDeletedFormatHtml(), pathMask, baseUrl),
            StringUtils.replace(webLinkTemplate.getMergeRequestFormatHtml(), pathMask, baseUrl),
            StringUtils.replace(webLinkTemplate.getBranchLinkFormatHtml(), pathMask, baseUrl),
            StringUtils.replace(webLinkTemplate.getViewFormatHtml(), pathMask, baseUrl),
            webLinkTemplate.getName(),
            true);
  }

  /**
   * Default API endpoint for a type; buildApi uses it when origin is null.
   */
  public String getEndpoint(IntegrationType service) {
    return integrationPropertiesHolder.getEndpoint(service);
  }

  /**
   * Web-link template key for a type, the same key autoGenerateWebLinking looks up.
   */
  public String getWebLinkType(IntegrationType service) {
    return integrationPropertiesHolder.getWebLinkType(service);
  }
}

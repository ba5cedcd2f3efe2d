/*
 * Loads integration descriptions once, in the constructor, from the /integrations.properties
 * classpath resource, then answers lookups by IntegrationType from that in-memory map. The "types"
 * property holds whitespace-separated prefixes, and each prefix's endpoint, weblinking,
 * weblinking.baseurl, lozenge and key properties become one Integration. Getters look entries up
 * by the enum's toString(), so an entry is found only when a listed prefix normalises to that
 * constant's name.
 */
package com.alnodex.jira.git.services.integration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Simple holder of integration types information.
 * Values are obtained from '/integrations.properties' file in plugin resources
 */
public class IntegrationPropertiesHolderImpl implements IntegrationPropertiesHolder {

    /**
     * Insertion-ordered, so getIntegrations returns entries in the order their prefixes appear in
     * "types". It is assigned before loading, so it is empty rather than null when the resource
     * cannot be read.
     */
    private Map<String, Integration> integrations;

    public IntegrationPropertiesHolderImpl() {
        initIntegrationTypes();
    }

    /**
     * The constructor ignores the return value; on IOException the method returns an empty map and
     * the field keeps the empty map assigned above.
     */
    private Map<String, Integration> initIntegrationTypes() {
        integrations = new LinkedHashMap<>();

        Properties properties = new Properties();
        try (InputStream in = this.getClass().getResourceAsStream("/integrations.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            return Collections.emptyMap();
        }
        String types = properties.getProperty("types");
        String[] typesArg = types.split("\\s+");
        for (String prefix: typesArg) {
            // The map key also turns hyphens into underscores, but the Integration receives only
            // the upper-cased prefix: for "gitlab-server" the key is GITLAB_SERVER and the first
            // Integration argument is GITLAB-SERVER. A repeated prefix replaces the earlier entry.
            String integrationType = prefix.toUpperCase().replace("-", "_");
            String endpoint = properties.getProperty(prefix + ".endpoint");
            String webLinkType = properties.getProperty(prefix + ".weblinking");
            String webLinkBaseUrl = properties.getProperty(prefix + ".weblinking.baseurl");
            String lozenge = properties.getProperty(prefix + ".lozenge");
            String key = properties.getProperty(prefix + ".key");
            integrations.put(integrationType, new Integration(prefix.toUpperCase(), endpoint, webLinkType, webLinkBaseUrl, lozenge, key));
        }
        return integrations;

    }


    @Override
    public String getEndpoint(IntegrationType service) {
        return integrations.get(service.toString()).getEndpoint();
    }


    @Override
    public String getWebLinkType(IntegrationType service) {
        return integrations.get(service.toString()).getWebLinkType();
    }


    @Override
    public String getWebLinkBaseUrl(IntegrationType service) {
        return integrations.get(service.toString()).getWebLinkTypeBaseUrl();
    }

    @Override
    public String getLozenge(IntegrationType integrationType) {
        return integrations.get(integrationType.toString()).getLozenge();
    }

    @Override
    public Collection<Integration> getIntegrations() {
        return integrations.values();
    }


    @Override
    public Collection<Integration> getGitLabIntegrations() {
        return getIntegrations()
                .stream()
                .filter(Integration.FILTER_GITLAB_SERVICES)
                .collect(Collectors.toList());
    }


    @Override
    public Integration getIntegrationTypeInfo(IntegrationType service) {
        return integrations.get(service.toString()).clone();
    }


    /**
     * Enum.valueOf accepts only an exact constant name and throws IllegalArgumentException for any
     * other string.
     */
    @Override
    public IntegrationType getIntegrationType(String integrationType) {
        return IntegrationType.valueOf(integrationType);
    }
}

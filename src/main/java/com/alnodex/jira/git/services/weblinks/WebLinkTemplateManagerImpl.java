package com.alnodex.jira.git.services.weblinks;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in web link templates, read once from '/gitweblinktypes.properties' in the plugin
 * resources. The "types" property lists the type keys in display order; each type has the
 * properties "&lt;type&gt;.name", ".view", ".changeset", ".file.added", ".file.modified",
 * ".file.deleted", ".mergerequest" and ".branch".
 */
public class WebLinkTemplateManagerImpl implements WebLinkTemplateManager {
    private static final Logger log = LoggerFactory.getLogger(WebLinkTemplateManagerImpl.class);
    private static final String RESOURCE = "/gitweblinktypes.properties";

    /**
     * Keyed by type, in the order of the "types" property.
     */
    private final Map<String, WebLinkTemplate> templates = new LinkedHashMap<>();

    public WebLinkTemplateManagerImpl() {
        Properties properties = new Properties();
        try (InputStream in = getClass().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException(RESOURCE + " not found");
            }
            properties.load(in);
        } catch (IOException e) {
            // No templates then: lookups give null and the list is empty.
            log.error("Can't read the web link templates", e);
            return;
        }
        for (String type : properties.getProperty("types", "").trim().split("\\s+")) {
            if (!type.isEmpty()) {
                templates.put(type, new WebLinkTemplate(type, properties.getProperty(type + ".name", type),
                        properties.getProperty(type + ".view"),
                        properties.getProperty(type + ".changeset"),
                        properties.getProperty(type + ".file.added"),
                        properties.getProperty(type + ".file.modified"),
                        properties.getProperty(type + ".file.deleted"),
                        properties.getProperty(type + ".mergerequest"),
                        properties.getProperty(type + ".branch")));
            }
        }
    }

    @Override
    public List<WebLinkTemplate> getWebLinkTemplates() {
        return Collections.unmodifiableList(new ArrayList<>(templates.values()));
    }

    @Override
    public String getNameByType(String type) {
        WebLinkTemplate template = getByType(type);
        return template != null ? template.getName() : null;
    }

    @Override
    public WebLinkTemplate getByType(String type) {
        return type != null ? templates.get(type) : null;
    }
}

/*
 * Test request that passes a null PAT up the chain, so the parent's encrypting setPat sees only
 * null, and then writes the given PAT straight into the protected field unencrypted.
 */
package com.alnodex.jira.git.rest.integration;

import com.alnodex.jira.git.services.integration.IntegrationType;

/**
 * Use only for tests; the PAT is stored as given, without encryption
 */
public class IntegrationRequestForTests extends IntegrationRestRequest {

    public IntegrationRequestForTests(IntegrationType type, String origin,
                                      String pat) {
        this(type, origin, pat, null);
    }

    public IntegrationRequestForTests(IntegrationType type, String origin,
                                      String pat, String displayName) {
        super(type, origin, null, displayName);
        this.pat = pat;
    }
}

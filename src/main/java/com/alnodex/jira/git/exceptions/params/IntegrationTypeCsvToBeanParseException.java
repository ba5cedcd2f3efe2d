/*
 * CSV-to-bean parse failure for an unknown integration type; it passes null to the parent and
 * builds the localized message from the rejected value instead.
 */
package com.alnodex.jira.git.exceptions.params;

import com.alnodex.jira.git.services.csv.CsvToBeanParseException;

public class IntegrationTypeCsvToBeanParseException extends CsvToBeanParseException {

    private final String wrongIntegrationType;

    public IntegrationTypeCsvToBeanParseException(final String wrongIntegrationType) {
        super(null);
        this.wrongIntegrationType = wrongIntegrationType;
    }

    @Override
    public String getMessage() {
        return getText("git.import.error.integration-type.wrong-value", wrongIntegrationType);
    }

}

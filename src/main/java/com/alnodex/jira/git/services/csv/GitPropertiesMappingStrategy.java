/*
 * Positional mapping strategy for GProperties: columns are matched by index, not by header name,
 * so column 0 sets id, column 1 sets realRoot, and so on in the order of the builder calls. The
 * header row is read and discarded. Each row gets a new GitProperties, and each column index is
 * looked up in a prebuilt table of PropertyDescriptors.
 */
package com.alnodex.jira.git.services.csv;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.bean.MappingStrategy;

import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitProperties;
import com.alnodex.jira.git.services.props.ImportedGitProperties;
import com.google.common.collect.ImmutableMap;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Map;

public class GitPropertiesMappingStrategy implements MappingStrategy<GProperties> {
	/**
	 * Order here is the CSV column order: inserting or moving an entry shifts every later column.
	 * Each name is resolved against the given class when the field is initialised, so a name
	 * without matching accessors throws IntrospectionException; that is why the constructor
	 * declares it.
	 */
	Map<Integer, PropertyDescriptor> properties = new Builder()
			.put("id", GProperties.class)
			.put("realRoot", GProperties.class)
			.put("absoluteRoot", GProperties.class)
			.put("origin", GProperties.class)
			.put("groupName", GProperties.class)
			.put("displayName", GProperties.class)
			.put("enableFetches", GProperties.class)
			.put("revisionIndexing", GProperties.class)
			.put("mainBranch", GProperties.class)
			.put("username", GProperties.class)
			.put("password", ImportedGitProperties.class)
			.put("pat", ImportedGitProperties.class)
			.put("gitViewerEnabled", GProperties.class)
			.put("projectMapping", ImportedGitProperties.class)
			.put("smartCommitsEnabled", GProperties.class)
			.put("sendCommitEmails", GProperties.class)
			.put("maxMinsToCommitEmail", GProperties.class)
			.put("changesetFormat", GProperties.class)
			.put("fileAddedFormat", GProperties.class)
			.put("fileModifiedFormat", GProperties.class)
			.put("fileDeletedFormat", GProperties.class)
			.put("disabled", GProperties.class)
			.put("hosted", GProperties.class)
			.put("tagsFilter", GProperties.class)
			.put("prHideFilter", GProperties.class)
			.put("requireUserPat", GProperties.class)
			.put("integrationType", ImportedGitProperties.class, "getIntegrationTypeFromCsv", "setIntegrationTypeToCsv")
			.put("trackedFolderId", GProperties.class)
			.put("folderDepth", GProperties.class)
			.put("delete", ImportedGitProperties.class)
			.put("sshKeyId", GProperties.class)
			.put("sourcesDiffViewEnabled", GProperties.class)
			.put("apiPath", GProperties.class)
			.put("apiFilter", GProperties.class)
			.put("tfsCollection", GProperties.class)
			.put("awsRegion", GProperties.class)
			.put("sslVerify", ImportedGitProperties.class)
			.put("refSpecNotes", ImportedGitProperties.class)
			.put("refSpecChanges", ImportedGitProperties.class)
			.put("refSpecCustom", ImportedGitProperties.class)
			.put("trustFolderStat", GProperties.class)
			.put("webLinkType", ImportedGitProperties.class)
			.put("viewFormat", ImportedGitProperties.class)
			.put("mergeRequestFormat", ImportedGitProperties.class)
			.put("branchLinkFormat", ImportedGitProperties.class)
			.put("githubAppId", ImportedGitProperties.class)
			.put("githubAppOrg", ImportedGitProperties.class)
			.put("githubAppName", ImportedGitProperties.class)
			.put("githubAppSlug", ImportedGitProperties.class)
			.put("githubAppSecret", ImportedGitProperties.class)
			.put("githubAppHtmlUrl", ImportedGitProperties.class)
			.put("githubAppPem", ImportedGitProperties.class)
			.put("githubAppWebhookSecret", ImportedGitProperties.class)
			.put("githubAppClientId", ImportedGitProperties.class)
			.put("githubAppClientSecret", ImportedGitProperties.class)
			.put("githubAppInstallationId", ImportedGitProperties.class)
			.put("githubAppSuspended", ImportedGitProperties.class)
			.build();
	public GitPropertiesMappingStrategy() throws IntrospectionException {
	}

	@Override
	public PropertyDescriptor findDescriptor(int i) throws IntrospectionException {
		return properties.get(i);
	}

	@Override
	public GProperties createBean() throws InstantiationException, IllegalAccessException {
		return new GitProperties();
	}

	/**
	 * Consumes exactly one row so that parsing starts at the first data row; the column names in
	 * it are never compared with the descriptor order.
	 */
	@Override
	public void captureHeader(CSVReader csvReader) throws IOException {
		//ignore header
		csvReader.readNext();
	}

	/**
	 * Gives each put call the next integer key, starting at 0, so a call's position becomes its
	 * column index.
	 */
	private static class Builder {
		ImmutableMap.Builder<Integer, PropertyDescriptor> builder = ImmutableMap.builder();
		int counter;
		public Builder put(String name, Class beanClass) throws IntrospectionException {
			builder.put(counter, new PropertyDescriptor(name, beanClass));
			counter++;
			return this;
		}

		public Builder put(String name, Class beanClass, String readMethodName, String writeMethodName) throws IntrospectionException {
			builder.put(counter, new PropertyDescriptor(name, beanClass, readMethodName, writeMethodName));
			counter++;
			return this;
		}

		/**
		 * The counter never repeats, so the builder never sees duplicate keys; a repeated property
		 * name would map two columns to the same property.
		 */
		public ImmutableMap<Integer, PropertyDescriptor> build() {
			return builder.build();
		}
	}
}

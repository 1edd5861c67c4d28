/*
 * Collects the features configured on each site of the current local install configuration, keyed
 * by their labels, and answers follow-up queries by label. getInstalledFeatures must run first,
 * because it fills the shared featuresMap that getIncludedFeatures and getPluginEntry read from.
 * getIncludedFeatures adds each feature it resolves to the same map, so that feature's own
 * children and plug-ins can be queried next. Labels are the keys, so features sharing a label keep
 * only the last one stored.
 */
package com.ibm.pvc.platform.manager.core.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.SiteManager;

public class Features {
	/**
	 * Maps a feature label to its IFeature; a later put under the same label replaces the earlier
	 * entry.
	 */
	private Map featuresMap = new HashMap();

	private String[] features = null;

	private IInstallConfiguration configuration;

	private IConfiguredSite[] sites;
	
	public Features() {
	}

	// Get information on features
	public String[] getInstalledFeatures() throws CoreException {

		configuration = SiteManager.getLocalSite().getCurrentConfiguration();

		sites = configuration.getConfiguredSites();

		for (int i = 0; i < sites.length; i++) {

			IFeatureReference[] featureRef = sites[i].getConfiguredFeatures();

			for (int j = 0; j < featureRef.length; j++) {
				IProgressMonitor monitor = null;
				String featureName = featureRef[j].getFeature(monitor)
						.getLabel();
				IFeature feature = featureRef[j].getFeature(monitor);
				IIncludedFeatureReference[] includedFeatureRef = feature
						.getIncludedFeatureReferences();
				featuresMap.put(featureName, feature);
			}
		}
		Set featureKeys = featuresMap.keySet();
		// Array order follows HashMap key iteration, not site or configuration order.
		features = (String[]) featureKeys.toArray(new String[featureKeys
				.size()]);
		return features;
	}

	/**
	 * featureName must already be a key stored by getInstalledFeatures or an earlier
	 * getIncludedFeatures call. Returns null rather than an empty array when the feature includes
	 * nothing.
	 */
	public String[] getIncludedFeatures(String featureName)
			throws CoreException {
		IFeature featureRef = (IFeature) featuresMap.get(featureName);

		IIncludedFeatureReference[] incFeatureRef = featureRef
				.getIncludedFeatureReferences();

		String[] finalArray = null;
		if (incFeatureRef.length > 0) {
			String[] incFeatureNames = new String[incFeatureRef.length];

			for (int i = 0; i < incFeatureRef.length; i++) {
				IProgressMonitor monitor = null;
				String incFeatureName = incFeatureRef[i].getFeature(monitor)
						.getLabel();
				IFeature incFeature = incFeatureRef[i].getFeature(monitor);
				featuresMap.put(incFeatureName, incFeature);

				incFeatureNames[i] = incFeatureName;
			}
			finalArray = incFeatureNames;

		}
		return finalArray;
	}

	public String[] getPluginEntry(String featureName) {
		String[] finalPluginArray = null;
		IFeature featureRef = (IFeature) featuresMap.get(featureName);
		// Each plug-in entry's identifier is passed through Bundles.getPluginName, so the result
		// holds one name per entry, in entry order.
		IPluginEntry[] pluginEntryArray = featureRef.getPluginEntries();
		finalPluginArray = new String[pluginEntryArray.length];

		for (int i = 0; i < pluginEntryArray.length; i++) {
			String plugins = pluginEntryArray[i].getVersionedIdentifier()
					.getIdentifier();
			finalPluginArray[i] = Bundles.getPluginName(plugins);
		}
		return finalPluginArray;
	}
}

/*
 * Builds features with value 1.0 from the strings returned by the inherited stackDepRels helper.
 * Each feature is keyed by this extractor, the position and the string. Repeated locations produce
 * equal features that the HashSet stores once.
 */
package parser.features;

import java.util.HashSet;
import java.util.Set;

import parser.Parser;
import parser.ParserFeatureExtractor;
import parser.ParserFeatures;

import galtedor.util.classify.Feature;

public class StackDepRelFeature extends ParserFeatureExtractor {

	private static final long serialVersionUID = -5585728163206838508L;
	
	int[] locations;
	
	public StackDepRelFeature(int[] locations) {
		this.locations = locations;
	}

	@Override
	public Set<Feature.FeatureValue<ParserFeatures.ParserFeature>> extract(Parser instance) {
		HashSet<Feature.FeatureValue<ParserFeatures.ParserFeature>> results = new HashSet<Feature.FeatureValue<ParserFeatures.ParserFeature>>();
		String[] srels = stackDepRels(instance);
		// A negative first entry in locations means every position, regardless of later entries.
		if (locations.length > 0 && locations[0] < 0) {
			for (int i = 0; i < srels.length; i++)
				results.add(new Feature.FeatureValue<ParserFeatures.ParserFeature>(new ParserFeatures.ParserFeature(this, i, srels[i]), 1.0));
			return results;
		}
		// Each listed location must be in bounds and hold a non-null string to give a feature.
		for (int location : locations)
			if (location >= 0 && location < srels.length && srels[location] != null)
				results.add(new Feature.FeatureValue<ParserFeatures.ParserFeature>(new ParserFeatures.ParserFeature(this, location, srels[location]), 1.0));
		return results;
	}

}

/*
 * Turns the strings from the inherited inputLChildDepRels helper into binary features with value
 * 1.0. Each feature is keyed by this extractor, the position and the string itself. Equal features
 * collapse in the HashSet.
 */
package parser.features;

import java.util.HashSet;
import java.util.Set;

import parser.Parser;
import parser.ParserFeatureExtractor;
import parser.ParserFeatures;

import galtedor.util.classify.Feature;

public class InputLChildDepRelFeature extends ParserFeatureExtractor {

	private static final long serialVersionUID = -2406220416246360795L;
	
	int[] locations;
	
	public InputLChildDepRelFeature(int[] locations) {
		this.locations = locations;
	}

	@Override
	public Set<Feature.FeatureValue<ParserFeatures.ParserFeature>> extract(Parser instance) {
		HashSet<Feature.FeatureValue<ParserFeatures.ParserFeature>> results = new HashSet<Feature.FeatureValue<ParserFeatures.ParserFeature>>();
		String[] lrels = inputLChildDepRels(instance);
		// A negative first location selects every position of the array, and the other listed
		// locations are ignored.
		if (locations.length > 0 && locations[0] < 0) {
			for (int i = 0; i < lrels.length; i++)
				results.add(new Feature.FeatureValue<ParserFeatures.ParserFeature>(new ParserFeatures.ParserFeature(this, i, lrels[i]), 1.0));
			return results;
		}
		// Otherwise a listed location counts only if it is in range and its entry is non-null.
		for (int location : locations)
			if (location >= 0 && location < lrels.length && lrels[location] != null)
				results.add(new Feature.FeatureValue<ParserFeatures.ParserFeature>(new ParserFeatures.ParserFeature(this, location, lrels[location]), 1.0));
		return results;
	}

}

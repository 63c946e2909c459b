/*
 * Builds features with value 1.0 from the tags returned by the inherited stackTags helper. Each
 * feature is keyed by this extractor, the position and the tag. Equal features from repeated
 * locations are kept once by the HashSet.
 */
package parser.features;

import java.util.HashSet;
import java.util.Set;

import parser.Parser;
import parser.ParserFeatureExtractor;
import parser.ParserFeatures;

import galtedor.util.classify.Feature;

public class StackTagFeature extends ParserFeatureExtractor {

	private static final long serialVersionUID = 1345880491535527530L;
	
	int[] locations;
	
	public StackTagFeature(int[] locations) {
		this.locations = locations;
	}

	@Override
	public Set<Feature.FeatureValue<ParserFeatures.ParserFeature>> extract(Parser instance) {
		HashSet<Feature.FeatureValue<ParserFeatures.ParserFeature>> results = new HashSet<Feature.FeatureValue<ParserFeatures.ParserFeature>>();
		String[] tags = stackTags(instance);
		// A negative first location covers all positions, skipping null tags, and the remaining
		// locations are ignored.
		if (locations.length > 0 && locations[0] < 0) {
			for (int i = 0; i < tags.length; i++)
				if (tags[i] != null) results.add(new Feature.FeatureValue<ParserFeatures.ParserFeature>(new ParserFeatures.ParserFeature(this, i, tags[i]), 1.0));
			return results;
		}
		// Otherwise each listed location must be in range and hold a non-null tag.
		for (int location : locations)
			if (location >= 0 && location < tags.length && tags[location] != null)
				results.add(new Feature.FeatureValue<ParserFeatures.ParserFeature>(new ParserFeatures.ParserFeature(this, location, tags[location]), 1.0));
		return results;
	}

}

/*
 * Builds features with value 1.0 from the forms returned by the inherited stackForms helper. Each
 * form is passed through the shared TokenInterner, so infrequent forms share one placeholder
 * feature at a given position. The HashSet removes duplicates.
 */
package parser.features;

import java.util.HashSet;
import java.util.Set;

import parser.Parser;
import parser.ParserFeatureExtractor;
import parser.ParserFeatures;
import parser.TokenInterner;

import galtedor.util.classify.Feature;

public class StackFormFeature extends ParserFeatureExtractor {

	private static final long serialVersionUID = 822754568574665594L;

	int[] locations;
	TokenInterner interner;
	
	public StackFormFeature(int[] locations, TokenInterner interner) {
		this.locations = locations;
		this.interner = interner;
	}

	@Override
	public Set<Feature.FeatureValue<ParserFeatures.ParserFeature>> extract(Parser instance) {
		HashSet<Feature.FeatureValue<ParserFeatures.ParserFeature>> results = new HashSet<Feature.FeatureValue<ParserFeatures.ParserFeature>>();
		String[] forms = stackForms(instance);
		// A negative first location scans the whole array, skipping null entries, and ignores the
		// other locations.
		if (locations.length > 0 && locations[0] < 0) {
			for (int i = 0; i < forms.length; i++)
				if (forms[i] != null) results.add(new Feature.FeatureValue<ParserFeatures.ParserFeature>(new ParserFeatures.ParserFeature(this, i, interner.intern(forms[i])), 1.0));
			return results;
		}
		// Otherwise only in-range listed locations with a non-null form are used; a location of -1
		// later in the array is skipped here.
		for (int location : locations)
			if (location >= 0 && location < forms.length && forms[location] != null)
				results.add(new Feature.FeatureValue<ParserFeatures.ParserFeature>(new ParserFeatures.ParserFeature(this, location, interner.intern(forms[location])), 1.0));
		return results;
	}

}

/*
 * Assigns integer indices to parser features and maps indices back to features. A feature is keyed
 * by its position, the extractor object that produced it and its string identifier.
 * ParserFeatureIndex resolves a feature through three levels (position list, extractor identity
 * map, identifier hash map) and keeps an insertion-ordered list for the reverse direction.
 * ParserFeature is the key stored on both sides.
 */
package parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import galtedor.util.Index;
import galtedor.util.classify.Feature;

public class ParserFeatures {

	public static class ParserFeatureIndex extends Index<ParserFeature> {

		private static final long serialVersionUID = 9202844434680102134L;

		/**
		 * Indexed by feature location, with slots left null until a feature at that location is
		 * indexed; the middle map compares extractors by reference, matching ParserFeature.equals.
		 */
		ArrayList<IdentityHashMap<Feature.FeatureExtractor<ParserFeature, Parser>, HashMap<String, Integer>>> featureToIndex = new ArrayList<IdentityHashMap<Feature.FeatureExtractor<ParserFeature, Parser>, HashMap<String, Integer>>>();
		ArrayList<ParserFeature> indexToFeature = new ArrayList<ParserFeature>();

		@Override
		public int index(ParserFeature f) {
			// Pads with nulls so the get and set below stay in bounds: a location of 7 on an empty
			// list adds eight slots.
			while (featureToIndex.size() <= f.location)
				featureToIndex.add(null);
			IdentityHashMap<Feature.FeatureExtractor<ParserFeature, Parser>, HashMap<String, Integer>> sourceMap = featureToIndex.get(f.location);
			if (sourceMap == null) {
				sourceMap = new IdentityHashMap<Feature.FeatureExtractor<ParserFeature, Parser>, HashMap<String, Integer>>();
				featureToIndex.set(f.location, sourceMap);
			}
			HashMap<String, Integer> identifierIndex = sourceMap.get(f.source);
			if (identifierIndex == null) {
				identifierIndex = new HashMap<String, Integer>();
				sourceMap.put(f.source, identifierIndex);
			}
			if (!identifierIndex.containsKey(f.identifier)) {
				// A new index is the list position plus the inherited offset, so with an offset of
				// 5 the first feature gets 5 and the second gets 6.
				int i = indexToFeature.size() + offset;
				indexToFeature.add(f);
				identifierIndex.put(f.identifier, i);
				return i;
			} else {
				return identifierIndex.get(f.identifier);
			}
		}

		@Override
		public int lookup(ParserFeature f) {
			// Read-only counterpart of index: any missing level returns -1, and nothing is
			// created.
			if (featureToIndex.size() <= f.location)
				return -1;
			IdentityHashMap<Feature.FeatureExtractor<ParserFeature, Parser>, HashMap<String, Integer>> sourceMap = featureToIndex.get(f.location);
			if (sourceMap == null)
				return -1;
			HashMap<String, Integer> identifierIndex = sourceMap.get(f.source);
			if (identifierIndex == null)
				return -1;
			if (!identifierIndex.containsKey(f.identifier))
				return -1;
			return identifierIndex.get(f.identifier);
		}

		@Override
		public ParserFeature lookup(int i) {
			// Subtracts the offset; indices below it or past the end give null.
			if (i < offset || indexToFeature.size() <= i - offset)
				return null;
			return indexToFeature.get(i - offset);
		}

		@Override
		public int size() {
			// Counts stored features only; the offset is not added.
			return indexToFeature.size();
		}
		
	}

	public static class ParserFeature implements Feature {

		private static final long serialVersionUID = -1803648226281312640L;
		private FeatureExtractor<ParserFeature, Parser> source;
		private int location;
		private String identifier;

		public ParserFeature(FeatureExtractor<ParserFeature, Parser> source, int location, final String identifier) {
			this.source = source;
			this.location = location;
			this.identifier = identifier;
		}

		@Override
		public String toString() {
			return new StringBuilder().append(source.getClass().getName()).append(": ").append(location).append(", ").append(identifier).toString();
		}

		@Override
		public int hashCode() {
			return source.hashCode() + 31 * location + identifier.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ParserFeature) {
				ParserFeature f = (ParserFeature) o;
				// The extractor is compared by reference and the identifier by value.
				if (f.source == source && f.location == location && f.identifier.equals(identifier))
					return true;
			}
			return false;
		}

	}

}

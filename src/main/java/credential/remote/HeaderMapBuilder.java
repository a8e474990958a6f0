/*
 * Each build call returns a new, empty map that keeps insertion order, so headers stay in the
 * order they are added.
 */
package credential.remote;

import credential.analytics.report.param.MapBuilder;

import java.util.LinkedHashMap;

public class HeaderMapBuilder implements MapBuilder {
    @Override
    public LinkedHashMap<String, String> build() {
        return new LinkedHashMap<String, String>();
    }
}

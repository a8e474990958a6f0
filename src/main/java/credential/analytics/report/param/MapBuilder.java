package credential.analytics.report.param;

import java.util.Map;

/**
 * Builds the parameter map of an analytics event.
 */
public interface MapBuilder {
    Map<String, String> build();
}

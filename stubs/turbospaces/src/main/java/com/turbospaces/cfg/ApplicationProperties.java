// Stand-in for the vendor's com.turbospaces.cfg.ApplicationProperties (not served by any registry):
// the typed application settings over one ApplicationConfig.
package com.turbospaces.cfg;

public class ApplicationProperties {
    private final ApplicationConfig cfg;

    public ApplicationProperties(ApplicationConfig cfg) {
        this.cfg = cfg;
    }

    public ApplicationConfig cfg() {
        return cfg;
    }
}

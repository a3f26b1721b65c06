// Stand-in for the vendor's com.turbospaces.cfg.ApplicationConfig (not served by any registry):
// the application's settable archaius configuration.
package com.turbospaces.cfg;

import com.netflix.archaius.config.DefaultSettableConfig;

public class ApplicationConfig extends DefaultSettableConfig {
}

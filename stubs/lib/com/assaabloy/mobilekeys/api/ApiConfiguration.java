// Stand-in for the door-access SDK (com.assaabloy.mobilekeys.api, not served by any registry), written from the
// app's calls. A plain stand-in, not a rebuild.
package com.assaabloy.mobilekeys.api;

/** The app's identity for the SDK; the stand-in has no server to show it to, so it keeps none of it. */
public final class ApiConfiguration {
    private ApiConfiguration() {
    }

    public static final class Builder {
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setApplicationDescription(String applicationDescription) {
            return this;
        }

        public ApiConfiguration build() {
            return new ApiConfiguration();
        }
    }
}

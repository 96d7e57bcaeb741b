/*
 * Stand-in for the Intercom Android SDK (io.intercom.android.sdk), written from the app's callers
 * (intercom/IntercomUtils, MainActivity, MainActivityFragment, EquiTraceFirebaseMessagingService).
 * The served 14.0.0 needs Compose/Kotlin AARs whose resources Debian's aapt cannot link. This
 * stand-in keeps the session state locally and talks to no server.
 */
package io.intercom.android.sdk;

/**
 * A company (here the farm) the user belongs to.
 */
public class Company {
    private final String companyId;
    private final String name;

    private Company(Builder builder) {
        this.companyId = builder.companyId;
        this.name = builder.name;
    }

    String getCompanyId() {
        return companyId;
    }

    String getName() {
        return name;
    }

    public static class Builder {
        private String companyId;
        private String name;

        public Builder withCompanyId(String companyId) {
            this.companyId = companyId;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Company build() {
            return new Company(this);
        }
    }
}

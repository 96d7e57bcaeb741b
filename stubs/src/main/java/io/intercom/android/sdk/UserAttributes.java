/*
 * Stand-in for the Intercom Android SDK (io.intercom.android.sdk), written from the app's callers
 * (intercom/IntercomUtils, MainActivity, MainActivityFragment, EquiTraceFirebaseMessagingService).
 * The served 14.0.0 needs Compose/Kotlin AARs whose resources Debian's aapt cannot link. This
 * stand-in keeps the session state locally and talks to no server.
 */
package io.intercom.android.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Facts about the user: id, name, email, custom attributes and companies. Only the ones given are
 * carried, so an update changes just those.
 */
public class UserAttributes {
    private final Map<String, Object> attributes;
    private final Map<String, Object> customAttributes;
    private final List<Company> companies;

    private UserAttributes(Builder builder) {
        attributes = Collections.unmodifiableMap(new LinkedHashMap<>(builder.attributes));
        customAttributes = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customAttributes));
        companies = Collections.unmodifiableList(new ArrayList<>(builder.companies));
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    List<Company> getCompanies() {
        return companies;
    }

    /**
     * The user id given, or null.
     */
    String getUserId() {
        Object id = attributes.get("user_id");
        return id == null ? null : id.toString();
    }

    public static class Builder {
        private final Map<String, Object> attributes = new LinkedHashMap<>();
        private final Map<String, Object> customAttributes = new LinkedHashMap<>();
        private final List<Company> companies = new ArrayList<>();

        public Builder withUserId(String userId) {
            attributes.put("user_id", userId);
            return this;
        }

        public Builder withName(String name) {
            attributes.put("name", name);
            return this;
        }

        public Builder withEmail(String email) {
            attributes.put("email", email);
            return this;
        }

        public Builder withCompany(Company company) {
            if (company != null) {
                companies.add(company);
            }
            return this;
        }

        public Builder withCustomAttribute(String key, Object value) {
            if (key != null) {
                customAttributes.put(key, value);
            }
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }
}

/*
 * Parses and checks a five-part API key split on "g": version, application key, server type,
 * profile id and an Adler-32 checksum. isValid checks the parts in order and stores the parsed
 * profile and server type in fields. apply then reads those fields to switch the configuration
 * into beta mode, so apply only acts after isValid has run.
 */
package com.quatadex.android.config.key;

import android.text.TextUtils;

import com.quatadex.android.QuataDex;
import com.quatadex.android.config.Configuration;
import com.quatadex.android.log.LibLog;

public class ApplicationKeyV1 extends ApplicationKey {

    /**
     * Long.toHexString writes the checksum in lowercase hex, which never contains "g", so the
     * separator can never split the checksum part.
     */
    final String NEW_KEYS_SEPARATOR = "g";

    /**
     * Both stay UNKNOWN until isValid parses them; isValid overwrites them even when a later check
     * fails.
     */
    ServerType serverType = ServerType.UNKNOWN;
    ProfileId profileId = ProfileId.UNKNOWN;

    public ApplicationKeyV1(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void apply() {
        // Only the BETA profile changes anything, and the server URL is overridden only when the
        // key is also SAAS; on-premise beta keys keep the URL they were given.
        if (profileId == ProfileId.BETA) {
            if (serverType == ServerType.SAAS) {
                this.configuration.serverURL = "http://beta.sdk-vendor.example";
            }
            this.configuration.betaEnabled = true;
            this.configuration.mode = QuataDex.Mode.QA;
        }
    }

    @Override
    public boolean isValid() {
        // apiKey exists
        if (TextUtils.isEmpty(configuration.apiKey)) {
            return false;
        }
        // check version
        if (extractVersion() != 1) {
            return false;
        }
        // check profile id
        profileId = extractProfileId();
        if (profileId == ProfileId.UNKNOWN) {
            return false;
        }
        // check server type
        serverType = extractServerType();
        if (serverType == ServerType.UNKNOWN) {
            return false;
        }
        // make sure setServerUrl was called for on-premise
        if (serverType == ServerType.ON_PREMISE && "http://ent.pre.sdk-vendor.example".equals(configuration.serverURL)) {
            LibLog.e("QuataDex", "ON_PREMISE key type requires setting server url");
            return false;
        }
        // validate checksum
        String checksum = extractChecksum();
        return validateChecksum(configuration.apiKey, checksum);
    }

    boolean validateChecksum(String apiKey, String checksum) {
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(checksum)) {
            return false;
        }

        // Removes the checksum text from the whole key, so the separator before it stays in the
        // hashed string: for "1gKg0g2g<c>" the hash covers "1gKg0g2g".
        String applicationKey = apiKey.replace(checksum, "");
        String checksum2 = ApplicationKey.checksumAdler32(applicationKey);
        return checksum.equals(checksum2);
    }

    /**
     * Return this key split into its parts
     */
    public String[] split() {
        if (configuration.apiKey == null) {
            return new String[0];
        }

        // String.split drops trailing empty strings, so a key that ends in "g" with no checksum
        // yields four parts and fails every extractor's length check.
        return configuration.apiKey.split(NEW_KEYS_SEPARATOR);
    }

    /**
     * 0 = [version]
     * 1 = [APPLICATION_KEY]
     * 2 = [SERVER_TYPE]
     * 3 = [PROFILE_ID]
     * 4 = [ADLER32_CHECKSUM]
     */
    int extractVersion() {
        // Any count other than five, such as an application key that itself contains "g", makes
        // every extractor return its failure value; here -1 never equals the required version 1.
        String[] parts = split();
        if (parts.length != 5) {
            return -1;
        }

        try {
            return Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    String extractAppKey() {
        String[] parts = split();
        if (parts.length != 5) {
            return null;
        }

        return parts[1];
    }

    ServerType extractServerType() {
        String[] parts = split();
        if (parts.length != 5) {
            return ServerType.UNKNOWN;
        }

        return ServerType.fromString(parts[2]);
    }

    ProfileId extractProfileId() {
        String[] parts = split();
        if (parts.length != 5) {
            return ProfileId.UNKNOWN;
        }

        return ProfileId.fromString(parts[3]);
    }

    String extractChecksum() {
        String[] parts = split();
        if (parts.length != 5) {
            return null;
        }

        return parts[4];
    }
}

/*
 * Declares the fluent steps for assembling a Configuration, implemented by Configuration.Builder.
 * Each with* call stores one option and returns the builder so calls can chain, and build ends the
 * chain and returns the finished object.
 */
package com.quatadex.android.config;

import com.quatadex.android.QuataDex;

/**
 * Options that are never set keep the defaults of Configuration's fields. Calling a setter twice
 * keeps the last value, and both withAPIKey overloads write the same field, so whichever runs last
 * decides the key. Because every with* method returns IBuilder, build can be called at the end of
 * any chain.
 */
public interface IBuilder {
    /**
     * Method to be called in the last part of the configuration of the
     * QuataDex instance
     *
     * @return Fully configured instance
     */
    Configuration build();

    /**
     * Builder method to set the withUTest field
     *
     * @param enabled flag to make UTEST optional (default: true)
     * @return {@link IBuilder}
     */
    public IBuilder withUTestEnabled(boolean enabled);

    /**
     * Builder method to set the API Key of your app
     *
     * @param key API Key
     * @return {@link IBuilder}
     */
    public IBuilder withAPIKey(String key);

    /**
     * Builder method to set the API Key of your app
     *
     * @param id API Key using string resource id
     * @return {@link IBuilder}
     */
    public IBuilder withAPIKey(int id);

    /**
     * Builder method to set the mode (See {@link QuataDex.Mode} for details).
     * <b>QA</b> by default
     *
     * @param mode The desired operation mode
     * @return {@link IBuilder}
     */
    public IBuilder withMode(QuataDex.Mode mode);

    /**
     * Builder method to publish automatically on shake event or not.
     * Default is <b>enabled</b>
     *
     * @param enabled whether to report on shake
     * @return {@link IBuilder}
     */
    public IBuilder withReportOnShakeEnabled(boolean enabled);

    /**
     * Builder method to set a default user for this QuataDex instance.
     *
     * @param user the login username
     * @return {@link IBuilder}
     */
    public IBuilder withDefaultUser(String user);

    /**
     * Builder method to set a custom server url
     *
     * @param url the server url
     * @return {@link IBuilder}
     */
    public IBuilder withServerURL(String url);

    /**
     * Builder method to set a custom Device ID
     *
     * @param deviceID the unique device Identifier
     * @return {@link IBuilder}
     */
    public IBuilder withDeviceID(String deviceID);

    /**
     * Builder method to set the close option
     *
     * @param closeOption whether the close option is enabled
     * @return {@link IBuilder}
     */
    public IBuilder withCloseOption(boolean closeOption);
}

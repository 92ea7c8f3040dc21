/*
 * Accepts any non-empty apiKey as it is; isValid needs a non-null configuration, and apply leaves
 * the configuration unchanged.
 */
package com.quatadex.android.config.key;

import android.text.TextUtils;

import com.quatadex.android.config.Configuration;

public class ApplicationKeyStandard extends ApplicationKey {

    ApplicationKeyStandard(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void apply() {
        return;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(configuration.apiKey);
    }
}

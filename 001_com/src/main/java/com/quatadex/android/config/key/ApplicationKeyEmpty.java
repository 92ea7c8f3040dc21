/*
 * Fallback key that newInstance returns when no other format validates; it never validates, and
 * apply changes nothing.
 */
package com.quatadex.android.config.key;

public class ApplicationKeyEmpty extends ApplicationKey {

    ApplicationKeyEmpty() {
        super(null);
    }

    @Override
    public void apply() {
        return;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}

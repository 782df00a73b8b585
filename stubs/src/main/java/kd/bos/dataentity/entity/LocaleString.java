// Stand-in for the platform's multi-language text (locale id -> text)
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String get(String localeId) {
        return super.get(localeId);
    }

    /** The text in the current language, else any text there is. */
    @Override
    public String getLocaleValue() {
        String value = super.get(Lang.get().name());
        return value != null ? value : values().stream().filter(v -> v != null).findFirst().orElse(null);
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}

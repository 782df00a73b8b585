// Stand-in for the platform's multi-language text interface
package kd.bos.dataentity.entity;

import java.util.Collection;

public interface ILocaleString {

    String get(String localeId);

    Collection<String> values();

    String getLocaleValue();
}

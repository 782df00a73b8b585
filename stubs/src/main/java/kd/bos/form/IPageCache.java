// Stand-in for the platform's page cache: string values kept for one page
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    /** A null value removes the key. */
    void put(String key, String value);

    void remove(String key);
}

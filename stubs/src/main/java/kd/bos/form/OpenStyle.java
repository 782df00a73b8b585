// Stand-in for the platform's open style of a shown form; every form opens in the one host, so the style changes nothing
package kd.bos.form;

public class OpenStyle {

    public void setShowType(ShowType showType) {
    }
}

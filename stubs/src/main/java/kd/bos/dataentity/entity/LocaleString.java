// Stand-in of the host platform (not the real host): only what the project calls.
// The current language is zh_CN: getLocaleValue/setLocaleValue read and write the zh_CN text.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String zhCN = "";
    private String zhTW = "";

    public void setLocaleValue(String v) {
        zhCN = v == null ? "" : v;
    }

    @Override
    public String getLocaleValue() {
        return zhCN;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return zhCN;
    }

    @Override
    public void setLocaleValue_zh_CN(String v) {
        setLocaleValue(v);
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return zhTW;
    }

    @Override
    public void setLocaleValue_zh_TW(String v) {
        zhTW = v == null ? "" : v;
    }

    @Override
    public String toString() {
        return zhCN;
    }
}

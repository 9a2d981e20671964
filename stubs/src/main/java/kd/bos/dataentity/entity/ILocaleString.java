// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String v);

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_TW(String v);
}

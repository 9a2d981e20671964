// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public void setShowType(ShowType type) {
        this.showType = type;
    }
}

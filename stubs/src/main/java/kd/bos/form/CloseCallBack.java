// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.form;

public class CloseCallBack {
    private final String actionId;

    public CloseCallBack(String pluginClassName, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}

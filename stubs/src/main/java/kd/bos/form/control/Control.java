// Stand-in of the host platform (not the real host): only what the project calls.
// A control of a form view; what it shows is recorded by the view.
package kd.bos.form.control;

import stub.host.FormView;

public class Control {
    protected final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}

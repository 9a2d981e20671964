// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.form.control;

import stub.host.FormView;

public class Label extends Control {
    public Label(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        view.record("label " + key + ": " + text);
    }
}

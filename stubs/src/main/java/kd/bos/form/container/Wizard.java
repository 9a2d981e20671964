// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import stub.host.FormView;

public class Wizard extends Control {
    public Wizard(String key, FormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener l) {
        view.addListener("click", key, l);
    }

    public void addItemClickListener(ItemClickListener l) {
        view.addListener("item", key, l);
    }
}

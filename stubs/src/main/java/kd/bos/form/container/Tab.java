// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import stub.host.FormView;

public class Tab extends Control {
    public Tab(String key, FormView view) {
        super(key, view);
    }

    public void addItemClickListener(ItemClickListener l) {
        view.addListener("item", key, l);
    }

    public void addTabSelectListener(TabSelectListener l) {
        view.addListener("tab", key, l);
    }

    /** The tab key last selected (host runner verb tab), null before. */
    public String getCurrentTab() {
        return view.currentTab(key);
    }
}

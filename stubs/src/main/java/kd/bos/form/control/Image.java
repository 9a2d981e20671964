// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import stub.host.FormView;

public class Image extends Control {
    public Image(String key, FormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener l) {
        view.addListener("click", key, l);
    }

    public void addUploadListener(UploadListener l) {
        view.addListener("upload", key, l);
    }

    public void setUrl(String url) {
        view.record("image " + key + ": " + url);
    }
}

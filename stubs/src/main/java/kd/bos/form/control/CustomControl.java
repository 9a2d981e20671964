// Stand-in of the host platform (not the real host): only what the project calls.
// Data sent to a custom control is recorded as "control KEY EVENT: JSON" (a Map with eventName
// and data gives EVENT and the JSON of data; a String is shown as it is).
package kd.bos.form.control;

import java.util.Map;

import stub.host.FormView;

public class CustomControl extends Control {
    public CustomControl(String key, FormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        Object event = "data";
        Object payload = data;
        if (data instanceof Map && ((Map<?, ?>) data).containsKey("eventName")) {
            event = ((Map<?, ?>) data).get("eventName");
            payload = ((Map<?, ?>) data).get("data");
        }
        view.record("control " + key + " " + event + ": " + FormView.json(payload));
    }
}

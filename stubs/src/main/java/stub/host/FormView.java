// Stand-in of the host platform: a form view. It records what the page shows (one line each,
// printed by the host runner), holds the model, the page cache, the controls its form's metadata
// declares, and the listeners the plugin registered.
package stub.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private final HostRunner runner;
    private final String formId;
    private final String pageId;
    private final String entity;
    private final FormView parent;
    private final FormShowParameter param;
    private final JSONObject controlTypes;
    private final PageCache cache;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Set<Object>> listeners = new HashMap<>();
    private final Map<String, String> tabs = new HashMap<>();
    private IDataModel model;
    private AbstractFormPlugin plugin;
    private boolean closed;

    public FormView(HostRunner runner, String formId, String pageId, FormShowParameter param, FormView parent) {
        JSONObject form = Meta.form(formId);
        JSONObject types = form.getJSONObject("controls");
        this.runner = runner;
        this.formId = formId;
        this.pageId = pageId;
        this.entity = form.getString("entity");
        this.param = param;
        this.parent = parent;
        this.controlTypes = types == null ? new JSONObject() : types;
        this.cache = new PageCache(pageId);
    }

    /** JSON text of a value as the runner prints it (a String is printed as it is). */
    public static String json(Object o) {
        return o instanceof String ? (String) o : JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    public void record(String line) {
        if (runner != null) {
            runner.print(this, line);
        } else {
            System.out.println(line);
        }
    }

    /** The type of the form's data: its entity's metadata, else an empty type. */
    public MainEntityType entityType() {
        MainEntityType type = Meta.entity(getEntityId());
        return type != null ? type : new MainEntityType(getEntityId(), formId, Map.of(), null);
    }

    public String getFormId() {
        return formId;
    }

    public FormView parent() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public synchronized void addListener(String kind, String key, Object listener) {
        listeners.computeIfAbsent(kind + ":" + key, k -> new LinkedHashSet<>()).add(listener);
    }

    public synchronized List<Object> listeners(String kind, String key) {
        return new ArrayList<>(listeners.getOrDefault(kind + ":" + key, Set.of()));
    }

    /** Keys of the controls of one type that the form's metadata declares. */
    public List<String> controlKeys(String type) {
        List<String> keys = new ArrayList<>();
        controlTypes.forEach((k, t) -> {
            if (type.equals(t)) {
                keys.add(k);
            }
        });
        return keys;
    }

    public synchronized String currentTab(String tabControlKey) {
        return tabs.get(tabControlKey);
    }

    public synchronized void selectTab(String tabControlKey, String tabKey) {
        tabs.put(tabControlKey, tabKey);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return cache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entity != null ? entity : formId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return runner == null ? null : runner.viewOf(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public synchronized Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> switch (String.valueOf(controlTypes.get(k))) {
            case "Image" -> new Image(k, this);
            case "Button" -> new Button(k, this);
            case "Label" -> new Label(k, this);
            case "Tab" -> new Tab(k, this);
            case "Wizard" -> new Wizard(k, this);
            case "CustomControl" -> new CustomControl(k, this);
            default -> new Control(k, this);
        });
    }

    /**
     * Only a line is recorded and no control changes state, unlike the platform's form view, which
     * shows or hides the named controls on the page.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("visible " + visible + " " + String.join(",", keys));
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success: " + msg);
    }

    @Override
    public void showErrMessage(String msg, String title) {
        record("errmessage: " + msg + " | " + title);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        record("confirm: " + msg + " [" + (listener == null ? "" : listener.getCallBackId()) + "]");
    }

    /**
     * No form opens here, unlike the platform: the call is only recorded, and a later script line
     * has to open the child form and send its closed callback by hand.
     */
    @Override
    public void showForm(FormShowParameter p) {
        CloseCallBack cb = p.getCloseCallBack();
        record("showForm " + p.getFormId() + " " + json(p.getCustomParams()) + (cb == null ? "" : " callback=" + cb.getActionId()));
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Closing only sets the flag and records a line; the runner then makes the parent view
     * current, whereas the platform closes the page on screen.
     */
    @Override
    public void close() {
        closed = true;
        record("close");
    }
}

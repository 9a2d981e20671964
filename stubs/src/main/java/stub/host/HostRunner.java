// The host runner: plays the host (stand-in of the host platform, not the real host). It starts
// the algorithm-service stand-in, points the settings at it, then runs a script a line at a time
// and prints, a line each, what the pages show and what the called methods return.
// Usage: java stub.host.HostRunner SCRIPT   (or - for standard input)
package stub.host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stub.algo.AlgoServiceStub;

public class HostRunner {
    private final PrintStream out;
    private final Map<String, FormView> views = new HashMap<>();
    private volatile FormView current;
    private volatile List<String> lines;
    private int pages;

    /** Starts (once per JVM) the algorithm-service stand-in and sets the settings that point at it. */
    public HostRunner(PrintStream out) {
        this.out = out;
        System.setProperty("cvp.ocr.service.host", "127.0.0.1");
        System.setProperty("algo.ocr.service.port", String.valueOf(AlgoServiceStub.shared().getPort()));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: stub.host.HostRunner SCRIPT|-");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        HostRunner runner = new HostRunner(System.out);
        try (BufferedReader in = "-".equals(args[0])
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null;) {
                runner.exec(line);
            }
        }
        System.exit(0);
    }

    /** The current (last opened) view. */
    public IFormView view() {
        return current;
    }

    FormView viewOf(String pageId) {
        synchronized (views) {
            return views.get(pageId);
        }
    }

    /** Runs one script line; returns the lines it printed. */
    public List<String> exec(String line) {
        List<String> mine = Collections.synchronizedList(new ArrayList<>());
        String s = line.trim();
        if (s.isEmpty() || s.startsWith("#")) {
            return mine;
        }
        lines = mine;
        Host.newRequest();
        try {
            run(s);
        } catch (Throwable t) {
            Throwable c = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            c.printStackTrace();
            print(null, "exception: " + c.getClass().getName() + ": " + c.getMessage());
        } finally {
            while (current != null && current.isClosed() && current.parent() != null) {
                current = current.parent();
            }
            lines = null;
        }
        synchronized (mine) {
            return new ArrayList<>(mine);
        }
    }

    /** Prints one line; a line of a view other than the current one gets the prefix [FORMID]. */
    public void print(FormView view, String line) {
        String s = view != null && view != current ? "[" + view.getFormId() + "] " + line : line;
        synchronized (out) {
            out.println(s);
        }
        List<String> l = lines;
        if (l != null) {
            l.add(s);
        }
    }

    private void run(String s) throws Exception {
        String[] a = s.split("\\s+", 2);
        String rest = a.length > 1 ? a[1] : "";
        String[] p = rest.split("\\s+", 3);
        switch (a[0]) {
            case "set":
                System.setProperty(p[0], rest.substring(p[0].length()).trim());
                break;
            case "file":
                if (!List.of("attachment", "image", "temp").contains(p[0])) {
                    throw new IllegalArgumentException("file service must be attachment, image or temp: " + p[0]);
                }
                Path target = Host.fileRoot().toPath().resolve(p[0]).resolve(p[1].replaceFirst("^/+", ""));
                Files.createDirectories(target.getParent());
                Files.copy(Paths.get(p[2]), target, StandardCopyOption.REPLACE_EXISTING);
                break;
            case "save":
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(p[0]);
                fill(obj, JSON.parseObject(rest.substring(p[0].length()).trim(), Feature.OrderedField));
                SaveServiceHelper.save(new DynamicObject[] {obj});
                print(null, "saved " + p[0] + " " + obj.getPkValue());
                break;
            case "sql":
                Sql.script(p[0], Files.newBufferedReader(Paths.get(rest.substring(p[0].length()).trim()), StandardCharsets.UTF_8));
                break;
            case "call":
                call(p[0], p[1], p.length > 2 ? p[2] : "[]");
                break;
            case "open":
                boolean noPlugin = p.length < 2 || p[1].startsWith("{");
                open(p[0], noPlugin ? null : p[1], noPlugin ? (p.length > 1 ? rest.substring(p[0].length()).trim() : null)
                        : (p.length > 2 ? p[2] : null));
                break;
            case "custom":
                plugin().customEvent(new CustomEventArgs(control(p[0]), p[0], p[1], p.length > 2 ? p[2] : ""));
                break;
            case "click":
                for (Object l : current().listeners("click", rest)) {
                    ((ClickListener) l).click(new EventObject(control(rest)));
                }
                break;
            case "upload":
                UploadEvent up = new UploadEvent(control(p[0]), new Object[] {p[1]});
                for (Object l : current().listeners("upload", p[0])) {
                    ((UploadListener) l).upload(up);
                }
                if (up.isCancel()) {
                    print(null, "upload cancelled");
                }
                break;
            case "tab":
                FormView v = current();
                for (String tabKey : v.controlKeys("Tab")) {
                    v.selectTab(tabKey, rest);
                    for (Object l : v.listeners("tab", tabKey)) {
                        ((TabSelectListener) l).tabSelected(new TabSelectEvent(v.getControl(tabKey), rest));
                    }
                }
                break;
            case "value":
                current().getModel().setValue(p[0], p.length > 1 ? parse(rest.substring(p[0].length()).trim()) : null);
                break;
            case "operate":
                operate(p[0], p.length > 1 ? parse(p[1]) : null);
                break;
            case "confirm":
                plugin().confirmCallBack(new MessageBoxClosedEvent(current(), p[0], MessageBoxResult.valueOf(p[1])));
                break;
            case "closed":
                Object data = p.length > 1 ? parse(rest.substring(p[0].length()).trim()) : null;
                if (data instanceof JSONArray) {
                    ListSelectedRowCollection rows = new ListSelectedRowCollection();
                    ((JSONArray) data).forEach(pk -> rows.add(new SelectedRow(longs(pk))));
                    data = rows;
                }
                plugin().closedCallBack(new ClosedCallBackEvent(current(), p[0], data));
                break;
            case "close":
                plugin().beforeClosed(new BeforeClosedEvent(current()));
                current().close();
                break;
            default:
                throw new IllegalArgumentException("unknown verb: " + a[0]);
        }
    }

    private FormView current() {
        if (current == null) {
            throw new IllegalStateException("no form is open");
        }
        return current;
    }

    private Control control(String controlKey) {
        return current().getControl(controlKey);
    }

    private AbstractFormPlugin plugin() {
        return current().getPlugin();
    }

    private void open(String formId, String pluginClass, String params) throws Exception {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        if (params != null) {
            JSON.parseObject(params, Feature.OrderedField).forEach((k, val) -> param.setCustomParam(k, longs(val)));
        }
        FormView v = new FormView(this, formId, "page" + (++pages), param, current == null || current.isClosed() ? null : current);
        AbstractFormPlugin plugin = pluginClass == null ? new AbstractFormPlugin()
                : (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        plugin.setView(v);
        v.setPlugin(plugin);
        Object pk = param.getCustomParam("pkId");
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, v.getEntityId());
        boolean loaded = data != null;
        v.setModel(new BillModel(v, loaded ? data : new DynamicObject(v.entityType())));
        synchronized (views) {
            views.put(v.getPageId(), v);
        }
        current = v;
        plugin.registerListener(new EventObject(v));
        plugin.preOpenForm(new PreOpenFormEventArgs(v, param));
        if (loaded) {
            plugin.afterLoadData(new EventObject(v.getModel()));
        } else {
            plugin.afterCreateNewData(new EventObject(v.getModel()));
        }
        plugin.beforeBindData(new EventObject(v));
        plugin.afterBindData(new EventObject(v));
    }

    private void operate(String opKey, Object pk) {
        Object source = "save".equals(opKey) ? new Save() : new Donothing(opKey, pk == null ? null : new SelectedRow(pk));
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        plugin().beforeDoOperation(before);
        if (before.isCancel()) {
            print(null, "operation " + opKey + " cancelled");
            return;
        }
        if (source instanceof Save) {
            DynamicObject data = current().getModel().getDataEntity();
            SaveServiceHelper.save(new DynamicObject[] {data});
            print(null, "saved " + data.getDataEntityType().getName() + " " + data.getPkValue());
        }
        // Every operation that is not cancelled is reported as succeeded, and only the save key
        // writes data; on the platform an operation runs its own service and can report failure.
        plugin().afterDoOperation(new AfterDoOperationEventArgs(source, opKey, new OperationResult(true)));
    }

    private void call(String className, String methodName, String jsonArgs) throws Exception {
        Class<?> cls = Class.forName(className);
        JSONArray args = JSON.parseArray(jsonArgs);
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size() && !m.isBridge()) {
                method = m;
                break;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(className + "." + methodName + " with " + args.size() + " arguments");
        }
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            target = c.newInstance();
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = TypeUtils.cast(args.get(i), types[i], ParserConfig.getGlobalInstance());
        }
        print(null, "return: " + FormView.json(method.invoke(target, values)));
    }

    /** Fills a record from JSON; an entry is an array of row objects. */
    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty prop = obj.getDataEntityType().getProperty(e.getKey());
            if (prop instanceof EntryProp && e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) e.getValue()) {
                    DynamicObject row = new DynamicObject(((EntryProp) prop).getItemType());
                    fill(row, (JSONObject) r);
                    rows.add(row);
                }
            } else {
                obj.set(e.getKey(), longs(e.getValue()));
            }
        }
    }

    /** A JSON value, or the text itself when it is not JSON; integers become Long. */
    private static Object parse(String text) {
        try {
            return longs(JSON.parse(text, Feature.OrderedField));
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static Object longs(Object v) {
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }
}

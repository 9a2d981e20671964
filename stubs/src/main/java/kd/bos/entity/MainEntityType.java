// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {
    private final LocaleString displayName = new LocaleString();

    public MainEntityType(String name, String displayName, Map<String, ?> fields,
            Map<String, ? extends Map<String, ?>> entries) {
        super(name, fields, entries);
        this.displayName.setLocaleValue(displayName == null ? name : displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}

// Stand-in of the host platform (not the real host): only what the project calls.
// Value of a multi-language (locale) field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}

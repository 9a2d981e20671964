// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.form.control.events;

public interface ItemClickListener {
}

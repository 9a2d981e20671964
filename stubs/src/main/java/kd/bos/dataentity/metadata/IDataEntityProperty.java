// Stand-in of the host platform (not the real host): only what the project calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();
}

package com.ibm.pvc.jndi.manager;

/**
 * One row of the bindings table: a binding and the context it was found in.
 */
public class BindingListTableObject {
    /**
     * Every field starts null and stays null until its setter is called, so code reading a row
     * must accept null.
     */
    private String location = null;
    private String className = null;
    private String name = null;
    private Object object = null;

    public void setLocation(String location) {
        this.location = location;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}

/*
 * Supplies the rows of a JFace structured viewer from either a ready-made ArrayList or a JNDI
 * Context. inputChanged decides which one applies. A list becomes the rows directly. A context is
 * walked into a fresh list of BindingListTableObject rows, one per binding, including bindings in
 * nested contexts. getElements then hands that list to the viewer as an array.
 */
package com.ibm.pvc.jndi.manager;

import java.util.ArrayList;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class BindingListContentProvider implements IStructuredContentProvider {
    private ArrayList data = null;
    private Context context = null;

    public Object[] getElements(Object inputElement) {
        // This is null until an ArrayList or Context input has been set, and any other input type
        // leaves the previous rows in place.
        return (data != null ? data.toArray() : null);
    }
    
    public void dispose() {
    }
    
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        if (newInput instanceof ArrayList) {
            data = (ArrayList)newInput;
        } else if (newInput instanceof Context) {
            context = (Context)newInput;
            data = new ArrayList();
            createTableData(context);
        }
    }
    
    // Walks the context recursively, collecting one table row per binding
    private void createTableData(Context context) {
        Context subcontext = null;
        if (context != null) {
             try {
                 NamingEnumeration nEnum = context.listBindings("");
                 while (nEnum.hasMoreElements()) {
                     Binding binding = (Binding)nEnum.nextElement();
                     if (binding.getObject() instanceof Context) {
                         // Rows from a nested context are added before the row for the binding
                         // that holds it, so children appear ahead of their parent entry.
                         subcontext = (Context)binding.getObject();
                         createTableData(subcontext);
                     }
                     BindingListTableObject object = new BindingListTableObject();
                     object.setLocation(context.getNameInNamespace());
                     object.setClassName(binding.getClassName());
                     object.setName(binding.getName());
                     object.setObject(binding.getObject());
                     data.add(object);
                 }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}

/*
 * Turns table rows into cell text for a three-column JFace table: the name, the class name and the
 * bound object's string form. A row may be a BindingListTableObject or a raw Binding, and both use
 * the same column mapping. Any other element gives null text for every column. Images, listeners
 * and property tracking are not used.
 */
package com.ibm.pvc.jndi.manager;

import javax.naming.Binding;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class BindingListLabelProvider implements ITableLabelProvider {
    
    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }
    
    public String getColumnText(Object element, int columnIndex) {
        String result = null;
        String name = null;
        String className = null;
        Object object = null;
        try {
	        if (element instanceof BindingListTableObject) {
	            BindingListTableObject obj = (BindingListTableObject)element;
	            // Column 0 is the name, column 1 the class name and column 2 the object's
	            // toString. Any higher index gives an empty string.
	            switch (columnIndex) {
	                case 0:
	                    name = obj.getName();
	                    result = name;
	                    break;
	                case 1:
	                    className = obj.getClassName();
	                    result = className;
	                    break;
	                case 2:
	                    object = obj.getObject();
	                    result = object.toString();
	                    break;
	                default:
	                	result = "";
	                    break;
	            }
	        } 	
	        if (element instanceof Binding) {
                Binding obj = (Binding)element;
                switch (columnIndex) {
                    case 0:
                        name = obj.getName();
                        result = name;
                        break;
                    case 1:
                        className = obj.getClassName();
                        result = className;
                        break;
                    case 2:
                        object = obj.getObject();
                        result = object.toString();
                        break;
                    default:
                    	result = "";
                        break;
                }
            }	    
        } catch(Exception e){e.printStackTrace(); result = "ERROR!";}
        return result;
    }
    
    public void addListener(ILabelProviderListener listener) {
    }
    
    public void dispose() {
    }
    
    public boolean isLabelProperty(Object element, String property) {
        // Returning false means no property change ever makes the viewer relabel an element.
        return false;
    }
    
    public void removeListener(ILabelProviderListener listener) {
    }
}

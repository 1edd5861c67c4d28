/*
 * Builds the starting page layout for the JNDI admin perspective. The editor area is hidden, and
 * the binding list and binding detail views are placed to its left. Both views are made
 * non-closeable, so the list and its editing panel stay paired.
 */
package com.ibm.pvc.jndi.manager;

import com.ibm.pvc.jndi.manager.views.BindingDetailView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class JNDIAdminPerspective implements IPerspectiveFactory {

    public static final String ID_JNDIADMIN_PERSPECTIVE = "com.ibm.pvc.jndi.manager.JNDIAdminPerspective";
	
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        layout.addView("com.ibm.pvc.jndi.manager.views.BindingListView",
                IPageLayout.LEFT, 0.65f,
                layout.getEditorArea());
        layout.addView(BindingDetailView.ID_BINDINGDETAIL_VIEW,
                IPageLayout.LEFT, BindingDetailView.POS_BINDINGDETAIL_VIEW,
                layout.getEditorArea());
        layout.getViewLayout("com.ibm.pvc.jndi.manager.views.BindingListView").setCloseable(false);
        layout.getViewLayout(BindingDetailView.ID_BINDINGDETAIL_VIEW).setCloseable(false);
    }

}

package com.ibm.pvc.samples.orderentry.richapp;

import com.ibm.pvc.samples.orderentry.richapp.views.NewOrderView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Eclipse perspective which contains the new order view and the order status view.
 */

public class OrderEntryPerspective implements IPerspectiveFactory {

	/**
	 * The editor area is hidden, so the new order view is placed against it and the status view is
	 * then split off the new order view's side.
	 */
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);

		layout.addView(NewOrderView.ID_NEWORDER_VIEW, IPageLayout.LEFT, NewOrderView.POS_NEWORDER_VIEW, layout.getEditorArea());
		// Takes 0.35 of the space to the right of the new order view; this id must match the view
		// id used by NewOrderView.
		layout.addView("com.ibm.pvc.samples.orderentry.richapp.views.OrderStatusView", IPageLayout.RIGHT, 0.35f, NewOrderView.ID_NEWORDER_VIEW);
	}
}

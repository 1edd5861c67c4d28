package com.ibm.pvc.platform.manager.richapp;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Perspective for the Platform Manager Rich App.<br/>
 * This perspective's layout consists of one folder containing a single view.
 */
public class PlatformManagerPerspective implements IPerspectiveFactory{
	
	/**
	 * Hides the editor area and fills the page with one folder holding the Platform Manager view.
	 */
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);

		String editorArea = layout.getEditorArea();
		// The folder sits left of the hidden editor area and takes 0.95 of the page width.
		IFolderLayout folderLayout = layout.createFolder("view_folder", IPageLayout.LEFT, 0.95f, editorArea);
		folderLayout.addView("com.ibm.pvc.platform.manager.richapp.PlatformManagerView");
	}
}

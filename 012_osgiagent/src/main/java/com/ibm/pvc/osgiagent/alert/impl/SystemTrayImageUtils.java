package com.ibm.pvc.osgiagent.alert.impl;

import com.ibm.pvc.osgiagent.ui.WctOsgiAgentUiActivator;

import java.net.URL;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.branding.IProductConstants;
import org.eclipse.ui.internal.ProductProperties;
import org.osgi.framework.Bundle;

public class SystemTrayImageUtils {
	static Image errorImage;
	static Image productImage;

	private static final String ERROR_IMAGE = "images/attention.gif"; //$NON-NLS-1$
	private static final String DEFAULT_PRODUCT_IMAGE = "images/default_product.gif"; //$NON-NLS-1$

	/**
	 * Loads the error and product images into static fields and disposes them together when the
	 * given widget is disposed; a failed load leaves that field unchanged.
	 */
	public static void createImages(Display display, final Widget widget) {
		Bundle bundle = null;

		try {
			URL url;

			bundle = WctOsgiAgentUiActivator.getBundleContext().getBundle();
			url = bundle.getEntry(ERROR_IMAGE);
			if (url != null) {
				errorImage = ImageDescriptor.createFromURL(url).createImage();
			}
		}
		catch (Exception ex) {
			// Could not load the error image. Ignore and continue.
		}

		// WINDOW_IMAGES is tried first, then WINDOW_IMAGE; the value may list several
		// comma-separated image paths.
		final IProduct product = Platform.getProduct();
		if (product != null) {
			String windowImages = product.getProperty(IProductConstants.WINDOW_IMAGES);
			if (windowImages == null) {
				windowImages = product.getProperty(IProductConstants.WINDOW_IMAGE); 
			}
			if (windowImages != null) {
				String[] windowImageList = windowImages.split(","); //$NON-NLS-1$

				ImageDescriptor newImageDescriptor;

				for (int nCount = 0; nCount < windowImageList.length; nCount++) {
					newImageDescriptor = ProductProperties.getImage(windowImageList[nCount], product.getDefiningBundle());
					final Image newImage = newImageDescriptor.createImage();
					/*
					 * If there is more than one image specified then finally
					 * choose the icon with size 16 x 16. If this is not
					 * available then simply select the last one.
					 */
					if (newImage.getBounds().width == 16) {
						productImage = newImage;
					}

					// Falls back to the last listed image only when no 16-wide image was seen.
					// Images that are not chosen are never disposed.
					if (productImage == null && windowImageList.length == nCount + 1) {
						productImage = newImage;
					}
				}
			}
		}

		// Also reached when there is no product or no window image property.
		if (productImage == null) {
			/*
			 * If the product image has not been set then assign a default value.
			 * This is done to initialise the image so that there are no null
			 * pointer exception.
			 */
			try {
				URL url;

				bundle = WctOsgiAgentUiActivator.getBundleContext().getBundle();
				url = bundle.getEntry(DEFAULT_PRODUCT_IMAGE);
				if (url != null) {
					productImage = ImageDescriptor.createFromURL(url).createImage();
				}
			}
			catch (Exception ex) {
				// Could not find the default image. Ignore and continue.
			}

		}

		if (widget != null) {
			// Adding a dispose listener must happen on the UI thread, hence syncExec.
			display.syncExec(new Runnable() {
				public void run() {
					widget.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							if (productImage != null)
								productImage.dispose();
							if (errorImage != null)
								errorImage.dispose();
						}
					});
				}
			});
		}
	}

	public static Image getProductImage() {
		return productImage;
	}

	public static Image geterrorImage() {
		return errorImage;
	}
}

package com.ibm.pvcws.wss.internal;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.WSSComponent;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.context.ElementSelectorContext;

/**
 * Selects the message elements a configured part names.
 */
public interface ElementSelector extends WSSComponent {

	/**
	 * Returns the alias of the component.
	 */
	public String getAlias();

	/**
	 * A shared empty result for selectors that find nothing, since getElements never returns null.
	 * A zero-length array has nothing to change.
	 */
	public static final Elem[] emptyElems = new Elem[0];

	/**
	 * Returns the selected elements, never null.
	 *
	 * @throws WSSException if the selection fails
	 */
	public Elem[] getElements(ElementSelectorContext context) throws WSSException;
}

/*
 * Exposes one OSGi Configuration Admin configuration as a JFace persistent preference store, using
 * the MetaType object class definition for the same pid to learn each attribute's type and default
 * value. The constructor runs load, which resolves the bundle, picks the pid (the given one, or
 * the bundle's first MetaType pid when none is given) and fills the shared prefs dictionary and
 * attributes array. Getters read prefs and fall back to the MetaType default when a key is absent.
 * Setters store typed wrapper objects, mark the store changed and, when listeners are registered,
 * fire a PropertyChangeEvent carrying the old and new values. Changes stay in memory until save
 * pushes the whole dictionary back through Configuration.update, and service failures during load
 * and save are logged rather than thrown.
 */
package com.ibm.eswe.preference;

import com.ibm.eswe.preference.activator.PreferencesBundle;
import com.ibm.eswe.preference.activator.ServiceUnavailableException;
import com.ibm.osg.service.metatype.MetaTypeService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * PreferenceStore implementation that gets and sets the preference using
 * the config service.
 * This preference store also requires that the MetaType service is
 * available in order to get the attribute type of the preference.
 * Use the listener to register a listener that gets notified when the
 * preferences change.
 */
public class ConfigAdminPreferenceStore
            implements IPersistentPreferenceStore
{
    /**
     * Symbolic name handed to Platform.getBundle in load and used in log messages.
     */
    private String bundleId = "";
    /**
     * Live property dictionary that every getter and setter works on; load's finally block
     * guarantees it is non-null once the constructor returns.
     */
    private Dictionary prefs = null;
    /**
     * Attribute definitions of the object class for pid; stays null when no definition was found,
     * and getAttributeDefinition then returns null for every name.
     */
    private AttributeDefinition[] attributes = null;
    /**
     * May be replaced during load by the first pid the MetaType service reports for the bundle.
     */
    private String pid = null;
    /**
     * Bundle location, passed to getConfiguration in both load and save so the configuration is
     * bound to this bundle.
     */
    private String location = null;
    private String description = null;
    private Vector changeListeners = null;
    /**
     * Set by every internalSetValue overload and reported by needsSaving; nothing in this class
     * clears it.
     */
    private boolean valuesChanged = false;
    /**
     * Cached size of changeListeners, updated inside the synchronized add and remove methods, so
     * that setValue can skip reading the old value when nobody is listening.
     */
    private int listenerCnt = 0;
    /**
     * Default locale string such as "en_US", used to pick the localized object class definition.
     */
    private String locale = null;


	/**
	 * Get a preference store.
	 * @param bundleId the bundle symbolic name
	 * @param pid the pid of the configuration
	 */
    public static ConfigAdminPreferenceStore getConfigAdminPreferenceStore(String bundleId,
                                                                     String pid)
    {
        // Each call builds a new store and loads immediately, so two stores for the same pid hold
        // separate dictionaries and do not see each other's unsaved changes.
        return new ConfigAdminPreferenceStore(bundleId, pid);
    }


    private ConfigAdminPreferenceStore(String bundleId, String pid)
    {
        super();
        // The locale is captured once here; a later change of the default locale does not reload
        // the definitions.
        locale = Locale.getDefault().toString();
        this.bundleId = bundleId;
        this.pid = pid;
        changeListeners = new Vector();
        // Must run last, because load reads bundleId and pid set just above.
        load();
    }


    /**
     * Load the preferences.
     */
    private void load()
    {
        Bundle bundle = Platform.getBundle(bundleId);
        // A missing bundle leaves attributes null and prefs empty, so every getter returns its
        // type's zero value or an empty string.
        if (bundle == null){
            PreferencesBundle.log(4, 0,
                     MessageFormat.format(PreferencesBundle.getMessage("Bundle_Not_Found_Error"),
                                          new String[]{this.bundleId}),
                     null);
            prefs = new Hashtable();
            return;
        }

        boolean found = false;
        location = bundle.getLocation();
        try
        {
            if ((pid != null)&&(pid.length() > 0)){
                // A pid that is given but not found is not replaced by a MetaType pid, because the
                // fallback below only runs when pid is null or empty.
                found = findConfiguationInfo(bundle, pid);
            }

            if (!found && (pid == null || pid.length() == 0)){
                MetaTypeService mts = PreferencesBundle.getMetaTypeServiceService();
                String[] rtn = mts.getPids(bundle);
                if ( rtn != null && rtn.length > 0){
                    // Only the first pid is used; for example getPids returning {"a", "b"} makes
                    // the store work on "a" from then on, including in save and log messages.
                    pid = rtn[0];
                    found = findConfiguationInfo(bundle, pid);
                }
            }

            if ( !found ){
                PreferencesBundle.log(4, 0,
                     MessageFormat.format(PreferencesBundle.getMessage("pid_not_found_error"),
                                          new String[]{bundleId, (pid == null)? PreferencesBundle.getMessage("unspecified") : pid}),
                     null);
            }

        }catch (ServiceUnavailableException sux){
            PreferencesBundle.log(4, 0,
                     MessageFormat.format(PreferencesBundle.getMessage("unavailable_service_error_onload"),
                                          new String[]{sux.getMessage()}),
                     null);

        } catch (Throwable t) {
            PreferencesBundle.log(4, 0,
                     MessageFormat.format(PreferencesBundle.getMessage("load_error"),
                                          new String[]{bundleId, (pid == null)? PreferencesBundle.getMessage("unspecified") : pid}),
                     t);
        } finally{
            // Covers both a configuration that returned no properties and any exception thrown
            // part-way through, so later calls to prefs.get never meet null.
            if (prefs == null){
                prefs = new Hashtable();
            }
        }
    }


	/**
	 * Look up the information for the pid.
	 * @param bundle The bundle for the pid
	 * @param pid The configuration pid
	 * @return boolean true if the pid was found, otherwise false
	 */
	private boolean findConfiguationInfo(Bundle bundle, String pid)
	throws IOException, ServiceUnavailableException
	{
		boolean found = false;
		MetaTypeService mts = PreferencesBundle.getMetaTypeServiceService();
		ConfigurationAdmin ca = PreferencesBundle.getConfigurationAdminService();
		// Asks the bundle's MetaType provider for the definition in the captured locale; a null
		// result means the bundle does not describe this pid.
		ObjectClassDefinition ocd = mts.getMetaTypeProvider(bundle).getObjectClassDefinition(pid, this.locale);
		if (ocd != null){

			// ALL returns both required and optional attribute definitions.
			this.attributes = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);

			this.description = ocd.getDescription();

			Configuration cfg = ca.getConfiguration(pid, this.location);
			if (cfg != null){
				// prefs becomes the dictionary the configuration returns; for a configuration with
				// no properties yet this can be null, which load then replaces with an empty
				// Hashtable.
				this.prefs = cfg.getProperties();
			}
			// Success depends only on the object class definition existing, not on the
			// configuration having properties.
			found = true;
		}
		return found;
	}


	/**
	 * @return The description of the preference.
	 */
	public String getDescription(){
		// Never returns null, so callers can display the result directly.
		return (this.description != null) ? this.description : "";
	}


	/**
	 * @return Return a list of the scalar AttributeDefinitions.
	 */
	public List getProperties(){
        // A fresh list is returned on every call, empty when no definitions were loaded, so
        // callers may modify it.
        List list = new ArrayList();

        if (this.attributes != null){
            for (int i = 0; i < this.attributes.length; ++i){
                // cardinality 0 means a single value
                if (this.attributes[i].getCardinality() == 0)
                {
                     list.add(this.attributes[i]);
                }
            }

            return list;
        } else {
            return list;
        }
    }

    /**
     * Save the changes
     */
    public void save() throws IOException {
        try{
            // Looks up the configuration again and replaces all of its properties with the
            // in-memory dictionary; any failure is logged, so despite the throws clause no
            // exception reaches the caller from here.
            PreferencesBundle.getConfigurationAdminService().getConfiguration(this.pid, this.location).update(this.prefs);

		}catch (ServiceUnavailableException sux){
            PreferencesBundle.log(4, 0,
                     MessageFormat.format(PreferencesBundle.getMessage("unavailable_service_error_onsave"),
                                          new String[]{sux.getMessage()}),
                     null);

        } catch (Throwable t) {
            // log the exception and continue
            PreferencesBundle.log(4, 0,
                     MessageFormat.format(PreferencesBundle.getMessage("save_error"),
                                          new String[]{bundleId, (pid == null)? PreferencesBundle.getMessage("unspecified") : pid}),
                     t);
        }
    }



    public synchronized void addPropertyChangeListener(IPropertyChangeListener listener){
        // Synchronized together with removePropertyChangeListener so that listenerCnt always
        // matches the vector size after either call.
        changeListeners.add(listener);
        this.listenerCnt = changeListeners.size();
    }

    public boolean contains(String name){
        // Answers whether a definition exists, not whether a value is stored: a key held in prefs
        // without a matching definition gives false.
        if (getAttributeDefinition(name) != null) {
            return true;
        } else {
            return false;
        }
    }

    public void firePropertyChangeEvent(String name, Object oldValue, Object newValue){
        // Dispatch iterates over a snapshot, so a listener that adds or removes listeners during
        // notification does not disturb this loop.
        Enumeration e = ((Vector)changeListeners.clone()).elements();
        // One event object is shared by all listeners for this change.
        PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);

        while(e.hasMoreElements()){
            IPropertyChangeListener l = ((IPropertyChangeListener)e.nextElement());
            try { // protect against bad listeners
                l.propertyChange(event);
            }catch (Throwable t){
                PreferencesBundle.log(4, 0,
                     MessageFormat.format(PreferencesBundle.getMessage("unexpected_exception"),
                                          new String[]{bundleId, (pid == null)? PreferencesBundle.getMessage("unspecified") : pid}),
                     t);

            }
        }
    }

    public boolean getBoolean(java.lang.String name){
        // The stored object must be a Boolean; a value of another type stored under the same key
        // makes the cast throw ClassCastException.
        Object o = this.prefs.get(name);
        boolean rtn = false;
        if (o != null){
            rtn = ((Boolean)o).booleanValue();
        }else{
            rtn = getDefaultBoolean(name);
        }
        return rtn;
    }

    public boolean getDefaultBoolean(java.lang.String name){
        boolean rtn = false;
        AttributeDefinition ad = getAttributeDefinition(name);
		if (ad != null){
            // Only the first default value is used; "true" in any letter case gives true and every
            // other string gives false.
            rtn = (new Boolean(ad.getDefaultValue()[0])).booleanValue();
        }
        return rtn;
    }

    public double getDefaultDouble(java.lang.String name){
        double rtn = 0.0;
        AttributeDefinition ad = getAttributeDefinition(name);
		if (ad != null){
            // A default that is not numeric makes parseDouble throw NumberFormatException; the
            // integer-type getters below behave the same way.
            rtn = Double.parseDouble(ad.getDefaultValue()[0]);
        }
        return rtn;
    }

    public float getDefaultFloat(java.lang.String name){
        float rtn = 0.0f;
        AttributeDefinition ad = getAttributeDefinition(name);
		if (ad != null){
            rtn = Float.parseFloat(ad.getDefaultValue()[0]);
        }
        return rtn;
    }

    public int getDefaultInt(java.lang.String name){
        int rtn = 0;
        AttributeDefinition ad = getAttributeDefinition(name);
		if (ad != null){
            rtn = Integer.parseInt(ad.getDefaultValue()[0]);
        }
        return rtn;
    }

    public long getDefaultLong(java.lang.String name){
        long rtn = 0l;
        AttributeDefinition ad = getAttributeDefinition(name);
		if (ad != null){
            rtn = Long.parseLong(ad.getDefaultValue()[0]);
        }
        return rtn;
    }

    public java.lang.String getDefaultString(java.lang.String name){
        String rtn = "";
        AttributeDefinition ad = getAttributeDefinition(name);
		if (ad != null){
            // Returns the first default string as is; no definition gives "".
            rtn = ad.getDefaultValue()[0];
        }
        return rtn;
    }

    public double getDouble(java.lang.String name){
        double rtn = 0.0f;
        Object o = this.prefs.get(name);
        if (o != null){
            // Absent keys fall back to the definition default rather than 0.0, unlike
            // internalGetDouble.
            rtn = ((Double)o).doubleValue();
        }else{
            rtn = getDefaultDouble(name);
        }
        return rtn;
    }

    public float getFloat(java.lang.String name){
        float rtn = 0.0f;
        Object o = this.prefs.get(name);
        if (o != null){
            rtn = ((Float)o).floatValue();
        }else{
            rtn = getDefaultFloat(name);
        }
        return rtn;
    }

    public int getInt(java.lang.String name){
        int rtn = 0;
        Object o = this.prefs.get(name);
        if (o != null){
            rtn = ((Integer)o).intValue();
        }else{
            rtn = getDefaultInt(name);
        }
        return rtn;
    }

    public long getLong(java.lang.String name){
        long rtn = 0;
        Object o = this.prefs.get(name);
        if (o != null){
            rtn = ((Long)o).longValue();
        }else{
            rtn = getDefaultLong(name);
        }
        return rtn;
    }

    public java.lang.String getString(java.lang.String name){
        String rtn = "";
        Object o = this.prefs.get(name);
        if (o != null){
            // toString lets any stored type be read as text, for example a stored Long 42 gives
            // "42".
            rtn = o.toString();
        }else {
            rtn = getDefaultString(name);
        }
        return rtn;
    }

    public boolean isDefault(java.lang.String name){
        boolean rtn = false;
        AttributeDefinition ad = getAttributeDefinition(name);

        // The name must have a definition, otherwise ad.getType() throws NullPointerException;
        // types not listed, such as SHORT, leave the result false.
        switch (ad.getType()){
            case AttributeDefinition.STRING : {
                // The stored side is read through the internal getters, which do not fall back to
                // defaults; for example an INTEGER with default "5" and no stored value compares 5
                // with 0 and gives false.
                rtn = getDefaultString(name).equals(internalGetString(name));
                break;
            }

            case AttributeDefinition.LONG : {
                rtn = getDefaultLong(name) == internalGetLong(name);
                break;
            }

            case AttributeDefinition.INTEGER : {
                rtn = getDefaultInt(name) == internalGetInt(name);
                break;
            }

            case AttributeDefinition.DOUBLE : {
                rtn = getDefaultDouble(name) == internalGetDouble(name);
                break;
            }

            case AttributeDefinition.FLOAT : {
                rtn = getDefaultFloat(name) == internalGetFloat(name);
                break;
            }

            case AttributeDefinition.BOOLEAN : {
                rtn = getDefaultBoolean(name) == internalGetBoolean(name);
                break;
            }

        }

        return rtn;
    }

    public boolean needsSaving(){
        // True after any value has been set since construction, even if it was set back to its
        // original value.
        return areValuesChanged();
    }

    public void putValue(java.lang.String name, java.lang.String value){
        AttributeDefinition ad = getAttributeDefinition(name);

        // Parses the text by definition type and stores it through internalSetValue directly, so
        // no change event is fired; for example "3" on an INTEGER attribute stores Integer 3,
        // while types not listed, such as SHORT, store nothing.
        switch (ad.getType()){
            case AttributeDefinition.BOOLEAN : {
                internalSetValue(name, (new Boolean(value)).booleanValue());
                break;
            }

            case AttributeDefinition.DOUBLE : {
                internalSetValue(name, Double.parseDouble(value));
                break;
            }

            case AttributeDefinition.FLOAT : {
                internalSetValue(name, Float.parseFloat(value));
                break;
            }

            case AttributeDefinition.INTEGER : {
                internalSetValue(name, Integer.parseInt(value));
                break;
            }

            case AttributeDefinition.LONG : {
                internalSetValue(name, Long.parseLong(value));
                break;
            }

            case AttributeDefinition.STRING : {
                internalSetValue(name, value);
                break;
            }

        }

    }

    public synchronized void removePropertyChangeListener(IPropertyChangeListener listener){
        // Removes only the first matching occurrence when the same listener was added twice.
        this.changeListeners.remove(listener);
        this.listenerCnt = changeListeners.size();
    }

    public void setDefault(java.lang.String name, double value){
        // Defaults come only from the MetaType definitions and cannot be changed through this
        // store; every setDefault overload throws.
        throw new UnsupportedOperationException();
    }

    public void setDefault(java.lang.String name, float value){
        throw new UnsupportedOperationException();
    }

    public void setDefault(java.lang.String name, int value){
        throw new UnsupportedOperationException();
    }

    public void setDefault(java.lang.String name, long value){
        throw new UnsupportedOperationException();
    }

    public void setDefault(java.lang.String name, java.lang.String value){
        throw new UnsupportedOperationException();
    }

    public void setDefault(java.lang.String name, boolean value){
        throw new UnsupportedOperationException();
    }

    public void setToDefault(java.lang.String name){
        AttributeDefinition ad = getAttributeDefinition(name);
        // Goes through the public setValue overloads so listeners are notified; a name without a
        // definition makes ad.getType() throw NullPointerException.
        switch (ad.getType()){
            case AttributeDefinition.STRING : {
                setValue(name, getDefaultString(name));
                break;
            }

            case AttributeDefinition.LONG : {
                setValue(name, getDefaultLong(name));
                break;
            }

            case AttributeDefinition.INTEGER : {
                setValue(name, getDefaultInt(name));
                break;
            }

            case AttributeDefinition.DOUBLE : {
                setValue(name, getDefaultDouble(name));
                break;
            }

            case AttributeDefinition.FLOAT : {
                setValue(name, getDefaultFloat(name));
                break;
            }

            case AttributeDefinition.BOOLEAN : {
                setValue(name, getDefaultBoolean(name));
                break;
            }
        }
    }

    public void setValue(java.lang.String name, double value){
    	// The old value is read through internalGetDouble, so a missing entry is reported as 0.0
    	// rather than as its default.
    	if (this.listenerCnt > 0) {
            Double oldValue = new Double(internalGetDouble(name));
            internalSetValue(name, value);
            firePropertyChangeEvent(name, oldValue, new Double(value));
        }else{
            internalSetValue(name, value);
        }
    }

    public void setValue(java.lang.String name, float value){
        if (this.listenerCnt > 0) {
            Float oldValue = new Float(internalGetFloat(name));
            internalSetValue(name, value);
            firePropertyChangeEvent(name, oldValue, new Float(value));
        }else{
            internalSetValue(name, value);
        }
    }

    public void setValue(java.lang.String name, int value){
        // Boxed old and new values are built only when at least one listener is registered.
        if (this.listenerCnt > 0) {
            Integer oldValue = new Integer(internalGetInt(name));
            internalSetValue(name, value);
            firePropertyChangeEvent(name, oldValue, new Integer(value));
        }else{
            internalSetValue(name, value);
        }
    }

    public void setValue(java.lang.String name, long value){
        if (this.listenerCnt > 0) {
            Long oldValue = new Long(internalGetLong(name));
            internalSetValue(name, value);
            firePropertyChangeEvent(name, oldValue, new Long(value));
        }else{
            internalSetValue(name, value);
        }
    }

    public void setValue(java.lang.String name, java.lang.String value){
        if (this.listenerCnt > 0) {
            // A missing entry is reported to listeners as an old value of "".
            String oldValue = internalGetString(name);
            internalSetValue(name, value);
            firePropertyChangeEvent(name, oldValue, value);
        }else{
            internalSetValue(name, value);
        }
    }

    public void setValue(java.lang.String name, boolean value){
        if (this.listenerCnt > 0) {
            Boolean oldValue = new Boolean(internalGetBoolean(name));
            internalSetValue(name, value);
            firePropertyChangeEvent(name, oldValue, new Boolean(value));
        }else{
            internalSetValue(name, value);
        }
    }

    private final void setValuesChanged(){
        this.valuesChanged = true;
    }

    private final boolean areValuesChanged(){
        return this.valuesChanged;
    }

    private boolean internalGetBoolean(String name){
        boolean rtn = false;
        Object o = this.prefs.get(name);
        if (o != null){
           rtn = ((Boolean)o).booleanValue();
        }
        return rtn;
    }

    private AttributeDefinition getAttributeDefinition(String name){
        AttributeDefinition ad = null;
        // attributes stay null when the configuration could not be loaded
        if (attributes == null){
            return ad;
        }
        for (int i = 0; i < attributes.length; ++i){
            // Linear search by ID returning the first match; name must be non-null whenever
            // definitions exist.
            if (name.equals(attributes[i].getID())){
                ad = attributes[i];
                break;
            }
        }
        return ad;
    }

    private double internalGetDouble(String name){
        // Missing entries read as 0 with no default fallback; these internal getters supply the
        // old values for events and the stored side of isDefault.
        double rtn = 0l;
        Object o = this.prefs.get(name);
        if (o != null){
           rtn = ((Double)o).doubleValue();
        }
        return rtn;
    }

    private float internalGetFloat(String name){
        // Casts like the public getters, so a wrongly typed stored object throws
        // ClassCastException here too.
        float rtn = 0l;
        Object o = this.prefs.get(name);
        if (o != null){
           rtn = ((Float)o).floatValue();
        }
        return rtn;
    }

    private int internalGetInt(String name){
        int rtn = 0;
        Object o = this.prefs.get(name);
        if (o != null){
           rtn = ((Integer)o).intValue();
        }
        return rtn;
    }

    private long internalGetLong(String name){
        long rtn = 0l;
        Object o = this.prefs.get(name);
        if (o != null){
           rtn = ((Long)o).longValue();
        }
        return rtn;
    }

    private String internalGetString(String name){
        String rtn = "";
        Object o = this.prefs.get(name);
        if (o != null){
           rtn = o.toString();
        }
        return rtn;
    }

    private void internalSetValue(java.lang.String name, double value){
        prefs.put(name, new Double(value));
        setValuesChanged();
    }

    private void internalSetValue(java.lang.String name, float value){
        prefs.put(name, new Float(value));
        setValuesChanged();
    }

    private void internalSetValue(java.lang.String name, int value){
        prefs.put(name, new Integer(value));
        setValuesChanged();
    }

    private void internalSetValue(java.lang.String name, long value){
        prefs.put(name, new Long(value));
        setValuesChanged();
    }

    /**
     * Converts the text according to the definition type, so setValue(name, "42") on a LONG
     * attribute stores Long 42 and getLong can then read it; a name without a definition, or a
     * STRING type, stores the text unchanged.
     */
    private void internalSetValue(java.lang.String name, java.lang.String value){
        Object o = value;
        AttributeDefinition ad = getAttributeDefinition(name);
        if (ad != null){
            switch(ad.getType()){
                case AttributeDefinition.BIGDECIMAL : {
                    // BigDecimal and BigInteger values can only be stored through this string
                    // path, since no other overload produces them.
                    o = new BigDecimal(value);
                    break;
                }

                case AttributeDefinition.BIGINTEGER : {
                    o = new BigInteger(value);
                    break;
                }

                case AttributeDefinition.BOOLEAN : {
                    o = new Boolean(value);
                    break;
                }

                case AttributeDefinition.BYTE : {
                    o = new Byte(value);
                    break;
                }

                case AttributeDefinition.CHARACTER : {
                    // Keeps only the first character, and an empty string throws
                    // StringIndexOutOfBoundsException.
                    o = new Character(value.charAt(0));
                    break;
                }

                case AttributeDefinition.DOUBLE : {
                    o = new Double(value);
                    break;
                }

                case AttributeDefinition.FLOAT : {
                    o = new Float(value);
                    break;
                }

                case AttributeDefinition.INTEGER : {
                    // Text that does not parse as the definition type makes the wrapper
                    // constructor throw NumberFormatException before anything is stored.
                    o = new Integer(value);
                    break;
                }

                case AttributeDefinition.LONG : {
                    o = new Long(value);
                    break;
                }

                case AttributeDefinition.SHORT : {
                    o = new Short(value);
                    break;
                }

            }
        }
        // The converted object replaces any earlier value under the same key.
        prefs.put(name, o);
        setValuesChanged();
    }

    private void internalSetValue(java.lang.String name, boolean value){
        prefs.put(name, new Boolean(value));
        setValuesChanged();
    }

}

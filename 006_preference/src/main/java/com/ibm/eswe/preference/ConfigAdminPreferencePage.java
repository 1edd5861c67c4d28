/*
 * An abstract preference page that builds its field editors from metatype attribute definitions
 * held by a ConfigAdminPreferenceStore, which is looked up by bundle symbolic name and pid. The
 * constructor fetches that store, installs it as the page's preference store, and takes the page
 * description from it. createFieldEditors walks the store's property list and dispatches on each
 * attribute type to a protected factory method. It adds only the editors those methods return as
 * non-null, so subclasses can override a factory to support or drop a type.
 */
package com.ibm.eswe.preference;

import java.util.List;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.metatype.AttributeDefinition;

public abstract class ConfigAdminPreferencePage extends FieldEditorPreferencePage implements
    IWorkbenchPreferencePage
{
    protected ConfigAdminPreferenceStore store = null;

    protected ConfigAdminPreferencePage(String bundleSymbolicName, String pid)
    {
        // GRID lays each field editor out as a row of label and control.
        super(GRID);
        // Only the bundle symbolic name is checked; an empty name throws before any store lookup,
        // while pid is passed on unchecked.
        if (bundleSymbolicName == null || bundleSymbolicName.length() == 0)
        {
            throw new IllegalArgumentException("bundleId must contain a value");
        }
        store = ConfigAdminPreferenceStore.getConfigAdminPreferenceStore(bundleSymbolicName, pid);
        setPreferenceStore(store);
        // getDescription is overridden to read from the store, so the description comes from the
        // store rather than from a value set earlier.
        setDescription(getDescription());
    }

    public String getDescription()
    {
        return store.getDescription();
    }

    public void init(IWorkbench workbench)
    {
    }

    protected FieldEditor getStringFieldEditor(final AttributeDefinition definition)
    {
        String[] optionValues = definition.getOptionValues();
        String[] optionLabels = definition.getOptionLabels();
        FieldEditor fieldEditor = null;
        // A non-empty option list turns the attribute into a combo. optionLabels is read at each
        // value index, so it must be non-null and at least as long as optionValues.
        if (optionValues != null && optionValues.length > 0)
        {
            String[][] labelsAndValues = new String[optionValues.length][2];
            for (int i = 0; i < optionValues.length; i++)
            {
                labelsAndValues[i][0] = optionLabels[i];
                labelsAndValues[i][1] = optionValues[i];
            }
            fieldEditor = new ComboFieldEditor(definition.getID(), definition.getName(), 1,
                labelsAndValues, getFieldEditorParent());
        }
        else
        {
            StringFieldEditor stringFieldEditor = new StringFieldEditor(definition.getID(),
                definition.getName(), getFieldEditorParent())
            {
                // Each validity check runs the attribute's own validate on the current text. A
                // null or empty message means valid and clears the error line; any other message
                // marks the editor invalid and shows that message on the page.
                public boolean isValid()
                {
                    String value = getStringValue();
                    String message = definition.validate(value);
                    if (message != null && message.length() != 0)
                    {
                        setValid(false);
                        showErrorMessage(message);
                        return false;
                    }
                    else
                    {
                        setValid(true);
                        clearErrorMessage();
                        return true;
                    }

                }
            };
            fieldEditor = stringFieldEditor;
        }
        return fieldEditor;
    }

    /**
     * Integer attributes follow the same path as strings. Their values stay strings, whether
     * chosen from a combo or typed into a text field, and any range check comes only from
     * definition.validate.
     */
    protected FieldEditor getIntegerFieldEditor(final AttributeDefinition definition)
    {
        String[] optionValues = definition.getOptionValues();
        String[] optionLabels = definition.getOptionLabels();
        FieldEditor fieldEditor = null;
        if (optionValues != null && optionValues.length > 0)
        {
            String[][] labelsAndValues = new String[optionValues.length][2];
            for (int i = 0; i < optionValues.length; i++)
            {
                labelsAndValues[i][0] = optionLabels[i];
                labelsAndValues[i][1] = optionValues[i];
            }
            fieldEditor = new ComboFieldEditor(definition.getID(), definition.getName(), 1,
                labelsAndValues, getFieldEditorParent());
        }
        else
        {
            StringFieldEditor stringFieldEditor = new StringFieldEditor(definition.getID(),
                definition.getName(), getFieldEditorParent())
            {
                public boolean isValid()
                {
                    String value = getStringValue();
                    String message = definition.validate(value);
                    if (message != null && message.length() != 0)
                    {
                        setValid(false);
                        showErrorMessage(message);
                        return false;
                    }
                    else
                    {
                        setValid(true);
                        clearErrorMessage();
                        return true;
                    }

                }
            };
            fieldEditor = stringFieldEditor;
        }
        return fieldEditor;
    }

    protected FieldEditor getBooleanFieldEditor(AttributeDefinition definition)
    {
        // Boolean attributes become a checkbox, and any option values are ignored.
        BooleanFieldEditor booleanFieldEditor = new BooleanFieldEditor(definition.getID(),
            definition.getName(), getFieldEditorParent());
        return booleanFieldEditor;

    }

    protected FieldEditor getLongFieldEditor(AttributeDefinition definition)
    {
        // Returning null makes createFieldEditors skip the attribute. The same holds for the float
        // and double factories below, so those types get no editor unless a subclass overrides
        // them.
        return null;
    }

    protected FieldEditor getFloatFieldEditor(AttributeDefinition definition)
    {
        return null;
    }

    protected FieldEditor getDoubleFieldEditor(AttributeDefinition definition)
    {
        return null;
    }

    protected void createFieldEditors()
    {
        List properties = store.getProperties();
        // A store with no property list yields a page with no field editors.
        if (properties == null)
            return;
        int size = properties.size();
        for (int i = 0; i < size; i++)
        {
            AttributeDefinition definition = (AttributeDefinition) properties.get(i);
            // The type constants come from the metatype AttributeDefinition. Any type not listed,
            // such as CHARACTER, falls to the default case and is skipped.
            int type = definition.getType();
            FieldEditor fieldEditor = null;
            switch (type)
            {
            case AttributeDefinition.STRING:
                fieldEditor = getStringFieldEditor(definition);
                break;
            case AttributeDefinition.INTEGER:
                fieldEditor = getIntegerFieldEditor(definition);
                break;
            case AttributeDefinition.LONG:
                fieldEditor = getLongFieldEditor(definition);
                break;
            case AttributeDefinition.BOOLEAN:
                fieldEditor = getBooleanFieldEditor(definition);
                break;
            case AttributeDefinition.DOUBLE:
                fieldEditor = getDoubleFieldEditor(definition);
                break;
            case AttributeDefinition.FLOAT:
                fieldEditor = getFloatFieldEditor(definition);
                break;
            default:
                break;
            }
            // addField registers the editor with the page, so that loading, storing and validity
            // checks reach it.
            if (fieldEditor != null)
            {
                addField(fieldEditor);
            }
        }
    }
}

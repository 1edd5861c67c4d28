/*
 * A JFace field editor that offers a read-only drop-down of labels and keeps the value paired with
 * the chosen label. Each row of labelsAndValues holds the shown label at index 0 and the stored
 * value at index 1. Picking an entry updates the value and fires a VALUE change. Loading maps a
 * stored string back to its row, and storing writes the current value to the preference store.
 */
package com.ibm.eswe.preference;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboFieldEditor extends FieldEditor
{
    String value = null;
    private Combo combo = null;
    String[][] labelsAndValues = null;

    public ComboFieldEditor(String name, String labelText, int numColumns, String[][] labelsAndValues,
                Composite parent)
    {
        init(name, labelText);
        this.labelsAndValues = labelsAndValues;
        // createControl calls doFillIntoGrid, which builds the combo from labelsAndValues, so the
        // rows must be assigned before this call.
        createControl(parent);
    }

    protected void adjustForNumColumns(int numColumns) {
    }

    protected void doFillIntoGrid(Composite parent, int numColumns)
    {
        getLabelControl(parent);

        combo = createComboControl(parent);
        GridData gd = new GridData();
        gd.horizontalSpan = numColumns;
        combo.setLayoutData(gd);
    }

    private Combo createComboControl(Composite parent)
    {
        Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (int i = 0; i < labelsAndValues.length; i++)
        {
            combo.add(labelsAndValues[i][0]);
        }
        combo.addSelectionListener(new SelectionAdapter()
        {

            public void widgetSelected(SelectionEvent evt)
            {
                String oldValue = value;
                // The selection index picks the row, and column 1 becomes the value; with rows
                // {{"Low","1"},{"High","2"}}, choosing "High" sets value to "2".
                value = labelsAndValues[((Combo) evt.getSource()).getSelectionIndex()][1];
                setPresentsDefaultValue(false);
                fireValueChanged(VALUE, oldValue, value);
            }
        });

        return combo;
    }

    protected void doLoad() {
        updateValue(getPreferenceStore().getString(getPreferenceName()));
    }

    private void updateValue(String val) {
        value = val;
        // value is kept even when the combo is not yet built, so a later doStore still sees it.
        if (combo == null)
            return;
        if (value != null)
        {
            boolean found = false;
            for (int i = 0; i < labelsAndValues.length; i++)
            {
                if (labelsAndValues[i][1].equals(value))
                {
                    found = true;
                    combo.select(i);
                    break;
                }
            }
            if (found)
                return;
        }
        // A null value or one matching no row selects the first entry, while the value field keeps
        // the unmatched string.
        combo.select(0);
    }

    protected void doLoadDefault() {
        updateValue(getPreferenceStore().getDefaultString(getPreferenceName()));
    }

    protected void doStore() {
        // A null value resets the preference to its default instead of writing a value.
        if (value == null)
        {
            getPreferenceStore().setToDefault(getPreferenceName());
        } else {
            getPreferenceStore().setValue(getPreferenceName(), value);
        }
    }

    public int getNumberOfControls()
    {
        return 1;
    }

}

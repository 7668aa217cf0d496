package com.galtenor.kxqp.ui.provider;

import android.database.MatrixCursor;

import java.util.Map;

/**
 * The cursor a provider answers with: named columns, and rows added as maps from column name to
 * value (a column the map lacks is null).
 */
public class ResultCursor extends MatrixCursor {

    private final String[] columns;

    public ResultCursor(String[] columns) {
        super(columns);
        this.columns = columns;
    }

    public void addRow(Map<?, ?> row) {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = row.get(columns[i]);
        }
        addRow(values);
    }
}

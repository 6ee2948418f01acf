/*
 * STAND-IN for the i2 Explore catalog server's client, which can't be had here.
 * It reads the catalog from a folder of CSV files, one file per table.
 */
package com.i2.explore.xdapi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A connection to a catalog held as a folder of CSV files.
 */
public class XDConnection {

    private String _catalogDir;

    public XDConnection(String catalogDir) {
        _catalogDir = catalogDir;
    }

    /**
     * Reads &lt;catalogDir&gt;/&lt;table&gt;.csv (first line the column names, no quoting)
     * and returns, in file order, a HashMap of column name to value for each row
     * whose values equal the criteria's for every criteria key that is a column.
     * Keys that are not columns are ignored; null criteria give every row.
     */
    public ArrayList query(String table, HashMap criteria) throws IOException {
        ArrayList rows = new ArrayList();
        BufferedReader reader = new BufferedReader(new FileReader(_catalogDir + "/" + table + ".csv"));
        try {
            String line = reader.readLine();
            if (line == null) {
                return rows;
            }
            String[] columns = line.split(",", -1);
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                String[] values = line.split(",", -1);
                HashMap row = new HashMap();
                boolean matches = true;
                for (int i = 0; i < columns.length; i++) {
                    String value = (i < values.length) ? values[i] : "";
                    row.put(columns[i], value);
                    if (criteria != null && criteria.containsKey(columns[i])
                            && !value.equals(criteria.get(columns[i]))) {
                        matches = false;
                    }
                }
                if (matches) {
                    rows.add(row);
                }
            }
        } finally {
            reader.close();
        }
        return rows;
    }
}

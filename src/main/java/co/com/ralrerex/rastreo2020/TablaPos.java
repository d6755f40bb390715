package co.com.ralrerex.rastreo2020;

import android.content.Context;
import android.graphics.Color;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Fills a TableLayout with a header row and one row per entry, and keeps the entries' values in
 * table order so later loads can update rows by their first value (the plate).
 */
public class TablaPos {
    private TableLayout tableLayout;
    private Context context;
    private TableRow header;
    private ArrayList<String[]> data = new ArrayList<>();

    public TablaPos(TableLayout tableLayout, Context context) {
        this.tableLayout = tableLayout;
        this.context = context;
    }

    public void addHeader(String[] titulos) {
        header = new TableRow(context);
        addCells(header, titulos);
        tableLayout.addView(header, 0);
    }

    public void backgoundHeader(int color) {
        header.setBackgroundColor(color);
        for (int i = 0; i < header.getChildCount(); i++) {
            ((TextView) header.getChildAt(i)).setTextColor(Color.WHITE);
        }
    }

    public void addHData(ArrayList<String[]> filas) {
        for (String[] fila : filas) {
            addItems(fila);
        }
    }

    public void addItems(String[] item) {
        TableRow fila = new TableRow(context);
        addCells(fila, item);
        tableLayout.addView(fila);
        data.add(item);
    }

    /**
     * A row whose first value matches an item's takes that item's values. An item with a first
     * value not shown yet becomes a new row.
     */
    public void modificarItems(ArrayList<String[]> items) {
        for (String[] item : items) {
            int index = indexOf(item[0]);
            if (index < 0) {
                addItems(item);
                continue;
            }
            data.set(index, item);
            TableRow fila = (TableRow) tableLayout.getChildAt(index + 1);
            fila.removeAllViews();
            addCells(fila, item);
        }
    }

    /**
     * The values of the rows under the header, in table order.
     */
    public ArrayList<String[]> getindexR() {
        return data;
    }

    private int indexOf(String placa) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i)[0].equals(placa)) {
                return i;
            }
        }
        return -1;
    }

    private void addCells(TableRow fila, String[] valores) {
        for (String valor : valores) {
            TextView celda = new TextView(context);
            celda.setText(valor);
            celda.setPadding(8, 8, 8, 8);
            fila.addView(celda);
        }
    }
}

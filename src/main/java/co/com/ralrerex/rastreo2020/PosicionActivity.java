/*
 * Shows a toolbar and fills the tbPrincipal table with five rows of three text cells, whose labels
 * come from a counter that grows by three per row.
 */
package co.com.ralrerex.rastreo2020;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class PosicionActivity extends AppCompatActivity {
    private TableLayout tableLayout;
    private int num_celda=1;
    private int id_fila;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posicion);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tableLayout = findViewById(R.id.tbPrincipal);
        // num_celda starts at 1 and grows by 3 per row, so the first cells read 1, 4, 7, 10 and
        // 13. The other two cells append "1" or "2" to that number; row two, for example, shows
        // "celda n 4", "celda n 41" and "celda n 42".
        for (int i = 0; i <5 ; i++) {
            TableRow fila = new TableRow(this);
            // Rows get ids 100 to 104, and the three cells of a row all share the id i+200.
            fila.setId(i+100);
            TextView tv_col1 = new TextView(this);
            tv_col1.setId(i+200);
            tv_col1.setText("celda n "+num_celda);

            TextView tv_col2 = new TextView(this);
            tv_col2.setId(i+200);
            tv_col2.setText("celda n "+num_celda+"1");

            TextView tv_col3 = new TextView(this);
            tv_col3.setId(i+200);
            tv_col3.setText("celda n "+num_celda+"2");

            fila.addView(tv_col1);
            fila.addView(tv_col2);
            fila.addView(tv_col3);

            tableLayout.addView(fila);
            num_celda+=3;
        }
    }
}

package co.com.ralrerex.rastreo2020;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Launcher screen. Holds the client and map values the fragments and the service read, starts
 * the alerts service and shows the vehicles table.
 */
public class MainActivity extends AppCompatActivity {
    public static String id_cliente = "2";
    public static String nom_cliente = "Cliente 2";
    /**
     * 0 shows the live map. Any other value draws the route stored in arrayList.
     */
    public static int tipo_mapa = 0;
    /**
     * Route entries, each "title;snippet;latitude;longitude;heading".
     */
    public static ArrayList<String> arrayList = new ArrayList<>();
    /**
     * Base address of the tracking platform. Every request appends its path to it.
     */
    public static String url_servidor = "https://www.gps-platform.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mostrar(PosicionesFragment.newInstance("", ""));
        startService(new Intent(this, RalrerexService.class));
    }

    private void mostrar(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_vehiculos:
                mostrar(PosicionesFragment.newInstance("", ""));
                return true;
            case R.id.menu_mapa:
                mostrar(MapFragment.newInstance("", ""));
                return true;
            case R.id.menu_posicion:
                startActivity(new Intent(this, PosicionActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

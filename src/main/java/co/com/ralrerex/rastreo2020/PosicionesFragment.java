/*
 * Shows the positions of a client's vehicles in a table and reloads them from the server every 12
 * seconds. onCreateView builds the table through TablaPos with a header and placeholder rows, then
 * miThread runs one getData fetch at once and starts a thread that runs another after each
 * 12-second wait. Each getData posts MainActivity's client id in the background and keeps the last
 * non-empty response line that parses as a JSON array. On the main thread it turns each object
 * into a five-value row. The first handled result adds its rows with addItems, and every result
 * then passes its collected list to TablaPos.modificarItems. The static run flag, set in onCreate,
 * and isAdded together keep the reload loop alive.
 */
package co.com.ralrerex.rastreo2020;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the latest positions of the client's vehicles in a table
 * and refreshes them periodically.
 * Use the {@link PosicionesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PosicionesFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Log tag for every log call in this file; the per-row JSON messages append " liear" to it.
     */
    public static String textlog ="STKGPS - PosFragm";
    /**
     * Connection of the latest getData task. All tasks of this fragment share this one field, and
     * each doInBackground reassigns it before reading it.
     */
    HttpURLConnection conn;
    Context contexto;
    private String mParam1;
    private String mParam2;
    View rootView;
    /**
     * Static, so every instance shares it. Each thread started by miThread keeps looping while it
     * is true and its fragment is added.
     */
    public static  boolean run=true;
    /**
     * Set in onAttach only when the host implements OnFragmentInteractionListener and cleared in
     * onDetach; onButtonPressed does nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Rebuilt with header and placeholder rows on each onCreateView, then filled by
     * getData.onPostExecute.
     */
    private  TablaPos tablaPos;
    View view;
    TableLayout tableLayout;
    TableLayout tbl;
    /**
     * Three column labels, while rows built from the server carry five values (placa, fecha,
     * posicion, ignicion, velocidad); both are passed to TablaPos as they are.
     */
    private  String[] header={"Placa","Fecha","Posicion"};
    /**
     * Count of getData results this fragment has handled; 0 means the next result is the first, so
     * its rows are added rather than collected for an update.
     */
    private int numact=0;

    /**
     * Built with the fragment, so it is bound to the looper of the thread that creates it,
     * normally the main thread; doInBackground posts its connection message through it.
     */
    final Handler handle = new Handler();
    /**
     * Placeholder rows from getCliente. Nothing here clears the list, so each call appends one
     * more: a second onCreateView on the same instance passes two rows to addHData.
     */
    private ArrayList<String[]>rows = new ArrayList<>();
    /**
     * Rows collected by the latest onPostExecute for modificarItems; each result replaces it with
     * a new list.
     */
    private ArrayList<String[]>rows2 = new ArrayList<>();
    /**
     * Starts one fetch each time it runs, for example when posted to handle.
     */
    final Runnable proceso = new Runnable() {
        @Override
        public void run() {
            Log.w(textlog,"run");
            new getData().execute();
        }
    };
    public PosicionesFragment() {
        // Required empty public constructor
        Log.d(textlog,"Posiciones 0 ");
    }

    
    /**
     * The system keeps the arguments bundle when it recreates the fragment, so onCreate reads the
     * two strings back from there.
     */
    public static PosicionesFragment newInstance(String param1, String param2) {
        PosicionesFragment fragment = new PosicionesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        Log.d(textlog,"Posiciones 1 ");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        Log.d(textlog, "Retomando ");
        // run is static and every loop thread of this class tests it, so setting it true here lets
        // any earlier thread whose fragment is still added keep looping.
        MapFragment.run=false;
        run=true;

    }
    /**
     * Appends one fixed placeholder row and returns the same list object, not a copy.
     */
    private  ArrayList<String[]> getCliente(){
        rows.add(new String[]{"1","andresqqq","morales"});
        return rows;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view=inflater.inflate(R.layout.fragment_posiciones, container, false);
        tableLayout = view.findViewById(R.id.tbPrincipal);
          // The view passed to Snackbar.make, which shows the message on the screen that holds it.
          rootView=view;
        // The title uses the client name that MainActivity holds in a static field.
        getActivity().setTitle("Vehiculos - "+MainActivity.nom_cliente);
             // The header and placeholder rows go in before any server data arrives.
             tablaPos = new TablaPos(tableLayout,view.getContext());
        tablaPos.addHeader(header);
        tablaPos.addHData(getCliente());
        tbl=view.findViewById(R.id.tbPrincipal);

        // Header background is dark green, RGB (1, 127, 25).
        tablaPos.backgoundHeader(Color.rgb(1, 127, 25));
        // Each time the view is created, this starts another loop thread. It ends once this
        // fragment is removed.
        miThread();
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } 
        contexto=context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    /**
     * Logs the list returned by TablaPos.getindexR and the first two values of each of its
     * entries; it changes nothing.
     */
    public void recorreData(){
        Log.w(textlog, tablaPos.getindexR()+"" );
        for(int x=0;x<tablaPos.getindexR().size();x++){
            Log.w(textlog,tablaPos.getindexR().get(x)[0]+" "+tablaPos.getindexR().get(x)[1]);
        }
        String[] d={"col 1","Col 2","Col 3"};

    }

    /**
     * The fetch started here fills the table at once, because the loop's first fetch comes only
     * after its first wait. Example: a view created at t=0 fetches at about 0, 12 and 24 s, since
     * execute returns without waiting for the task.
     */
    protected void miThread(){
        Log.w(textlog,"miThread");

        new  getData().execute();

        // reloads the positions every 12 seconds while the fragment is active
        Thread t=new Thread(){
             @Override
            public  void run(){
                 // run is checked only after the 12 s wait and the fetch. Once run turns false or
                 // the fragment is removed, one more fetch can still start before the loop ends.
                 while (run && isAdded()){
                     Log.w(textlog,"while");

                     // Twelve one-second sleeps make the 12-second period.
                     for(int i=0;i<12;i++){
                         SystemClock.sleep(1000);
                     }
                    new getData().execute();
                 }
             }

        };
        t.start();
    }
    /**
     * Interface that activities containing this fragment can implement to
     * receive interaction events from it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * One fetch-and-show cycle: doInBackground downloads and parses off the main thread, then
     * onPostExecute updates the table on it. As an inner class it reads and writes the fragment's
     * conn, numact, rows2 and tablaPos.
     */
    class  getData extends AsyncTask<Void,Void ,String> {
        JSONObject json2;
        JSONArray arr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Always returns "OK"; a failed request shows only as arr staying null, which
         * onPostExecute handles.
         */
        @Override
        protected String doInBackground(Void... voids) {
            BufferedWriter writer;
            InputStream input;
            RequestHandler rh = new RequestHandler();
            StringBuilder result = new StringBuilder();
            URL url = null;
            try {
                Log.w(textlog,"2131689573");
                url = new URL(MainActivity.url_servidor+"/plataforma/stk_movil/getData_2019.php");
                Log.w(textlog,url+"");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {

                conn=(HttpURLConnection) url.openConnection();
                // Reads give up after 15 s without data, and connecting gives up after 10 s.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // The client id goes in the POST body as a single form-encoded pair
                // id_cliente=<value>, escaped by Uri.Builder.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_cliente", MainActivity.id_cliente);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8")
                );
                // Closing the writer and stream ends the request body before connect.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                Log.w(textlog,"doInBackground ");
            } catch (IOException e) {
                // Views belong to the main thread, so the message is shown from there.
                handle.post(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(rootView, "Por favor verifique su conexion", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });
                e.printStackTrace();
            }

            try {
                // getResponseCode waits for the server's status; any status other than 200 leaves
                // arr null.
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read data from response.
                    input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    String line;
                    // Each non-empty line is parsed on its own. A later line that parses replaces
                    // arr, and a line that fails leaves the earlier value, so lines "[...]" then
                    // "x" keep the first array.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                        Log.e(textlog," lineaserver "+line);
                        try {
                            if (line.length()>0){

                                arr = new JSONArray(line);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            return "OK";
        }
        @Override
        protected  void onPostExecute(String s){
            super.onPostExecute(s);
            if (s.equals("OK")){

            }
            // A new list for each result, so modificarItems receives only this result's rows.
            rows2=new ArrayList<>();
            try {
                // With arr null this throws, and the outer catch shows the connection message
                // instead of rows.
                for(int z=0;z<arr.length();z++){

                    try {

                        json2=arr.getJSONObject(z);
                        Log.e(textlog+" liear","  " +json2);

                        TableRow fila=new TableRow(getActivity());
                        // A missing key throws JSONException, which skips only that vehicle.
                        String[] item={json2.getString("placa"),json2.getString("fecha"),json2.getString("posicion"),json2.getString("ignicion"),json2.getString("velocidad")};
                        // first load adds the rows, later loads collect them for an update
                        if (numact==0){
                            tablaPos.addItems(item);
                        }else{
                            Log.d(textlog," Actualice");
                            rows2.add(item);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (NullPointerException e){}
                }

            }catch (NullPointerException nu){
                Snackbar.make(rootView, "Por favor verifique su conexion", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            // Counted even when arr was null, so after a failed first fetch later results take the
            // modificarItems path.
            numact++;
            try {
                // On the first handled result rows2 is still empty.
                tablaPos.modificarItems(rows2);
            }catch (NullPointerException e){
            }

        }
    }

}

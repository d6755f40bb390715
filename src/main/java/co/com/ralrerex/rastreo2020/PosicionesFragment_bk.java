/*
 * Shows a vehicle table filled once from the server. onCreateView builds the table through
 * TablaPos with a header and three placeholder rows, then miThread runs a single getData task.
 * That task posts a fixed client id and keeps the last non-empty response line that parses as a
 * JSON array. On the main thread it then adds each object's placa, fecha and posicion to the table
 * with TablaPos.addItems. Nothing in this class repeats the fetch afterwards.
 */
package co.com.ralrerex.rastreo2020;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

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
 * Earlier version of the positions fragment that loads the vehicle table once.
 * Use the {@link PosicionesFragment_bk#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PosicionesFragment_bk extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Shared by the getData tasks of this fragment; doInBackground assigns it before reading it.
     */
    HttpURLConnection conn;
    Context contexto;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private  TablaPos tablaPos;
    View view;
    TableLayout tableLayout;
    /**
     * Three labels, one per value that onPostExecute puts in each row.
     */
    private  String[] header={"ID","Nombre","Apellido"};

    final Handler handle = new Handler();
    /**
     * Placeholder rows; each getCliente call appends three more, so a second onCreateView on the
     * same instance passes six.
     */
    private ArrayList<String[]>rows = new ArrayList<>();
    final Runnable proceso = new Runnable() {
        @Override
        public void run() {
            Log.w("STKGPS","run");
            new getData().execute();
        }
    };

    public PosicionesFragment_bk() {
        // Required empty public constructor
        Log.d("STKGPS","Posiciones 0 ");
    }
    
    /**
     * The arguments bundle survives fragment recreation, and onCreate reads the two strings from
     * it.
     */
    public static PosicionesFragment_bk newInstance(String param1, String param2) {
        PosicionesFragment_bk fragment = new PosicionesFragment_bk();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        Log.d("STKGPS","Posiciones 1 ");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }


    }
    /**
     * Appends three fixed rows and returns the same list object.
     */
    private  ArrayList<String[]> getCliente(){
        rows.add(new String[]{"1","andresqqq","morales"});
        rows.add(new String[]{"2","pedro","lopez"});
        rows.add(new String[]{"3","aa","dasdadsdsdsdsdsdsd"});
        return rows;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view=inflater.inflate(R.layout.fragment_posiciones, container, false);
        tableLayout = view.findViewById(R.id.tbPrincipal);

         // The header and placeholder rows are in place before the server answers.
         tablaPos = new TablaPos(tableLayout,view.getContext());
        tablaPos.addHeader(header);
        tablaPos.addHData(getCliente());

        tablaPos.backgoundHeader(Color.BLUE);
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
     * Executes one getData and returns; the task's work runs on AsyncTask's background executor,
     * and nothing here repeats it.
     */
    protected void miThread(){
        Log.w("STKGPS","miThread");
         new  getData().execute();

    }
    /**
     * Interface that activities containing this fragment can implement to
     * receive interaction events from it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Inner class, so it reaches tablaPos and conn; doInBackground fetches off the main thread and
     * onPostExecute fills the table on it.
     */
    class  getData extends AsyncTask<Void,Void ,String> {
        JSONObject json2;
        JSONArray arr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Always returns "OK"; failures leave arr null, which onPostExecute checks.
         */
        @Override
        protected String doInBackground(Void... voids) {
            BufferedWriter writer;
            InputStream input;
            RequestHandler rh = new RequestHandler();
            StringBuilder result = new StringBuilder();
            URL url = null;
            try {
                Log.w("STKGPS","2131689573");
                url = new URL(MainActivity.url_servidor+"/plataforma/stk_movil/getData_2019.php");
                Log.w("STKGPS",url+"");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {

                conn=(HttpURLConnection) url.openConnection();
                // Reads time out after 15 s, connecting after 10 s.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                // The client id is fixed at 2 and is sent as the form body id_cliente=2.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_cliente",2+"");
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8")
                );
                // The body is written and closed before connect.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                Log.w("STKGPS","paso 3 ");
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Any status other than 200 skips the reading loop and leaves arr null.
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read data from response.
                    input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    String line;
                    // Every non-empty line is parsed separately; the last one that parses as an
                    // array is kept in arr.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                        Log.e("STKGPS"," lineaserver "+line);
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
            // arr is set only by a response line that parsed as a JSON array. Without it, or once
            // the fragment has left its activity, there is nothing to add.
            if (arr == null || getActivity() == null) {
                return;
            }
            // One table row per object in the array, in the server's order.
            for(int z=0;z<arr.length();z++){
                try {
                    json2=arr.getJSONObject(z);
                    TableLayout tabla = getActivity().findViewById(R.id.tbPrincipal);
                    Log.e("STKGPS liear","  " +json2.get("placa"));
                    TableRow fila=new TableRow(getActivity());
                    TextView placa=new TextView(getActivity());
                    placa.setText(json2.getString("placa"));

                    TextView posicion=new TextView(getActivity());
                    posicion.setText(json2.getString("posicion"));

                    TextView fecha=new TextView(getActivity());
                    fecha.setText(json2.getString("fecha"));

                    TextView ignicion=new TextView(getActivity());
                    ignicion.setText(json2.getString("ignicion"));

                    // Three values in header order (placa, fecha, posicion) go to TablaPos.
                    String[] item={json2.getString("placa"),json2.getString("fecha"),json2.getString("posicion")};
                    tablaPos.addItems(item);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}

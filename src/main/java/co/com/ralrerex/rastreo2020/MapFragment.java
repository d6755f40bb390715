/*
 * Shows vehicle positions on a Google map in one of two modes, picked by MainActivity.tipo_mapa.
 * When it is nonzero, the map-ready callback in onCreateView draws the stored route from
 * MainActivity.arrayList once, as heading markers joined by a polyline, and fits the camera to it.
 * When it is zero, miThread fetches live positions through getData right away and then every 12
 * seconds while the static run flag is true and the fragment is added. Each fetch replaces all
 * markers and refreshes listaPlaca, which the plate search button reads. A spinner switches the
 * map type once the map exists.
 */
package co.com.ralrerex.rastreo2020;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Log tag passed to every Log call in this class.
     */
    public static String textlog = "STKGPS - MapFragm";
    /**
     * Static, so one flag is shared by all instances. It keeps the polling loop in miThread alive
     * while true and the fragment is added.
     */
    public static boolean run = true;

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach only when the host activity implements the interface, and cleared in
     * onDetach; onButtonPressed forwards to it only while it is set.
     */
    private OnFragmentInteractionListener mListener;
    private MapFragment mapFragment;
    /**
     * Null until onMapReady runs; the spinner handler and onPostExecute check for null before
     * touching it, so work that arrives early is dropped.
     */
    private GoogleMap mMap;
    /**
     * Written by every getData run in doInBackground and then read in the same run to get the
     * response.
     */
    HttpURLConnection conn;
    /**
     * Maps a placa value to its JSON row from the fetches. A later row with the same placa
     * replaces the earlier one, and entries are not removed between fetches.
     */
    HashMap<String, JSONObject> listaPlaca = new HashMap<>(); //Lista placas

    public MapFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MapFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static MapFragment newInstance(String param1, String param2) {
        // The two strings travel in the arguments Bundle so that onCreate can read them back into
        // mParam1 and mParam2, also when the system recreates the fragment.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Clears PosicionesFragment.run and sets this class's static run to true, so the polling
        // loop started by miThread may run even if run was false before.
        PosicionesFragment.run=false;
        run=true;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The title carries the client name held in MainActivity.nom_cliente.
        getActivity().setTitle("Map - "+MainActivity.nom_cliente);
        PosicionesFragment.run=false;
        // Collects every route point so the camera can later be fitted to all of them at once.
        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // This local SupportMapFragment is the child with id fraMapa in fragment_map, found
        // through the child fragment manager. getMapAsync hands over the map later on the main
        // thread, so mMap is still null when onCreateView returns.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fraMapa);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                //Obtengo latitudes y logitudes
                LatLng pos1 = new LatLng(4.25242, -74.2525);
                CameraPosition cameraPosition1 = new CameraPosition.Builder().target(pos1).zoom(6).build();
                // A nonzero tipo_mapa means route mode: the stored points are drawn once here.
                // Zero means live mode, which is started further down and skips this block.
                if (MainActivity.tipo_mapa!=0){
                    final PolylineOptions lineOptions = new PolylineOptions();
                    ArrayList<LatLng> points=new ArrayList<LatLng>();
                    for (int i = 0; i <MainActivity.arrayList.size() ; i++) {
                        // Each row must hold at least five semicolon-separated fields: title,
                        // snippet, latitude, longitude and heading. For example
                        // "ABC123;x;4.6;-74.1;ne" gives a marker at (4.6, -74.1) with the ne
                        // arrow. A row with fewer fields or a non-numeric coordinate throws inside
                        // onMapReady.
                        String partes[]=MainActivity.arrayList.get(i).split(";");
                        double lat= Double.parseDouble(partes[2]);
                        double lng= Double.parseDouble(partes[3]);

                        String heading=partes[4];
                        Log.e(textlog," sentido "+heading);
                        // Starts with the dot icon and swaps it for one of eight compass arrows.
                        // The heading is uppercased first, so "so" and "SO" both pick the so
                        // drawable, and any other text keeps the dot.
                        BitmapDescriptor gifa = BitmapDescriptorFactory.fromResource(R.drawable.punto);
                       if (heading.toUpperCase().equals("N")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.n);}
                        else{if (heading.toUpperCase().equals("NE")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.ne);}
                        else{if (heading.toUpperCase().equals("E")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.e);}
                        else{if (heading.toUpperCase().equals("SE")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.se);}
                        else{if (heading.toUpperCase().equals("S")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.s);}
                        else{if (heading.toUpperCase().equals("SO")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.so);}
                        else{if (heading.toUpperCase().equals("O")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.o);}
                        else{if (heading.toUpperCase().equals("NO")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.no);}
                        }}}}}}}//Fin if


                        LatLng pos_punto=new LatLng(lat, lng);
                        points.add(pos_punto);

                        mMap.addMarker(new MarkerOptions().position(pos_punto).title(partes[0]).snippet(partes[1]).icon(gifa));//Marcador con el nombre del objeto, con la fecha y la hora
                        boundsBuilder.include(pos_punto);
                    }
                    // The polyline joins the points in list order, so the row order in
                    // MainActivity.arrayList sets the drawn path. It has a width of 80 and
                    // straight, non-geodesic segments.
                    lineOptions.addAll(points);
                    lineOptions.width(80f);
                    lineOptions.color(0xAAFF4D4D);//red alpha 170
                    lineOptions.geodesic(false);
                    mMap.addPolyline(lineOptions);
                    try {
                        // build() throws IllegalStateException when no point was included. The
                        // camera animates to fit all points with 30 px of padding.
                        final LatLngBounds bounds = boundsBuilder.build();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                    } catch (IllegalStateException e) { //Ruta vacia: la camara no se mueve
                    }


                }
            }//FIn de onmapready
        });;



// Only live mode starts the fetch and polling loop; route mode shows a fixed snapshot.
if (MainActivity.tipo_mapa==0){miThread();}




            // Spinner positions map to map types: 0 normal, 1 hybrid, 2 terrain. Any other
            // position leaves the map type unchanged.
            final Spinner spinner = rootView.findViewById(R.id.spinner1);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.e(textlog," lineaserver "+position);
                    // A selection made before the map is ready has no map to change.
                    if (mMap == null) {
                        return;
                    }
                    switch (position){
                        case 0:mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);break;
                        case 1:mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);break;
                        case 2:mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);break;
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            final Button btPbuscar = rootView.findViewById(R.id.btBplacaMapa);
            btPbuscar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The typed text is uppercased before the lookup, so "abc123" finds the key
                    // "ABC123" but never a key stored in lowercase. A missing plate returns null,
                    // and the following getString throws NullPointerException, which is caught to
                    // show the toast. A null mMap ends in the same toast. On success the camera
                    // jumps, without animation, to zoom 15 centred on that vehicle.
                    EditText etBuscar = rootView.findViewById(R.id.etBplaca);
                    try {

                        Log.e(textlog, " buscar " + etBuscar.getText());
                        JSONObject objBuscar = listaPlaca.get(etBuscar.getText().toString().toUpperCase());
                        Log.e(textlog, " buscar " + objBuscar);

                        double lat = Double.parseDouble(objBuscar.getString("latitud"));
                        double lng = Double.parseDouble(objBuscar.getString("longitud"));
                        LatLng pos_placa_buscar = new LatLng(lat, lng);
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(pos_placa_buscar).zoom(15).build();
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) { //Placa no encontrada
                        Toast.makeText(getContext(), "Erro plana no encontrada", Toast.LENGTH_SHORT).show();
                    }
                }
            });


            return rootView;
        }


    //Termina oncreate










    protected void miThread(){
        // Fetches positions once right away, then starts a background loop driven by the static
        // run flag. The loop ends once this fragment is removed.
        Log.w(textlog,"miThread");
        // Runs one fetch at once so markers appear without waiting for the first 12-second cycle.
        new getData().execute();

        Thread t = new Thread() {
            public void run() {
                // Both conditions are checked once per cycle, before each wait. isAdded turns
                // false once the fragment is removed, and setting the static run to false stops
                // the loop of every instance.
                while(run && isAdded()){
                    Log.w(textlog,"while");

                    // Twelve one-second sleeps, so the positions reload every 12 seconds while
                    // run is true.
                    for (int i = 0; i <12 ; i++) {
                        SystemClock.sleep(1000); //1000 es un segundo.
                    }
                    new getData().execute();
                }
            }

        };

        t.start();
    }


    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Does nothing when the host does not implement OnFragmentInteractionListener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(textlog," atach ");

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference makes onButtonPressed a no-op after the fragment leaves its
        // activity.
        mListener = null;
    }

    public void addListenerOnButton() {



    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs one fetch. doInBackground POSTs the client id to getData_2019.php on
     * MainActivity.url_servidor and keeps the parsed JSON array in arr. onPostExecute then runs on
     * the main thread and redraws every vehicle marker from arr.
     */
    class getData extends AsyncTask<Void, Void, String> {
        /**
         * Stays null when the request fails, the status is not 200 or no line parses, and a null
         * arr makes onPostExecute return without clearing the map.
         */
        JSONArray arr;
        /**
         * Holds the row being drawn in the onPostExecute loop.
         */
        JSONObject json2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... param) {
            RequestHandler rh = new RequestHandler();
            URL url = null;
            try {
                Log.w(textlog,"2131689573");
                url = new URL(MainActivity.url_servidor+"/plataforma/stk_movil/getData_2019.php");
                Log.w(textlog,url+"");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            try {


                conn = (HttpURLConnection) url.openConnection();
                // The timeouts are in milliseconds: 15 s to read and 10 s to connect.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The body is a form-encoded query string, for example id_cliente=12, built by
                // Uri.Builder so that special characters in the id are percent-encoded.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_cliente", MainActivity.id_cliente);

                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();


                Log.w(textlog,"doInBackground ");
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Any status other than 200 skips reading, so arr stays null and the map is left
                // as it was.
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // Each non-empty line is parsed on its own, so the server must send the whole
                    // array on a single line. A later line that parses replaces arr, and a line
                    // that fails to parse leaves the previous value.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);

                        Log.e(textlog," lineaserver "+line);

                            try {
                               if (line.length() > 0) {
                                   arr = new JSONArray(line);
                              }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }




                    }


            } } catch (IOException e) {
                e.printStackTrace();
            }

            // The result is always "OK"; onPostExecute decides what to do from arr, not from this
            // string.
            return "OK";
        } //fin doInbackground


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // No data received from the server, or no map to draw on yet
            if (arr == null || mMap == null) {
                return;
            }
            // A fresh builder on each refresh means the camera fits only the vehicles in this
            // fetch.
            final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            // Removes every marker and polyline on the map before redrawing, so vehicles missing
            // from this fetch disappear.
            mMap.clear();

            for (int z = 0; z < arr.length(); z++) {


                try {
                    // Each row needs latitud, longitud, img, placa, fecha, posicion and ignicion.
                    // A missing key throws JSONException and skips the rest of that row only.
                    // Because the marker is added before posicion and ignicion are read, a row
                    // without them still shows a marker but stays out of the camera bounds.
                    json2 = arr.getJSONObject(z);
                    double lat= Double.parseDouble(json2.getString("latitud"));
                    double lng= Double.parseDouble(json2.getString("longitud"));
                    LatLng pos_vehiculo = new LatLng(lat, lng);
                    // img is lowercased and matched by name in the chain below. For example "TAXI"
                    // becomes "taxi" and picks the taxi drawable, while a name not in the chain
                    // reaches the last else and gets the truck icon.
                    String gif=json2.getString("img").toLowerCase();
                    Log.e(textlog,"  "+gif);
                    BitmapDescriptor gifa = BitmapDescriptorFactory.fromResource(R.drawable.bus);
                    if (gif.equals("bici3")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.bici3);}
                    else{if (gif.equals("airplane")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.airplane);}
                        else{if (gif.equals("barco")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.barco);}
                            else{if (gif.equals("bulldozer")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.bulldozer);}
                                else{if (gif.equals("bus")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.bus);}
                                    else{if (gif.equals("camioneta")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.camioneta);}
                                        else{if (gif.equals("cargafrontal")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.cargafrontal);}
                                            else{if (gif.equals("carred")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.carred);}
                                                else{if (gif.equals("carrotanque")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.carrotanque);}
                                                    else{if (gif.equals("excavadora")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.excavadora);}
                                                        else{if (gif.equals("excavator")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.excavator);}
                                                            else{if (gif.equals("fireescape")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.fireescape);}
                                                                else{if (gif.equals("grua")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.grua);}
                                                                    else{if (gif.equals("helicopter")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.helicopter);}
                                                                        else{if (gif.equals("manipula")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.manipula);}
                                                                            else{if (gif.equals("minicargador")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.minicargador);}
                                                                                else{if (gif.equals("miniretro")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.miniretro);}
                                                                                    else{if (gif.equals("moto")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.moto);}
                                                                                        else{if (gif.equals("quadbikeblue")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.quadbikeblue);}
                                                                                            else{if (gif.equals("retroexcavadora")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.retroexcavadora);}
                                                                                                else{if (gif.equals("school_bus")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.school_bus);}
                                                                                                    else{if (gif.equals("taxi")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.taxi);}
                                                                                                        else{if (gif.equals("truck")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.truck);}
                                                                                                            else{if (gif.equals("trucksel")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.trucksel);}
                                                                                                                else{if (gif.equals("volqueta")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.volqueta);}
                                                                                                                    else{if (gif.equals("volquetas")){gifa = BitmapDescriptorFactory.fromResource(R.drawable.volquetas);}
                                                                                                                        else{ gifa = BitmapDescriptorFactory.fromResource(R.drawable.truck);}
                                                                                                                    }}}}}}}}}}}}}}}}}}}}}}}}}

                    //Placas
                    listaPlaca.put(json2.getString("placa"),json2);
                    // The row was just stored in listaPlaca under its placa exactly as sent, so
                    // the search finds it only if the server sends that value in uppercase.
                    String title=json2.getString("placa");
                    String snipet=json2.getString("fecha")+"\naca";
                    mMap.addMarker(new MarkerOptions().position(pos_vehiculo).title(title).snippet("Fecha: "+snipet).icon(gifa));
                    String fila[]={json2.getString("placa"), json2.getString("fecha"), json2.getString("posicion"), json2.getString("ignicion")};

                    // Only rows that got this far without an exception count toward the camera
                    // bounds.
                    boundsBuilder.include(pos_vehiculo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (NullPointerException nu){
                    nu.printStackTrace();
                }
            } //fin for

            try {
                // Rebuilt from this fetch only, so in live mode the camera refits to the current
                // fleet on every refresh, with 20 px of padding.
                final LatLngBounds bounds = boundsBuilder.build();
                int padding=20;
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            } catch (IllegalStateException e) { //Ningun vehiculo dibujado: la camara no se mueve
            }


        } // Fin Onpost





    }///Fin aSYNC
}

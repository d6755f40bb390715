/*
 * Runs as a started service that polls the server for alert messages and shows each one as a
 * system notification. onCreate sets up the notification channel, keeps the service as a static
 * context and starts the polling thread through miThread. onStartCommand calls miThread again,
 * which returns when a loop already exists. Every ten seconds the loop executes
 * getAlertas_mensajes, which posts a client id, parses the response as a JSON array and, on the
 * main thread, calls the static showNotification for each non-empty object. onDestroy clears hilo,
 * which ends the loop after its current wait.
 */
package co.com.ralrerex.rastreo2020;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalrerexService extends Service {
    /**
     * Log tag for this service and its task.
     */
    private static String textlog="Rastreo service";
    private NotificationManager notificationManager;
    private Intent showTaskIntent;
    /**
     * Static because getAlertas_mensajes is a static class and cannot reach instance fields; all
     * its tasks share this field.
     */
    private static HttpURLConnection conn;
    /**
     * Used both when creating the channel and when building every notification.
     */
    private  static  final String CHANNEL_ID = "stknike";
    private static  final  int ID_NOTIFICACION=1234;
    /**
     * Static so the static showNotification can build intents and notifications; it is null until
     * onCreate sets it.
     */
    private  static Context contexto;
    public SharedPreferences sharedPref;
    /**
     * Read from preferences in onCreate, or the empty string when no value is stored.
     */
    private static String id_movil;
    /**
     * The service's one alerts loop, or null before it starts and after the service is destroyed.
     */
    private volatile Thread hilo;
    @Override
    public void onCreate() {
        super.onCreate();

        Log.e(textlog," Servicio creado: ");

        notificationManager=(NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        showTaskIntent=new Intent(getApplicationContext(),MainActivity.class);
        createNotificationChannel();
        contexto=this;
        // Preferences file "Ralrerex", private to this app.
        sharedPref = getSharedPreferences("Ralrerex", Context.MODE_PRIVATE);
        id_movil=sharedPref.getString("id_movil","");
        // onCreate starts the loop here. onStartCommand calls miThread too, which finds it running.
        miThread();

    }
    protected void miThread(){
        Log.w(textlog,"miThread");
        // A non-null hilo means a loop already exists, so repeated onStartCommand calls start no
        // second thread.
        if (hilo!=null){
            return;
        }
        Thread t=new Thread(){
            @Override
            public  void run(){
                // Fetches the alerts right away, then every ten seconds, until the service is
                // destroyed.
                while (hilo==this){
                    Log.w(textlog,"cicle");
                    new getAlertas_mensajes().execute();
                    // Ten one-second sleeps make the ten-second period, so stopping can take up to
                    // ten seconds.
                    for(int i=0;i<10;i++){
                        SystemClock.sleep(1000);
                    }
                }
            }

        };
        // Assigned before start, so the loop's first test finds itself in hilo.
        hilo=t;
        t.start();

    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // The loop sees this only at its next check, after the current wait.
        hilo=null;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // bindService on this service ends in this exception; it works only as a started service.
        throw new UnsupportedOperationException("Not yet implemented");

    }
    /**
     * idevt is the notification ID, so an alert whose id matches one already shown replaces it.
     * Example: id_log "57" returned in two cycles leaves one notification, posted twice.
     */
    public  static  void showNotification(String titulo,String texto,int idevt){

        Intent intent =new Intent(contexto,MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // clears the task's existing activities before MainActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and flags 0 for every alert, so all notifications share one
        // PendingIntent.
        PendingIntent resultado = PendingIntent.getActivity(contexto,0,intent,0);
        // The vibration pattern is in milliseconds: wait 100, vibrate 250, pause 100, vibrate 500.
        NotificationCompat.Builder notificacion = new NotificationCompat.Builder(contexto,CHANNEL_ID)
                .setSmallIcon(R.drawable.logoc)
                .setContentTitle(titulo)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVibrate(new long[]{100,250,100,500})
                .setContentText(texto)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificacion.setContentIntent(resultado);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contexto);
        notificationManager.notify(idevt,notificacion.build());

    }
    @Override
    public  int onStartCommand(Intent intent,int flags,int startId){

        miThread();
        // START_STICKY asks the system to recreate the service after killing it and call this
        // again with a null intent; the intent is not read here.
        return  START_STICKY;

    }
    private void createNotificationChannel(){
        // Channels exist only from Android 8.0 (API 26); on older versions the builder ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
            CharSequence name="stk";
            String description="canal de rastreo";
            int importance= NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,name,importance);
            channel.setDescription(description);
            NotificationManager notificationManager =getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * A static nested class holds no reference to the service, so it works through the static
     * conn, contexto and textlog.
     */
    static class  getAlertas_mensajes extends AsyncTask<Void,Void ,String> {
        JSONObject json2;
        JSONArray arr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            BufferedWriter writer;
            InputStream input;
            RequestHandler rh = new RequestHandler();
            StringBuilder result = new StringBuilder();
            URL url = null;
            try {
                Log.w(textlog,"2131689573");
                url = new URL(MainActivity.url_servidor+"/plataforma/stk_movil/get_notificaciones.php");
                Log.w(textlog,url+"");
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
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Any status other than 200 skips reading and leaves arr null.
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read data from response.
                    input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    String line;
                    // Each non-empty line is parsed on its own; the last one that parses as an
                    // array is kept.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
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
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            try {
            // A null arr throws here, and the outer catch ends the cycle with no notification.
            for(int z=0;z<arr.length();z++){
                    try {

                        json2=arr.getJSONObject(z);
                        Log.e(textlog," lineaserver "+json2);

                        // An empty object {} is skipped.
                        if (json2.length()>0){
                            // id_log must be a decimal integer string such as "57"; it becomes the
                            // notification ID.
                            int idevt =Integer.parseInt(json2.getString("id_log"));
                            // The notification title is the evento text and its body is the fecha
                            // text.
                            showNotification(json2.getString("evento"),json2.getString("fecha"),idevt);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (NullPointerException nu){
                        nu.printStackTrace();
                    }
                }
            }catch (NullPointerException e){}

        }
    }

}

/*
 * Finds the device position and a city name for it. The constructor keeps the context in a static
 * field, takes the LocationManager and calls requestposition. If location permission is granted,
 * requestposition passes each cached fix to showLoc, and may register a listener that takes one
 * fresh fix. showLoc starts a GetLocationTask for each non-null fix. That task geocodes the fix
 * off the main thread and then calls setLocation, which writes static provider, coordinates and
 * city fields shared by every instance. A registered listener is removed after its first fix or
 * after one minute, whichever comes first.
 */
package com.fennevik.sensormanager.Sensor.Location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LocationChecker {
    /**
     * Static, so every new instance replaces it for all instances; GetLocationTask passes it to
     * Geocoder.
     */
    private static Context context;
    /**
     * Set in the GetLocationTask constructor to the latest fix handed to showLoc; getLocation
     * formats it.
     */
    private Location mLocation=null;
    /**
     * Non-null exactly while updates are registered; requestposition and startLocationFetching
     * return early on it so a second listener is never added.
     */
    MyLocationListener locationListener=null;
    LocationManager locationManager = null;
    /**
     * Starts as "" and stays so until a geocoding task finishes and calls setLocation.
     */
    static String lastlocationprovider="";
    static String city;
    static Double latitude,longitude;


    public static String getLastlocationprovider() {
        return lastlocationprovider;
    }



    /**
     * Any exception in setup is logged and swallowed, so a constructed instance may have no
     * position request running. locationManager must be assigned before requestposition, which
     * uses it.
     */
    public LocationChecker(Context c) {
        try{
            context =c;

            locationManager =  (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );

            checkgpsstate();

            requestposition();
        }catch (Exception e){
            Log.v( "LOCATION", "Exception in LocationChecker "+e.toString());
        }
    }

    public void requestposition( ){
        Log.v( "LOCATION", "requestposition");
        try{

            // While a listener is registered the cached fixes are not read again and no new
            // request is made.
            if (locationListener!=null) return;


            if (context==null) return;
            // Needs fine or coarse permission; with neither granted, nothing is read or requested.
            if (ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {

                return  ;
            }

            // Each non-null fix starts its own geocoding task, and each task overwrites the shared
            // static values, so the last task to finish decides the stored provider and city.
            showLoc(locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER ));
            showLoc(locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER ));
            showLoc(locationManager.getLastKnownLocation( LocationManager.PASSIVE_PROVIDER ));

            // getBestProvider with enabledOnly true picks among enabled providers only, preferring
            // fine accuracy and allowing providers that may cost money.
            Criteria crit = new Criteria();
            crit.setCostAllowed(true);
            crit.setAccuracy( Criteria.ACCURACY_FINE);

            String precisebestProvider = locationManager.getBestProvider(crit, true );
            Log.v( "LOCATION", "Best Provider = "+precisebestProvider );
            Location loc = locationManager.getLastKnownLocation(precisebestProvider);
            if (loc!=null) {
                Log.v( "LOCATION", "Current loc from "+precisebestProvider+" = "+loc.toString() );
                showLoc( loc );
            }else{
                Log.v( "LOCATION", "Current loc from "+precisebestProvider+" is null");
            }


            // The passive provider only relays fixes other apps request, so a listener is
            // registered only for any other provider.
            if (!LocationManager.PASSIVE_PROVIDER.equals( precisebestProvider )){
                startLocationFetching( precisebestProvider );
            }else{
                if (locationListener!=null){
                    locationManager.removeUpdates( locationListener);
                    locationListener = null;
                }
            }

        }catch (Exception e){
            Log.v( "LOCATION", "Exception in requestposition "+e.toString());
        }
    }

    private boolean checkgpsstate() {
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }


    /**
     * Single-shot listener: the first fix is geocoded and then updates are removed; the other
     * callbacks only log.
     */
    private class MyLocationListener implements LocationListener{


        @Override
        public void onLocationChanged(Location location)
        {
            Log.v( "LOCATION", "onLocationChanged" );

            showLoc(location);
            abortLocationManager();

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.v( "LOCATION", "onStatusChanged "+i);

        }

        @Override
        public void onProviderEnabled(String s) {
            Log.v( "LOCATION", "onProviderEnabled "+s);
        }

        @Override
        public void onProviderDisabled(String s) {
            Log.v( "LOCATION", "onProviderDisabled "+s);
        }
    }

    /**
     * A null fix, such as an empty cache, is logged and dropped.
     */
    private void showLoc(Location loc) {
        if(loc==null) {
            Log.v( "LOCATION", "location is null" );
            return;
        }
        new GetLocationTask(loc).execute();

    }

    /**
     * Package-private; called from onPostExecute on the main thread. It writes the static fields,
     * so the values are visible through every instance.
     */
    void setLocation(String provider,double lon,double lat,String city1){
        lastlocationprovider =provider;
        longitude = lon;
        latitude = lat;
        city = city1;
        Log.v( "LOCATION", lastlocationprovider+" Long:lat:city="+longitude+":"+latitude+":"+city);
    }

    /**
     * doInBackground runs the blocking Geocoder lookup off the main thread, and onPostExecute
     * stores the result on the main thread.
     */
    private class GetLocationTask extends AsyncTask<Void, Void, List<Address>> {
        private final Location location;

        GetLocationTask(Location loc) {
            // Writes the shared mLocation, so getLocation reflects the last location handed to
            // showLoc. The task itself geocodes its own location.
            mLocation = loc;
            location = loc;
        }

        @Override
        protected List<Address> doInBackground(Void... voids) {
            // Starts empty so that a failed lookup still returns a list, which yields an empty
            // city.
            List<Address> addresses = new ArrayList<>();
            try {
                Geocoder gc = new Geocoder( context, Locale.getDefault() );
                addresses = gc.getFromLocation( location.getLatitude(),
                        location.getLongitude(), 1 );
            }catch (Exception e){
                Log.v( "LOCATION", e.toString() );
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            try{
                // Coordinates and provider are stored even when no address is found; city is then
                // "", or whatever getLocality returns.
                String city ="";
                if(addresses!=null && addresses.size()>0)
                    city = addresses.get( 0 ).getLocality();

                    setLocation( location.getProvider(), location.getLongitude(), location.getLatitude(), city );

            }catch (Exception e){
                Log.v( "LOCATION", e.toString() );
            }
        }
    }

    /**
     * Returns "" before any fix has reached showLoc.
     */
    public String getLocation(){
        if (mLocation!=null)
            return locationStringFromLocation( mLocation);
        return "";
    }

    /**
     * Gives "lat lon" in decimal degrees. Commas become dots because the decimal separator follows
     * the locale; for example, 59,9139 becomes 59.9139. A null location or out-of-range
     * coordinates land in the catch and yield "".
     */
    public static String locationStringFromLocation(Location location){
        String lat = "";
        try{
        lat=Location.convert(location.getLatitude(),Location.FORMAT_DEGREES).replace(",",".");
        lat+=" "+Location.convert(location.getLongitude(),Location.FORMAT_DEGREES).replace(",",".");
        }catch(Exception e){
            lat = "";
        }
        return lat;
    }


    /**
     * Asks for updates every 2000 ms at minimum. A one-minute timeout is queued so that a provider
     * that never reports does not stay registered.
     */
    private void startLocationFetching(String provider){
        if(locationListener!=null) return;
        locationListener = new MyLocationListener();
        locationManager.requestLocationUpdates(provider,
                2000 ,
                -1, locationListener );

            abortLocationHandler.postDelayed( abortLocationRunnable,TimeUnit.MINUTES.toMillis(1) );
    }

    /**
     * Instance field initializers run before the constructor body, so the runnable and the handler
     * already exist when the constructor reaches requestposition.
     */
    private final Runnable abortLocationRunnable = this::abortLocationManager;
    /**
     * Handler() binds to the Looper of the thread that constructs the checker, which must have
     * one; the timeout runs on that thread.
     */
    private final Handler abortLocationHandler = new Handler();

    /**
     * Does nothing once the listener is gone, so the fix path and the timeout path can both call
     * it. It also removes the pending timeout, so an old runnable cannot cut short a later
     * registration.
     */
    private void abortLocationManager(){
        if(locationListener!=null){
            locationManager.removeUpdates(locationListener );
            locationListener =null;
            abortLocationHandler.removeCallbacks( abortLocationRunnable );
        }
    }
}

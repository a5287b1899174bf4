/*
 * Handles the server's location list response by diffing it against the last stored copy and
 * keeping device geofences in step. onSuccess parses the response and compares it with the JSON
 * saved in AppSettings. It removes fences whose ids vanished and registers new ones through
 * updateGeofences. updateGeofences builds Geofence objects into the shared geofences field before
 * addGeofences submits them. The completion callback of that submission decides whether the stored
 * JSON stays or is cleared.
 */
package app.analytics;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.Status;

import ie.imobile.extremepush.location.ProxymityAlertReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.messaging.GeofenceLocation;
import app.notification.AppSettings;
import app.notification.PushLog;
import app.store.LocationStore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import cz.msebera.android.httpclient.Header;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import push.PushManager;

public final class LocationsResponseHandler extends BaseResponseHandler implements ResultCallback<Status> {
    /**
     * Fences built by the latest updateGeofences call; buildGeofencingRequest and the add
     * callback's log read it, so it must be set before addGeofences runs.
     */
    private List<Geofence> geofences;
    /**
     * Held weakly so the handler does not keep the Context alive; onSuccess and buildPendingIntent
     * stop early once it is cleared.
     */
    private WeakReference<Context> contextRef;
    
    /**
     * Static, so shared by every instance; set to the full received list only when that list
     * changed something.
     */
    private static ArrayList<GeofenceLocation> lastLocations;
    
    public LocationsResponseHandler(Context context) {
        super("LocationsResponseHandler", "Failed to obtain locations: ");
        this.contextRef = new WeakReference<>(context);
    }
    
    private void addGeofences() {
        try {
            // A null intent means the context is gone, and nothing is registered.
            PendingIntent pendingIntent = buildPendingIntent();
            if (pendingIntent == null) {
                return;
            }
            
            if (PushManager.contextRef != null) {
                PushLog.info(this.tag, "Adding geodfences - addGeofences");
                LocationServices.getGeofencingClient(PushManager.contextRef.get()).addGeofences(buildGeofencingRequest(), pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        try {
                            if (task.isSuccessful()) {
                                PushLog.info(tag, geofences.size() + " geofences added");
                                
                                // Pending locations, when present, become the stored JSON only if
                                // none is stored yet, then are cleared so they are applied once.
                                if (AppSettings.getPendingLocations(PushManager.contextRef.get()) != null) {
                                    
                                    if (AppSettings.getGeofencesJson(PushManager.contextRef.get()) == null) {
                                        AppSettings.setGeofencesJson(PushManager.contextRef.get(), AppSettings.getPendingLocations(PushManager.contextRef.get()));
                                    }
                                    AppSettings.setPendingLocations(null, PushManager.contextRef.get());
                                }
                            }
                            else {
                                PushLog.info(tag, geofences.size() + " geofences not added");
                                // Nothing counts as stored, so the next response adds them again.
                                AppSettings.setGeofencesJson(PushManager.contextRef.get(), null);
                            }
                        }
                        catch (Exception ex) {
                            PushLog.error(tag, ex);
                        }
                    }
                });
            }
            else {
                 PushLog.info(this.tag, "No context available - addGeofences");
            }
        }
        catch (Exception ex) {
            // Registering without location permission throws, and from Android M that permission
            // can be revoked at runtime, hence the hint before the stack trace.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PushLog.info(this.tag, "Location runtime permission revoked?");
            }
            PushLog.error(this.tag, ex);
        }
    }
    
    private PendingIntent buildPendingIntent() {
        Context context;
        if ((context = this.contextRef.get()) == null) {
            return null;
        }
        
        Intent intent = new Intent();
        // An explicit component in this app's own package, so the broadcast is delivered to
        // ProxymityAlertReceiver.
        intent.setComponent(new ComponentName(context.getApplicationContext().getPackageName(), ProxymityAlertReceiver.class.getCanonicalName()));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls;
        // FLAG_MUTABLE lets location services add the transition details to the intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // A device already inside a fence when it is added gets an enter transition at once.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(this.geofences);
        return builder.build();
    }
    
    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
        PushLog.info(this.tag, "Locations: " + response);
        
        Context context;
        if ((context = this.contextRef.get()) == null) {
            return;
        }
        
        ArrayList<GeofenceLocation> locations = MessageParser.parseLocations(response, context);
        
        ArrayList<String> removed = new ArrayList<>();
        ArrayList<GeofenceLocation> added = new ArrayList<>();
        
        String geofenceJson = AppSettings.getGeofencesJson(context);
        
        // Compare the received locations with the previously stored ones
        if (geofenceJson != null) {
            // Membership uses contains, so GeofenceLocation's equals decides matches. Example:
            // stored A,B and received A,C give added C and removed B.
            ArrayList<GeofenceLocation> localLocations = MessageParser.parseLocations(geofenceJson, context);
            
            for (int j = 0; j < locations.size(); j++) {
                if (!localLocations.contains(locations.get(j))) {
                    added.add(locations.get(j));
                }
            }
            
            for (int j = 0; j < localLocations.size(); j++) {
                if (!locations.contains(localLocations.get(j))) {
                    removed.add(localLocations.get(j).id);
                }
            }
        }
        else {
            // With no stored copy every received location counts as new and nothing is removed.
            added = locations;
        }
        // Saves the received JSON for later comparison
        AppSettings.setGeofencesJson(context, response);
        
        // The response is already stored before removal and addition finish; a failed add later
        // resets it to null.
        if (!removed.isEmpty()) {
            removeGeofences(removed);
        }
        
        if (!added.isEmpty()) {
            updateGeofences(added);
        }
        
        // Listeners hear about locations only when the set changed, so repeated identical
        // responses stay quiet.
        if (!removed.isEmpty() || !added.isEmpty()) {
            lastLocations = locations;
            PushManager.handleLocations(locations);
        }
        
        // Runs whenever the context is alive, even when nothing changed.
        LocationStore.save(response, context);
    }
    
    public void updateGeofences(List<GeofenceLocation> geofenceList) {
        // Replaces rather than appends, so the request holds only this call's fences.
        this.geofences = new ArrayList<>();
        for (GeofenceLocation pointData : geofenceList) {
            // Each fence is keyed by the location id, which removeGeofences later uses; it never
            // expires and reports both entry and exit.
            this.geofences.add(new Geofence.Builder().setRequestId(pointData.id).setCircularRegion(pointData.latitude, pointData.longitude, pointData.radius).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
        }
        addGeofences();
    }
    
    @Override
    public void onResult(Status status) {
        // Only logs the outcome of a Status-based geofence call.
        if (status.isSuccess()) {
            PushLog.info(this.tag, "Geofence operation succeeded.");
        } else {
            PushLog.info(this.tag, "Geofence operation failed.");
        }
    }

    public void removeGeofences(final List<String> ids) {
        try {
            // An empty list skips the call to the geofencing client.
            if (ids.size() > 0) {
                LocationServices.getGeofencingClient(PushManager.contextRef.get()).removeGeofences(ids).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        try {
                            PushLog.info(tag, task.isSuccessful() ? ids.size() + " geofences removed" : ids.size() + " geofences not removed");
                        }
                        catch (Exception ex) {
                            PushLog.error(tag, ex);
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            // Same hint as addGeofences; any exception from getting the client or starting removal
            // is logged rather than thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PushLog.info(this.tag, "Location runtime permission revoked?");
            }
            PushLog.error(this.tag, ex);
        }
    }
}

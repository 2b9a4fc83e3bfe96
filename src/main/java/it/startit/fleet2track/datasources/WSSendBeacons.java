package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import it.startit.fleet2track.R;
import it.startit.fleet2track.beans.Beacon;
import it.startit.fleet2track.beans.BeaconToInit;
import it.startit.fleet2track.util.Functions;
import it.startit.fleet2track.util.GlobalData;

import java.util.List;

import org.json.JSONObject;

/**
 * Classe utilizzata per creare e inviare la richiesta al webservice
 */
public class WSSendBeacons extends HTTPSAbstractCall {

    private List<BeaconToInit> beacons;

    /**
     * Costruisce la url per scrivere i beacons e ne esegue la richiesta post
     *
     * @param mContext      il context passato dall'activity/service
     * @param beaconToInits la lista di beaconToInit da scrivere
     */
    public void sendBeacon(final Context mContext, List<BeaconToInit> beaconToInits) {
        this.mContext = mContext;
        this.beacons = beaconToInits;
        try {
            String callUrl = "https://services.telemetry.example/api/Device/initBeacons";
            doPostRequest(callUrl, (new Gson()).toJson(new RequestData(GlobalData.clientCode, beaconToInits)), false);
        } catch (Exception ex) {
            Functions.showWarningDialog(this.mContext, mContext.getString(R.string.unknown_error_send_beacons));
        }
    }

    /**
     * Override standard per prendere il risultato della richeista post da HTTPSAbstractCall
     *
     * @param statusCode int relativo allo status code della risposta
     * @param json       JSONObject con la risposta alla chiamata
     */
    @Override
    public void getRequestResult(int statusCode, JSONObject json) {
        Intent i = new Intent();
        i.setAction("BEACONS_SEND_FAILED");
        if (statusCode == 200) {
            //Diciamo al context che lo stato è cambiato
            i.setAction("SUCCESS_BEACONS_SEND");
            //Aggiorniamo il nome e la posizione dei beacon appena scritti
            for (Beacon bea : GlobalData.filterBeacon) {
                for (BeaconToInit bta : beacons) {
                    if (bea.getPlate().equals(bta.getPlate())) {
                        bea.setName(bta.getName());
                        bea.setHasPosition(true);
                    }
                }
            }
        } else {
            Log.e("GETREQUESTBEACONSSEND", mContext.getString(R.string.unknown_error_send_beacons));
            Functions.showWarningDialog(mContext, mContext.getString(R.string.unknown_error_send_beacons));
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    private class RequestData {
        public String clientCode;
        public List<BeaconToInit> beacons;

        public RequestData(String clientCode, List<BeaconToInit> beacons) {
            this.clientCode = clientCode;
            this.beacons = beacons;
        }
    }
}

/*
 * Fetches the POIs with contract interventions inside a circle given by a centre latitude,
 * longitude and radius, and merges them into GlobalData.mPoiInterventions. Each returned POI
 * replaces the cached entry with the same code or is appended, so cached POIs outside the circle
 * stay. External contract users also send their contract code. The outcome is broadcast as
 * GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_SUCCESS or its FAILED counterpart.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.startit.fleet2track.beans.CallerInfo;
import it.startit.fleet2track.beans.Poi;
import it.startit.fleet2track.util.GlobalData;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSGetContractsInterventionsWithinRadius extends HTTPSAbstractCall{
	
    public void getInterventionsWithinRadius( Context mContext, double centerLatitude, double centerLongitude, double radius) {
    	this.mContext = mContext;

		try {
			String ws_url = "https://api.provider.example/api/Contracts/getPoisWithinRadius";
			JSONObject jsonData = new JSONObject();
			jsonData.put("personCode", GlobalData.personCode);
			jsonData.put("centerLatitude", centerLatitude);
			jsonData.put("centerLongitude", centerLongitude);
			jsonData.put("radius", radius);
			jsonData.put("callerInfo", new CallerInfo().toJson());


			if(GlobalData.isExternalUserContract())
				jsonData.put("contractCode", GlobalData.contractCode);



			doPostRequest(ws_url, jsonData.toString(), false);
		}catch (Exception e){
			Intent intent = new Intent("GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_FAILED");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);	
		}		
	}

	@Override
	protected void getRequestResult(int responseCode, JSONArray jsonArray) {
		Intent intent = new Intent();
	    if (responseCode == HttpURLConnection.HTTP_OK) {
	    	try{
	    		List<Poi> contractsInterventionsList = Poi.parsePoiArray(jsonArray);
	    		
	    		// The size check only skips an empty loop; an empty result still counts as
	    		// success.
	    		if(contractsInterventionsList.size()>0) {
	    			for(Poi poi : contractsInterventionsList){
	    				// POIs are merged one at a time, so if the update throws partway, earlier
	    				// POIs stay merged while failure is reported.
	    				int position = GlobalData.getPoiIndexInCache(poi.code);
						if(position != -1) {
							GlobalData.mPoiInterventions.set(position, poi);
						}else {
							GlobalData.mPoiInterventions.add(poi);
						}
	    			}
	    		}

	    		intent.setAction("GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_SUCCESS");	    		
	    	}catch(Exception e){
				intent.setAction("GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_FAILED");
	    	}
		} else {
			intent.setAction("GET_CONTRACT_INTERVENTIONS_WITHIN_RADIUS_FAILED");
		}
	    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
